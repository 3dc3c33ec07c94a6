package com.sylelin.dataset;

import com.sylelin.codec.IoUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Report viewer facade that forwards to an implementation class loaded by reflection.
 */
public class ReportViewerProxy
{
    /**
     * Every instance method forwards to this object. It is set once in a constructor and never
     * reassigned.
     */
    private ReportEngine delegate;
    /**
     * These fields are cached lookups shared across all instances. They are written lazily without
     * synchronization.
     */
    private static Class viewerImplClass = null,helperClass = null;
    /**
     * These are package-visible caches for the Object and String classes. Each is filled on first
     * use by the ternaries in the reflective calls, and each call site checks it before calling
     * classForName.
     */
    static Class objectClass = null,stringClass = null;

    static
    {
        // The engine is initialised once, when this class is first loaded. Every constructor and
        // static entry point therefore runs after the initialisation.
        EngineInitializer.init();
    }

    private static Class getViewerImplClass()
    {
        if (viewerImplClass == null)
        {
        	try
        	{
        		// The class is looked up only on the first call and cached in the static field. If
        		// the lookup fails, NoClassDefFoundError is thrown, as in classForName. The next call
        		// tries the lookup again, because the field is still null.
        		viewerImplClass = Class.forName("com.sylelin.dataset.ReportEngine2");
			}
        	catch (ClassNotFoundException e)
			{
        		throw new NoClassDefFoundError(e.getMessage());
			}
        }
        return viewerImplClass;
    }
    
    private static Class getHelperClass()
    {
        if (helperClass == null)
        {	
        	try
        	{
        		// This uses the same lazy, cached lookup as getViewerImplClass. The helper class
        		// backs the request-based constructors and the request-based static streamOut
        		// overloads.
        		helperClass = Class.forName("com.sylelin.dataset.ServletViewerEngine");
			}
        	catch (ClassNotFoundException e)
			{
        		throw new NoClassDefFoundError(e.getMessage());
			}
        }
        return helperClass;
    }

   

    public ReportViewerProxy()
        throws Exception
    {
        // The no-argument form builds the viewer implementation rather than the helper. Both
        // loaded classes must implement ReportEngine and have a public no-argument constructor.
        // Otherwise the cast or newInstance throws before delegate is set.
        delegate = (ReportEngine) getViewerImplClass().newInstance();
    }

    public ReportViewerProxy(Object request)
        throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        // The helper's init is found by its exact declared parameter types. It must therefore
        // declare java.lang.Object here, not a servlet-specific type, or getMethod throws
        // NoSuchMethodException.
        invokeMethod(delegate, "init", new Class[] {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {
                     request});
    }
   
