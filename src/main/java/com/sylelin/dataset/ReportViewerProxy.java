/*
 * Wraps a report engine that is chosen at run time. The no-argument constructor builds the
 * standalone implementation. The constructors that take a request build a servlet-side
 * implementation and pass it the request objects through a reflective init call. After
 * construction, every instance method forwards to that delegate, so the proxy keeps no report
 * state of its own. The static streamOut and exportFile overloads skip the delegate and call
 * static methods on one of the two implementation classes through invokeMethod. Both
 * implementation classes and the Object and String class handles are looked up lazily and kept in
 * static fields that all instances share.
 */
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
     * The engine that every instance method forwards to. Each constructor assigns it once from a
     * reflectively created instance. A class not assignable to ReportEngine fails with
     * ClassCastException in the constructor, before any forwarding can happen.
     */
    private ReportEngine delegate;
    /**
     * Lazily resolved implementation classes shared by all instances. viewerImplClass backs the
     * no-argument constructor and the String and byte[] static calls. helperClass backs the
     * request constructors and the Object-based streamOut calls.
     */
    private static Class viewerImplClass = null,helperClass = null;
    /**
     * Cached Class handles used to build reflective parameter-type arrays. The ternary expressions
     * below fill them on first use. After that, every later entry reads the field instead of
     * calling classForName again.
     */
    static Class objectClass = null,stringClass = null;

    static
    {
        // Runs once when the class is first initialized, before any constructor or static method
        // here. Callers that only use the static streamOut or exportFile methods still get the
        // engine setup. If init throws, the first use fails with ExceptionInInitializerError and
        // later uses fail with NoClassDefFoundError.
        EngineInitializer.init();
    }

    /**
     * Returns the standalone implementation class used by the no-argument constructor and by the
     * static String and byte[] overloads.
     */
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
        		// Turns the checked lookup failure into an Error, so callers receive it even
        		// though their throws clauses do not name it. Only the message is carried over;
        		// the original exception is not attached as the cause.
        		throw new NoClassDefFoundError(e.getMessage());
			}
        }
        return viewerImplClass;
    }
    
    /**
     * Resolves the servlet-side implementation by the same lazy pattern as getViewerImplClass. Its
     * result feeds the three request constructors and the two Object-based streamOut overloads.
     */
    private static Class getHelperClass()
    {
        if (helperClass == null)
        {	
        	try
        	{
        		helperClass = Class.forName("com.sylelin.dataset.ServletViewerEngine");
			}
        	catch (ClassNotFoundException e)
			{
        		throw new NoClassDefFoundError(e.getMessage());
			}
        }
        return helperClass;
    }

   

    /**
     * Creates the standalone engine through its public no-argument constructor. Class.newInstance
     * passes on any exception that constructor throws, including checked ones, and this
     * constructor declares throws Exception to let them through.
     */
    public ReportViewerProxy()
        throws Exception
    {
        delegate = (ReportEngine) getViewerImplClass().newInstance();
    }

    /**
     * Builds the servlet-side engine and then calls its public init(Object) with the request. The
     * two steps must stay in this order, because init runs on the freshly created delegate.
     * getMethod matches parameter types exactly, so a target that declares a narrower parameter
     * type is not found, and the NoSuchMethodException reaches the caller.
     */
    public ReportViewerProxy(Object request)
        throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        invokeMethod(delegate, "init", new Class[] {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {
                     request});
    }
   
    /**
     * Uses the same pattern with init(Object, Object, Object). The three type entries must match
     * the three arguments in count and position. On the very first call, the first ternary loads
     * objectClass and the second and third read the field it just filled.
     */
    public ReportViewerProxy(Object request, Object response, Object pageContext)
            throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        invokeMethod(delegate, "init", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {request, response, pageContext});
    }
    
    /**
     * Passes the request and charset to init(Object, String). The charset is looked up as String,
     * so a target declared as init(Object, Object) would not match. A null charset passes through
     * reflection unchanged, because the parameter is a reference type.
     */
    public ReportViewerProxy(Object request, String charset)
        throws Exception
    {
        delegate = (ReportEngine) getHelperClass().newInstance();
        invokeMethod(delegate, "init", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)},
                     new Object[] {request, charset});
    }

    /**
     * Reflective call helper shared by the constructors and the static methods. A Class argument
     * selects a static call on that class, and any other object selects an instance call on its
     * runtime class. getMethod finds only public methods, including inherited ones.
     */
    private static Object invokeMethod(Object object, String methodName, Class paramTypes[],
                                       Object args[]) throws Exception
    {
        Class cls = null;
        try
        {
            // Rejects a null target up front with a plain Exception, instead of letting it fail
            // later at getClass.
            if (object == null)
            {
                throw new Exception(
                        "Call or caller class can not be null.");
            }
            Object result = null;
        
            // Passing a Class object is what marks the call as static. Instance methods of
            // java.lang.Class itself therefore cannot be reached through this helper.
            if (object instanceof Class)
            {
                cls = (Class) object;
            }
            else
            {
                cls = object.getClass();
            }
            // Throws NoSuchMethodException when no public method has exactly these parameter
            // types. That exception, and any IllegalAccessException or IllegalArgumentException
            // from invoke, is not caught below and reaches the caller unchanged.
            Method method = cls.getMethod(methodName, paramTypes);
            // The identity test holds only when a Class was passed in, because cls was then taken
            // from the object itself. The null receiver makes invoke call the static method. For a
            // void target, invoke returns null.
            if (cls == object)
            {
                return method.invoke(null, args);
            }
            else
            {
                return method.invoke(object, args);
            }
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the exception thrown inside the target method. The new Exception's message
            // is the target's toString followed by its stack trace as text, so the details survive
            // even though the original is not attached as the cause. For example, an
            // IllegalStateException thrown by init arrives here as an Exception whose message
            // starts with that exception's class name and message.
            Throwable targetEx = ex.getTargetException();
            throw new Exception(targetEx.toString() +
                                IoUtils.stackTraceToString(targetEx));
        }
    }

    public java.lang.String info()
    {
        // Forwards to the delegate. Like every instance method below, it makes no checks of its
        // own, so the argument rules and failures are those of the delegate.
        return delegate.info();
    }

    public void initProp(java.io.InputStream is)
    {
        delegate.initProp(is);
    }

    public void initProp(java.lang.String name)
    {
        delegate.initProp(name);
    }

    public int addDataSet(java.lang.String name, java.sql.ResultSet rs)
    {
        // Each addDataSet overload passes the name and data source through unchanged. It returns
        // the delegate's int result as received, and the delegate defines what that value means.
        return delegate.addDataSet(name, rs);
    }

    public int addDataSet(java.lang.String name, java.sql.ResultSet rs,
                          java.lang.String fromCharSet, java.lang.String toCharSet)
    {
        // Passes the two charset names along with the result set without checking them here.
        return delegate.addDataSet(name, rs, fromCharSet, toCharSet);
    }

    public int addDataSet(java.lang.String name, DataRecord2 dr)
    {
        return delegate.addDataSet(name, dr);
    }

    public int addDataSet(java.lang.String name, DataRecord2[] drs)
    {
        return delegate.addDataSet(name, drs);
    }

    public int addDataSet(java.lang.String name, java.util.Collection coll)
    {
        return delegate.addDataSet(name, coll);
    }

    public int addDataSet(java.lang.String name, java.lang.String datasetXML)
    {
        return delegate.addDataSet(name, datasetXML);
    }

    public int addModel(java.lang.String name, java.lang.Object o)
    {
        return delegate.addModel(name, o);
    }

    public int addDataSetEx(java.lang.String name, java.util.Collection coll)
    {
        // The Ex variants with and without a level are separate delegate calls. This layer
        // supplies no default level for the shorter form.
        return delegate.addDataSetEx(name, coll);
    }

    public int addDataSetEx(java.lang.String name, java.util.Collection coll, int level)
    {
        return delegate.addDataSetEx(name, coll, level);
    }

    public int addModelEx(java.lang.String name, java.lang.Object o)
    {
        return delegate.addModelEx(name, o);
    }

    public int addModelEx(java.lang.String name, java.lang.Object o, int level)
    {
        return delegate.addModelEx(name, o, level);
    }

    public void addRelation(java.lang.String name, java.lang.String datasetName,java.lang.String field)
    {
        // Forwards the relation name, dataset name and field in the same order the caller gave
        // them.
        delegate.addRelation(name, datasetName, field);
    }

    public java.lang.String getXMLData(java.lang.String name)
    {
        return delegate.getXMLData(name);
    }

    public void saveDataSetToFile(java.lang.String datasetName, java.lang.String fileName)
    {
        delegate.saveDataSetToFile(datasetName, fileName);
    }

    public void saveXMLDataToFile(java.lang.String name, java.lang.String fileName)
    {
        delegate.saveXMLDataToFile(name, fileName);
    }

    public java.lang.String getBoundDataText()
    {
        return delegate.getBoundDataText();
    }
    
    public byte[] bind(java.lang.String name)
    {
        // The bind overloads return the delegate's byte array exactly as received, with no change
        // made here.
        return delegate.bind(name);
    }

    public byte[] bind(java.lang.String reportFile, java.lang.String sourceFileName)
    {
        return delegate.bind(reportFile, sourceFileName);
    }

    public static void streamOut(Object request) throws Exception
    {
        // Static entry point that needs no instance. It calls a public static streamOut(Object) on
        // the servlet-side class, because invokeMethod receives a Class rather than an object. Any
        // return value is discarded.
        invokeMethod(getHelperClass(), "streamOut", new Class[]
                     {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[]
                     {request});
    }
    
    public static void streamOut(Object request,Object response,Object pageContext) throws Exception
    {
        // Three-Object form of the same static call. The types and the arguments line up by
        // position.
        invokeMethod(getHelperClass(), "streamOut", new Class[] {
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                     (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)
                     ,(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)},
                     new Object[] {request,response,pageContext});
    }
    
    public static byte[] streamOut(String requestURL,String filePathName,String exportFormat) throws Exception
    {

        // Calls a public static streamOut(String, String, String) on the standalone class and
        // casts the result. A target that returns some type other than byte[] fails with
        // ClassCastException here. A null result is returned as null.
        return (byte[]) invokeMethod(getViewerImplClass(), "streamOut",
                                     new Class[] {
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass),
                                     (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                      stringClass),
             (stringClass == null ? (stringClass = classForName("java.lang.String")) :
             stringClass)

                                     },
                                     new Object[] {requestURL,filePathName,exportFormat});
    }

    /**
     * The returned value follows the same cast rules as the three-String overload: a non-byte[]
     * result throws ClassCastException and null passes through.
     */
    public static byte[] streamOut(String requestURL,String filePathName,String exportFormat,String userName,String password)  throws Exception
    {
        
        // The five-String overload resolves a separate static method. The arguments are passed
        // positionally, in the order requestURL, filePathName, exportFormat, userName, password.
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
                                     new Object[] {requestURL,filePathName,exportFormat,userName,password});
    }
    
    /**
     * Uses the same static lookup on the standalone class and the same byte[] cast behavior as the
     * three-String overload.
     */
    public static byte[] streamOut(String requestURL,String filePathName,String exportFormat,String userName,String password,String wrapHtmlText) throws Exception
    {
       
        // The six-String overload adds wrapHtmlText as the last argument. The parameter count in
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
                                     new Object[] {requestURL,filePathName,exportFormat,userName,password,wrapHtmlText});
    }

    public java.lang.String createViewer()
    {
        // createViewer and CreateViewer are distinct methods. Each forwards to the delegate method
        // with its own spelling, so changing one does not affect the other.
        return delegate.createViewer();
    }

    public java.lang.String createViewer(java.lang.String param)
    {
        return delegate.createViewer(param);
    }

    public java.lang.String CreateViewer()
    {
        return delegate.CreateViewer();
    }

    public boolean exportFile(java.lang.String path)
    {
        // The instance exportFile overloads return the delegate's boolean directly. Only the
        // static overload below goes through reflection.
        return delegate.exportFile(path);
    }

    public boolean exportFile(java.lang.String path, java.lang.String options)
    {
        return delegate.exportFile(path, options);
    }

    public boolean exportFile(java.lang.String path, java.lang.String user, java.lang.String pass)
    {
        return delegate.exportFile(path, user, pass);
    }

    public boolean exportFile(java.lang.String path, java.lang.String options, java.lang.String user,
                              java.lang.String pass)
    {
        return delegate.exportFile(path, options, user, pass);
    }

    /**
     * Static form that needs no engine instance. It targets a public static exportFile on the
     * standalone class. If that method returns null, the booleanValue call throws
     * NullPointerException.
     */
    public static boolean exportFile(byte[] reportData, java.lang.String destFile, java.lang.String options,
                                     java.lang.String user, java.lang.String pass) throws Exception
    {
        // The parameter list starts with the byte[] class, followed by four Strings. The reflective result comes back boxed and is unboxed here. The target
        // method must therefore return boolean or Boolean.
        return ((Boolean) invokeMethod(getViewerImplClass(), "exportFile",
                                       new Class[] {
                                       byte[].class
                                       , (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass),
                                       (stringClass == null ? (stringClass = classForName("java.lang.String")) :
                                        stringClass)
                                       },
                                       new Object[] {reportData
                                       , destFile
                                       , options, user, pass})).booleanValue();
    }

    public int addMRDataSet(java.lang.String shortname, java.sql.ResultSet rs)
    {
        // Each addMRDataSet overload forwards to the delegate method of the same name. The
        // DataRecord2[] variant is protected, so only subclasses and classes in this package can
        // call it.
        return delegate.addMRDataSet(shortname, rs);
    }

    public int addMRDataSet(java.lang.String shortname, java.sql.ResultSet rs,
                            java.lang.String fromCharSet, java.lang.String toCharSet)
    {
        return delegate.addMRDataSet(shortname, rs, fromCharSet, toCharSet);
    }

    public int addMRDataSet(java.lang.String shortname, DataSet ds)
    {
        return delegate.addMRDataSet(shortname, ds);
    }

    public int addMRDataSet(java.lang.String name, DataRecord2 dr)
    {
        return delegate.addMRDataSet(name, dr);
    }

    protected int addMRDataSet(java.lang.String name, DataRecord2[] drs)
    {
        return delegate.addMRDataSet(name, drs);
    }

    public int addMRDataSet(java.lang.String shortname, java.util.Collection coll)
    {
        return delegate.addMRDataSet(shortname, coll);
    }

    public int addMRDataSet(java.lang.String name, java.lang.String datasetXML)
    {
        return delegate.addMRDataSet(name, datasetXML);
    }

    public int addMRDataSetEx(java.lang.String name, java.util.Collection coll)
    {
        // Unlike the other forwarders, both addMRDataSetEx methods call the delegate's
        // addDataSetFromCollection, not a method of the same name. Renaming or changing that
        // delegate method therefore changes them too.
        return delegate.addDataSetFromCollection(name, coll);
    }

    public int addMRDataSetEx(java.lang.String name, java.util.Collection coll, int level)
    {
        return delegate.addDataSetFromCollection(name, coll, level);
    }

    public void removeMRDataSet(java.lang.String name)
    {
        // Forwards removal by name. What happens when no dataset of that name exists is up to the
        // delegate.
        delegate.removeMRDataSet(name);
    }

    public void setUnicodeOption(int type)
    {
        // The setters from here on only forward the value and keep no copy in this object. Reading
        // any setting back depends entirely on the delegate.
        delegate.setUnicodeOption(type);
    }

    public void setResetRS(boolean isReset)
    {
        delegate.setResetRS(isReset);
    }

    public void setRootPath(java.lang.String rootPath)
    {
        delegate.setRootPath(rootPath);
    }

    public void setRealRootPath(java.lang.String rootPath)
    {
        delegate.setRealRootPath(rootPath);
    }

    public void setId(java.lang.String id)
    {
        delegate.setId(id);
    }

    public void setShowNow(boolean showNow)
    {
        delegate.setShowNow(showNow);
    }

    public void setWidth(java.lang.String width)
    {
        delegate.setWidth(width);
    }

    public void setHeight(java.lang.String height)
    {
        delegate.setHeight(height);
    }

    public void setSimple(boolean isSimple)
    {
        delegate.setSimple(isSimple);
    }

    public void setVersion(java.lang.String version)
    {
        delegate.setVersion(version);
    }

    public void setReportCenter(java.lang.String reportCenter)
    {
        delegate.setReportCenter(reportCenter);
    }

    public void setViewerType(int viewerType)
    {
        delegate.setViewerType(viewerType);
    }

    public void setShowPrintSetup(java.lang.String showPrintSetup)
    {
        delegate.setShowPrintSetup(showPrintSetup);
    }
    
    public void setEmbedData(boolean embedData)
    {
        delegate.setEmbedData(embedData);
    }

    public void setInvisibleButtons(java.lang.String invisibleButtons)
    {
        delegate.setInvisibleButtons(invisibleButtons);
    }

    public void setShowProgressDialog(boolean show)
    {
        delegate.setShowProgressDialog(show);
    }

    public void setMultiLanguage(boolean isMultiLanguage)
    {
        delegate.setMultiLanguage(isMultiLanguage);
    }

    public void setCabPath(java.lang.String cabPath)
    {
        delegate.setCabPath(cabPath);
    }

    public void setPostBackURL(java.lang.String postBackURL)
    {
        // The postback URL, target and timeout are forwarded separately. None of them is checked
        // or combined at this layer.
        delegate.setPostBackURL(postBackURL);
    }

    public void setPostBackTarget(java.lang.String postBackTarget)
    {
        delegate.setPostBackTarget(postBackTarget);
    }

    public void setPostBackTimeout(int timeout)
    {
        delegate.setPostBackTimeout(timeout);
    }
    
    public void setWrapParams(boolean wrapParams)
    {
        delegate.setWrapParams(wrapParams);
    }

  /**
   * @param canEdit boolean
   */
  public void setCanEdit(boolean canEdit)
  {
    delegate.setCanEdit(canEdit);
  }

    public void setAfterExport(java.lang.String afterExport)
    {
        // The before and after handler setters forward the given string unchanged to the matching
        // delegate setter.
        delegate.setAfterExport(afterExport);
    }

    public void setAfterPageChange(java.lang.String afterPageChange)
    {
        delegate.setAfterPageChange(afterPageChange);
    }

    public void setAfterPostBack(java.lang.String afterPostBack)
    {
        delegate.setAfterPostBack(afterPostBack);
    }

    public void setAfterPrint(java.lang.String afterPrint)
    {
        delegate.setAfterPrint(afterPrint);
    }

    public void setAfterZoomChange(java.lang.String afterZoomChange)
    {
        delegate.setAfterZoomChange(afterZoomChange);
    }

    public void setBeforeExport(java.lang.String beforeExport)
    {
        delegate.setBeforeExport(beforeExport);
    }

    public void setBeforePageChange(java.lang.String beforePageChange)
    {
        delegate.setBeforePageChange(beforePageChange);
    }

    public void setBeforePostBack(java.lang.String beforePostBack)
    {
        delegate.setBeforePostBack(beforePostBack);
    }

    public void setBeforePrint(java.lang.String beforePrint)
    {
        delegate.setBeforePrint(beforePrint);
    }

    public void setBeforeZoomChange(java.lang.String beforeZoomChange)
    {
        delegate.setBeforeZoomChange(beforeZoomChange);
    }

    public void setOnMouseEnterObject(java.lang.String onMouseEnterObject)
    {
        delegate.setOnMouseEnterObject(onMouseEnterObject);
    }

    public void setOnMouseLeaveObject(java.lang.String onMouseLeaveObject)
    {
        delegate.setOnMouseLeaveObject(onMouseLeaveObject);
    }

    public void setOnObjectClick(java.lang.String onObjectClick)
    {
        delegate.setOnObjectClick(onObjectClick);
    }

    public void setOnMouseMove(java.lang.String onMouseMove)
    {
        delegate.setOnMouseMove(onMouseMove);
    }

    public void setOnObjectCanEdit(java.lang.String onObjectCanEdit)
    {
        delegate.setOnObjectCanEdit(onObjectCanEdit);
    }

    public void setOnObjectEdited(java.lang.String onObjectEdited)
    {
        delegate.setOnObjectEdited(onObjectEdited);
    }

    public void setHideCodeBase(boolean hideCodeBase)
    {
        delegate.setHideCodeBase(hideCodeBase);
    }

    public void saveBoundDataToStream(java.io.OutputStream os)
    {
        // Forwards the stream as given. This method neither opens nor closes it, so closing it is
        // left to the caller or the delegate.
        delegate.saveBoundDataToStream(os);
    }

    public void loadBoundDataFromStream(java.io.InputStream is)
    {
        delegate.loadBoundDataFromStream(is);
    }

    public void saveBoundDataToFile(java.lang.String name)
    {
        delegate.saveBoundDataToFile(name);
    }

    public void loadBoundDataFromFile(java.lang.String name)
    {
        delegate.loadBoundDataFromFile(name);
    }

    public void addReport(java.lang.String name)
    {
        // The report and link-report methods forward names and parameter strings without parsing
        // them.
        delegate.addReport(name);
    }

    public void addLinkReport(java.lang.String name, java.lang.String paras)
    {
        delegate.addLinkReport(name, paras);
    }

    public void addLinkReport(java.lang.String name)
    {
        delegate.addLinkReport(name);
    }

    public byte[] bind()
    {
        // The no-argument and stream bind overloads forward in the same way as the named ones
        // above.
        return delegate.bind();
    }

    public byte[] bind(java.io.InputStream is)
    {
        return delegate.bind(is);
    }

    /**
     * @param name String
     */
    public void loadSnapshot(String name)
    {
        // The snapshot load and save overloads take either a name or a stream and forward it to
        // the delegate unchanged.
        delegate.loadSnapshot(name);
    }

    /**
     * @param is InputStream
     */
    public void loadSnapshot(java.io.InputStream is)
    {
        delegate.loadSnapshot(is);
    }

    /**
     * @param name String
     */
    public void saveSnapshot(String name)
    {
        delegate.saveSnapshot(name);
    }

    /**
     * @param os OutputStream
     */
    public void saveSnapshot(java.io.OutputStream os)
    {
        delegate.saveSnapshot(os);
    }

    /**
     * @param str String
     */
    public void setPostBackStr(String str)
    {
        delegate.setPostBackStr(str);
    }
    
    public String getParameter(String key)
    {
        // The parameter accessors return whatever the delegate holds for the key, including null
        // or an empty array if the delegate returns one.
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
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError. The
     * ternaries that fill objectClass and stringClass rely on it, and for core classes such as
     * java.lang.Object and java.lang.String the lookup always succeeds.
     */
    static Class classForName(String clazz)
    {
        try
        {
            return Class.forName(clazz);
        } 
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