    public ReportViewerProxy(Object request, Object response, Object pageContext)
            throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        // All three parameters are looked up as Object, so the target init must be declared
        // init(Object, Object, Object).
        invokeMethod(delegate, "init", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {request, response, pageContext});
    }
    
    public ReportViewerProxy(Object request, String charset)
        throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        // The signature looked up here is init(Object, String). Passing a null charset still
        // matches, because lookup uses the declared types, not the runtime argument types.
        invokeMethod(delegate, "init", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)},
                     new Object[] {request, charset});
    }

    /**
     * This method calls a public method by name. If object is a Class, the method is invoked
     * statically on that class. Otherwise it is invoked on the instance, using the instance's
     * runtime class. Only public methods, including inherited ones, are found. The parameter types
     * must match the declaration exactly.
     */
    private static Object invokeMethod(Object object, String methodName, Class paramTypes[],
                                       Object args[]) throws Exception
    {
        Class cls = null;
        try
        {
            // Rejecting null up front gives a clear message instead of a NullPointerException from
            // getClass.
            if (object == null)
            {
                throw new Exception(
                        "Call or caller class can not be null.");
            }
            Object result = null;
        
            if (object instanceof Class)
            {
                cls = (Class) object;
            }
            else
            {
                cls = object.getClass();
            }
            Method method = cls.getMethod(methodName, paramTypes);
            // Identity with the Class argument means a static call was requested, so no receiver
            // is passed.
            if (cls == object)
            {
                return method.invoke(null, args);
            }
            else
            {
                return method.invoke(object, args);
            }
        }
        catch (InvocationTargetException InvocationTargetException)
        {
            // The exception thrown inside the target is unwrapped. Its text and stack trace are
            // folded into a plain Exception message, so callers see the real cause rather than the
            // reflection wrapper. Other reflective failures are not caught here and propagate
            // unchanged, for example a missing method or an access error.
            Throwable targetEx = InvocationTargetException.getTargetException();
            throw new Exception(targetEx.toString() +
                                IoUtils.stackTraceToString(targetEx));
        }
    }

    public java.lang.String info()
    {
        // Like all the instance forwarders below, this call assumes construction succeeded.
        // Delegate is non-null only after a constructor returns normally.
        return delegate.info();
    }

    public void initProp(java.io.InputStream inputstream)
    {
        delegate.initProp(inputstream);
    }

    public void initProp(java.lang.String s)
    {
        delegate.initProp(s);
    }

    public int addDataSet(java.lang.String s, java.sql.ResultSet resultset)
    {
        return delegate.addDataSet(s, resultset);
    }

    public int addDataSet(java.lang.String s, java.sql.ResultSet resultset,
                          java.lang.String s1, java.lang.String s2)
    {
        return delegate.addDataSet(s, resultset, s1, s2);
    }

    public int addDataSet(java.lang.String s, DataRecord2 dataRecord)
    {
        return delegate.addDataSet(s, dataRecord);
    }

    public int addDataSet(java.lang.String s, DataRecord2[] aDataRecord)
    {
        return delegate.addDataSet(s, aDataRecord);
    }

    public int addDataSet(java.lang.String s, java.util.Collection collection)
    {
        // The collection is handed to the delegate as is. Its element type and behaviour when it
        // is empty are decided by the delegate.
        return delegate.addDataSet(s, collection);
    }

    public int addDataSet(java.lang.String s, java.lang.String s1)
    {
        return delegate.addDataSet(s, s1);
    }

    public int addModel(java.lang.String s, java.lang.Object obj)
    {
        return delegate.addModel(s, obj);
    }

    public int addDataSetEx(java.lang.String s, java.util.Collection collection)
    {
        return delegate.addDataSetEx(s, collection);
    }

    public int addDataSetEx(java.lang.String s, java.util.Collection collection, int i)
    {
        return delegate.addDataSetEx(s, collection, i);
    }

    public int addModelEx(java.lang.String s, java.lang.Object obj)
    {
        return delegate.addModelEx(s, obj);
    }

    public int addModelEx(java.lang.String s, java.lang.Object obj, int i)
    {
        return delegate.addModelEx(s, obj, i);
    }

    public void addRelation(java.lang.String s, java.lang.String s1,java.lang.String s2)
    {
        delegate.addRelation(s, s1, s2);
    }

    public java.lang.String getXMLData(java.lang.String s)
    {
        return delegate.getXMLData(s);
    }

    public void saveDataSetToFile(java.lang.String s, java.lang.String s1)
    {
        delegate.saveDataSetToFile(s, s1);
    }

    public void saveXMLDataToFile(java.lang.String s, java.lang.String s1)
    {
        delegate.saveXMLDataToFile(s, s1);
    }

    public java.lang.String getBoundDataText()
    {
        return delegate.getBoundDataText();
    }
    
    public byte[] bind(java.lang.String s)
    {
        // The byte array returned by the delegate is passed straight back to the caller.
        return delegate.bind(s);
    }

    public byte[] bind(java.lang.String s, java.lang.String s1)
    {
        return delegate.bind(s, s1);
    }

    public static void streamOut(Object request) throws Exception
    {
        // This is a static call on the helper class. It resolves streamOut(Object) there, with no
        // instance involved.
        invokeMethod(getHelperClass(), "streamOut", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[]
                     {request});
    }
    
    public static void streamOut(Object request,Object response,Object pageContext) throws Exception
    {
        // This is the three-argument static variant, resolved as streamOut(Object, Object, Object)
        // on the helper class.
        invokeMethod(getHelperClass(), "streamOut", new Class[] {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)
                     ,(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {request,response,pageContext});
    }
    
    public static byte[] streamOut(String filename,String Id,String charset) throws Exception
    {

        // This is a static call on the viewer implementation class. The result is cast to byte[],
        // so the target method must return a byte array or null.
        return (byte[]) invokeMethod(getViewerImplClass(), "streamOut",
                                     new Class[] {
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
                                     (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                      stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass)

                                     },
                                     new Object[] {filename,Id,charset});
    }

    public static byte[] streamOut(String filename,String Id,String charset,String Filter,String Timeout)  throws Exception
    {
        
        // The five-String overload resolves a separate static method. The arguments are passed
        // positionally, in the order filename, Id, charset, Filter, Timeout.
        return (byte[]) invokeMethod(getViewerImplClass(), "streamOut",
                                     new Class[] {
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
                                     (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                      stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
              stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass)

                                     },
                                     new Object[] {filename,Id,charset,Filter,Timeout});
    }
    
    public static byte[] streamOut(String filename,String Id,String charset,String Filter,String Timeout,String LicenseMode) throws Exception
    {
       
        // The six-String overload adds LicenseMode as the last argument. The parameter count in
        // this array must match the length of the argument array below.
        return (byte[]) invokeMethod(getViewerImplClass(), "streamOut",
                                     new Class[] {
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
                                     (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                      stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
              stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass)

                                     },
                                     new Object[] {filename,Id,charset,Filter,Timeout,LicenseMode});
    }

    public java.lang.String createViewer()
    {
        return delegate.createViewer();
    }

    public java.lang.String createViewer(java.lang.String s)
    {
        return delegate.createViewer(s);
    }

    /**
     * This capitalised name is a separate delegate method from createViewer(). Both are forwarded
     * as they stand.
     */
    public java.lang.String CreateViewer()
    {
        return delegate.CreateViewer();
    }

    public boolean exportFile(java.lang.String s)
    {
        return delegate.exportFile(s);
    }

    public boolean exportFile(java.lang.String s, java.lang.String s1)
    {
        return delegate.exportFile(s, s1);
    }

    public boolean exportFile(java.lang.String s, java.lang.String s1, java.lang.String s2)
    {
        return delegate.exportFile(s, s1, s2);
    }

    public boolean exportFile(java.lang.String s, java.lang.String s1, java.lang.String s2,
                              java.lang.String s3)
    {
        return delegate.exportFile(s, s1, s2, s3);
    }

    public static boolean exportFile(byte[] abyte0, java.lang.String s, java.lang.String s1,
                                     java.lang.String s2, java.lang.String s3) throws Exception
    {
        // The parameter list starts with the byte[] class, taken from an empty array, followed by
        // four Strings. The reflective result comes back boxed and is unboxed here. The target
        // method must therefore return boolean or Boolean.
        return ((Boolean) invokeMethod(getViewerImplClass(), "exportFile",
                                       new Class[] {
                                       (new byte[0]).getClass()
                                       , (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass)
                                       },
                                       new Object[] {abyte0
                                       , s
                                       , s1, s2, s3})).booleanValue();
    }

    public int addMRDataSet(java.lang.String s, java.sql.ResultSet resultset)
    {
        return delegate.addMRDataSet(s, resultset);
    }

    public int addMRDataSet(java.lang.String s, java.sql.ResultSet resultset,
                            java.lang.String s1, java.lang.String s2)
    {
        return delegate.addMRDataSet(s, resultset, s1, s2);
    }

    public int addMRDataSet(java.lang.String s, DataSet dataSet)
    {
        return delegate.addMRDataSet(s, dataSet);
    }

    public int addMRDataSet(java.lang.String s, DataRecord2 dataRecord)
    {
        return delegate.addMRDataSet(s, dataRecord);
    }

    /**
     * Unlike the other addMRDataSet overloads, this array form is protected. It is reachable only
     * from subclasses and from the same package.
     */
    protected int addMRDataSet(java.lang.String s, DataRecord2[] aDataRecord)
    {
        return delegate.addMRDataSet(s, aDataRecord);
    }

    public int addMRDataSet(java.lang.String s, java.util.Collection collection)
    {
        return delegate.addMRDataSet(s, collection);
    }

    public int addMRDataSet(java.lang.String s, java.lang.String s1)
    {
        return delegate.addMRDataSet(s, s1);
    }

    public int addMRDataSetEx(java.lang.String s, java.util.Collection collection)
    {
        // The "Ex" variant forwards to addDataSetFromCollection, not to a delegate method of the
        // same name.
        return delegate.addDataSetFromCollection(s, collection);
    }

    public int addMRDataSetEx(java.lang.String s, java.util.Collection collection, int i)
    {
        // The int argument is passed through unchanged to the three-argument
        // addDataSetFromCollection.
        return delegate.addDataSetFromCollection(s, collection, i);
    }

    public void removeMRDataSet(java.lang.String s)
    {
        delegate.removeMRDataSet(s);
    }

    public void setUnicodeOption(int i)
    {
        delegate.setUnicodeOption(i);
    }

    public void setResetRS(boolean flag)
    {
        delegate.setResetRS(flag);
    }

    public void setRootPath(java.lang.String s)
    {
        delegate.setRootPath(s);
    }

    public void setRealRootPath(java.lang.String s)
    {
        delegate.setRealRootPath(s);
    }

    public void setId(java.lang.String s)
    {
        delegate.setId(s);
    }

    public void setShowNow(boolean flag)
    {
        delegate.setShowNow(flag);
    }

    public void setWidth(java.lang.String s)
    {
        delegate.setWidth(s);
    }

    public void setHeight(java.lang.String s)
    {
        delegate.setHeight(s);
    }

    public void setSimple(boolean flag)
    {
        delegate.setSimple(flag);
    }

    public void setVersion(java.lang.String s)
    {
        delegate.setVersion(s);
    }

    public void setReportCenter(java.lang.String s)
    {
        delegate.setReportCenter(s);
    }

    public void setViewerType(int i)
    {
        delegate.setViewerType(i);
    }

    public void setShowPrintSetup(java.lang.String s)
    {
        delegate.setShowPrintSetup(s);
    }
    
    public void setEmbedData(boolean flag)
    {
        delegate.setEmbedData(flag);
    }

    public void setInvisibleButtons(java.lang.String s)
    {
        delegate.setInvisibleButtons(s);
    }

    public void setShowProgressDialog(boolean flag)
    {
        delegate.setShowProgressDialog(flag);
    }

    public void setMultiLanguage(boolean flag)
    {
        delegate.setMultiLanguage(flag);
    }

    public void setCabPath(java.lang.String s)
    {
        delegate.setCabPath(s);
    }

    public void setPostBackURL(java.lang.String s)
    {
        delegate.setPostBackURL(s);
    }

    public void setPostBackTarget(java.lang.String s)
    {
        delegate.setPostBackTarget(s);
    }

    public void setPostBackTimeout(int i)
    {
        delegate.setPostBackTimeout(i);
    }
    
    public void setWrapParams(boolean flag)
    {
        delegate.setWrapParams(flag);
    }

  /**
   * @param flag boolean
   */
  public void setCanEdit(boolean flag)
  {
    delegate.setCanEdit(flag);
  }

    public void setAfterExport(java.lang.String s)
    {
        delegate.setAfterExport(s);
    }

    public void setAfterPageChange(java.lang.String s)
    {
        delegate.setAfterPageChange(s);
    }

    public void setAfterPostBack(java.lang.String s)
    {
        delegate.setAfterPostBack(s);
    }

    public void setAfterPrint(java.lang.String s)
    {
        delegate.setAfterPrint(s);
    }

    public void setAfterZoomChange(java.lang.String s)
    {
        delegate.setAfterZoomChange(s);
    }

    public void setBeforeExport(java.lang.String s)
    {
        delegate.setBeforeExport(s);
    }

    public void setBeforePageChange(java.lang.String s)
    {
        delegate.setBeforePageChange(s);
    }

    public void setBeforePostBack(java.lang.String s)
    {
        delegate.setBeforePostBack(s);
    }

    public void setBeforePrint(java.lang.String s)
    {
        delegate.setBeforePrint(s);
    }

    public void setBeforeZoomChange(java.lang.String s)
    {
        delegate.setBeforeZoomChange(s);
    }

    public void setOnMouseEnterObject(java.lang.String s)
    {
        delegate.setOnMouseEnterObject(s);
    }

    public void setOnMouseLeaveObject(java.lang.String s)
    {
        delegate.setOnMouseLeaveObject(s);
    }

    public void setOnObjectClick(java.lang.String s)
    {
        delegate.setOnObjectClick(s);
    }

    public void setOnMouseMove(java.lang.String s)
    {
        delegate.setOnMouseMove(s);
    }

    public void setOnObjectCanEdit(java.lang.String s)
    {
        delegate.setOnObjectCanEdit(s);
    }

    public void setOnObjectEdited(java.lang.String s)
    {
        delegate.setOnObjectEdited(s);
    }

    public void setHideCodeBase(boolean flag)
    {
        delegate.setHideCodeBase(flag);
    }

    public void saveBoundDataToStream(java.io.OutputStream outputstream)
    {
        // The stream belongs to the caller. Nothing here closes or flushes it.
        delegate.saveBoundDataToStream(outputstream);
    }

    public void loadBoundDataFromStream(java.io.InputStream inputstream)
    {
        // The input stream is passed through unchanged. Closing it stays with the caller.
        delegate.loadBoundDataFromStream(inputstream);
    }

    public void saveBoundDataToFile(java.lang.String s)
    {
        delegate.saveBoundDataToFile(s);
    }

    public void loadBoundDataFromFile(java.lang.String s)
    {
        delegate.loadBoundDataFromFile(s);
    }

    public void addReport(java.lang.String s)
    {
        delegate.addReport(s);
    }

    public void addLinkReport(java.lang.String s, java.lang.String s1)
    {
        delegate.addLinkReport(s, s1);
    }

    public void addLinkReport(java.lang.String s)
    {
        delegate.addLinkReport(s);
    }

    public byte[] bind()
    {
        return delegate.bind();
    }

    public byte[] bind(java.io.InputStream inputstream)
    {
        return delegate.bind(inputstream);
    }

    /**
     * @param s String
     */
    public void loadSnapshot(String s)
    {
        delegate.loadSnapshot(s);
    }

    /**
     * @param s InputStream
     */
    public void loadSnapshot(java.io.InputStream s)
    {
        delegate.loadSnapshot(s);
    }

    /**
     * @param s String
     */
    public void saveSnapshot(String s)
    {
        delegate.saveSnapshot(s);
    }

    /**
     * @param os OutputStream
     */
    public void saveSnapshot(java.io.OutputStream os)
    {
        delegate.saveSnapshot(os);
    }

    /**
     * @param s String
     */
    public void setPostBackStr(String s)
    {
        delegate.setPostBackStr(s);
    }
    
    public String getParameter(String key)
    {
        return delegate.getParameter(key);
    }
    
    public String[] getParameterArray(String key)
    {
        return delegate.getParameterArray(key);
    }

    public String[] getParameterNames()
    {
        return delegate.getParameterNames();
    }
    
    public String wrapFeedbackMsg(String msg)
    {
        return delegate.wrapFeedbackMsg(msg);
    }
    
    /**
     * A missing class is turned into NoClassDefFoundError. The lookups above can then run inside
     * expressions without declaring a checked exception. Callers see an Error, not an Exception.
     */
    static Class classForName(String clazz)
    {
        try
        {
            return Class.forName(clazz);
        } 
        catch (ClassNotFoundException e)
        {
            // Only the message of the ClassNotFoundException is kept. Its original stack trace is
            // not attached to the Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
