package com.sylelin.dataset;

import com.sylelin.codec.IoUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Record whose instance methods are forwarded to a {@link RecordSet} implementation
 * and whose static helpers are invoked by reflection on the implementation class.
 */
public class DataRecord2 implements Serializable, Cloneable
{
    static{
        // Runs once when the class is first loaded, before any instance is built or any static
        // helper runs, so the engine is set up ahead of the first reflective lookup.
        EngineInitializer.init();
    }

    // Lazily resolved parameter types for the reflective static calls
    static Class resultSetClass;
    static Class stringClass;
    static Class collectionClass;
    static Class vectorClass;
    static Class hashMapClass;

    /**
     * Cached implementation class. It stays null while loading fails, so each later call tries the
     * lookup again.
     */
    private static Class implClass;
    private static Class loadImplClass()
    {
        // A failed lookup is only printed, not thrown. Callers get null back and must cope with
        // it.
        if( implClass == null )
        {
            try
            {
                implClass = Class.forName("com.sylelin.dataset.DataRecord");
            }
            catch(ClassNotFoundException ex)
            {
                ex.printStackTrace();
            }
        }
        return implClass;
    }

    // Calls a static method of the implementation class; returns null on failure
    private static Object invokeStatic( String mi , Class[] argsType , Object[] args ){
        Object value = null;
        try
        {
            value = invokeMethod(loadImplClass() , mi , argsType , args);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * If caller is a Class, the method is called statically. Otherwise it is called on that
     * object.
     */
    private static Object invokeMethod( Object caller , String methodName , Class[] argsType ,
                                        Object[] methodArgs) throws Exception
    {
        Object value = null;

        try
        {
            // Reached when loadImplClass returned null. This gives a clear message instead of a
            // NullPointerException from getClass.
            if(caller == null)
                throw new Exception("Call or caller class can not be null." );

            Class clazz = null;

            if (caller instanceof Class)
                clazz = (Class) caller;
            else
                clazz = caller.getClass();

            // getMethod matches only public methods whose parameter types are exactly argsType.
            // Primitive parameters must therefore be given as int.class or boolean.class, not as
            // the wrapper classes.
            Method method = clazz.getMethod(methodName , argsType);
            // This is true only when a Class was passed in. A null receiver is what Method.invoke
            // expects for a static method.
            if( clazz == caller )
                value = method.invoke( (Object)null , methodArgs );
            else
                value = method.invoke( caller , methodArgs );
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the reflection wrapper so the message carries the real cause and its stack
            // trace as text. The original exception type is lost.
            Throwable th = ex.getTargetException();
            throw new Exception(th.toString() + IoUtils.stackTraceToString(th));
        }
        return value;
    }


    private RecordSet delegate;

    /**
     * Each record is backed by a fresh instance of the implementation class, which must have an
     * accessible no-argument constructor. If creating it fails, delegate stays null and every
     * forwarding method below throws NullPointerException.
     */
    public DataRecord2()
    {
        try{
            // The implementation must implement RecordSet, or this cast throws and is caught like
            // any other failure.
            delegate = (RecordSet) loadImplClass().newInstance();
        }catch( Exception ex ){
            ex.printStackTrace();
        }
    }

    public byte[] getBytes(String fieldName)
    {
        return delegate.getBytes(fieldName);
    }

    public Object getValue(String fieldName,int scale)
    {
        return delegate.getValue(fieldName , scale);
    }

    public Object getValue( int index , Class fieldxxClass)
    {
        return delegate.getValue( index , fieldxxClass);
    }

    public Object getValue(String fieldName,String fieldxxClazz )
    {
        return delegate.getValue(fieldName , fieldxxClazz);
    }

    public Object getValue( int index , String fieldxxClazz)
    {
        return delegate.getValue( index , fieldxxClazz);
    }

    public Object getValue( String fieldName , Class fieldxxClass)
    {
        return delegate.getValue( fieldName , fieldxxClass);
    }

    public int size()
    {
        return delegate.size();
    }

    public void clear(){
        delegate.clear();
    }

    public Object remove( String fieldName )
   {
       return delegate.remove( fieldName );
    }

    public void setValue(String fieldName,Object value)
    {
        delegate.setValue(fieldName , value);
    }

    public void setValue(String fieldName,Object value,String fieldxxClazz)
    {
        delegate.setValue(fieldName , value , fieldxxClazz);
    }

    public void setValue(String fieldName, Object value, Class fieldxxClazz)
    {
        delegate.setValue(fieldName , value , fieldxxClazz);
    }

    public Object getObject(String fieldName)
    {
        return delegate.getObject(fieldName);
    }

    public Object getObject( int index )
    {
        return delegate.getObject( index );
    }

    public Date getDate(String fieldName)
    {
        return delegate.getDate(fieldName);
    }

    public String keyOfIndex(int index)
    {
        return delegate.keyOfIndex( index );
    }

    public int indexOfKey(String fieldName)
    {
        return delegate.indexOfKey( fieldName );
    }

    public String getFieldName(int index)
    {
        return delegate.getFieldName(index);
    }

    public String getFieldType(int index)
    {
        return delegate.getFieldType(index);
    }


    public String getFieldType(String fieldName)
    {
        return delegate.getFieldType(fieldName);
    }

    public String getString(String fieldName)
    {
        return delegate.getString(fieldName);
    }

    public String getString( int index )
    {
        return delegate.getString( index );
    }


    public void setString(String fieldName, String value)
    {
        delegate.setString(fieldName , value);
    }

    public void setObject(String fieldName, Object value)
    {
        delegate.setObject(fieldName , value);
    }

    public int getInt(String fieldName)
    {
        return delegate.getInt(fieldName);
    }

    public void setInt(String fieldName, int value)
    {
        delegate.setInt(fieldName , value);
    }

    public float getFloat(String fieldName)
    {
        return delegate.getFloat(fieldName);
    }

    public void setFloat(String fieldName, float value)
    {
        delegate.setFloat(fieldName , value);
    }

    public double getDouble(String fieldName)
    {
        return delegate.getDouble(fieldName);
    }

    public void setDouble(String fieldName, double value)
    {
        delegate.setDouble(fieldName , value);
    }

    public String getDateString(String fieldName, String fieldxxType)
    {
        return delegate.getDateString(fieldName , fieldxxType);
    }

    public void setDate(String fieldName, String value, String fieldxxType)
                        throws java.text.ParseException
    {
        delegate.setDate(fieldName , value , fieldxxType);
    }

    public void setDate(String fieldName, java.util.Date value)
    {
        delegate.setDate(fieldName , value);
    }

    public DataRecord2[] getDataRecords(String fieldName)
    {
        return delegate.getDataRecords(fieldName);
    }

    public void setDataRecords(String fieldName, DataRecord2[] records)
    {
        delegate.setDataRecords(fieldName , records);
    }

    public Object[] getArray(String fieldName)
    {
        return delegate.getArray(fieldName);
    }

    public void setArray(String fieldName, Object[] values)
    {
        delegate.setArray(fieldName , values);
    }

    public void setBlob(String fieldName, java.sql.Blob blob ) throws java.sql.SQLException
    {
        delegate.setBlob(fieldName , blob);
    }

    public void setBytes(String fieldName, byte[] bytes)
    {
        delegate.setBytes(fieldName, bytes);
    }

    public boolean isNullAt(int index)
    {
        return delegate.isNullAt(index);
    }

    public String toXml(int scale)
    {
        return delegate.toXml(scale);
    }

    public String toString()
    {
        return delegate.toString();
    }

    /**
     * Package-private helpers used only inside com.sylelin.dataset.
     */
    String toXml( String fieldName , int scale )
    {
        return delegate.toXml( fieldName , scale );
    }

    Object getValue( int index )
    {
        return delegate.getValue( index );
    }

    Object getValue( String key ){
        return delegate.getValue( key );
    }

    protected Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the delegate reference. Replacing it with a cloned delegate keeps the
        // copy from sharing field storage with the original.
        DataRecord2 obj = (DataRecord2) super.clone();
        obj.delegate = (RecordSet) delegate.clone();
        return obj;
    }

    /**
     * Keys are passed through the delegate's escapeSql before use.
     */
    String resolveKey( String key ){
        return delegate.escapeSql( key );
    }


    public static DataRecord2[] resolveResultSet(java.sql.ResultSet sqlData,
                                         String tableName,
                                         String prefix)
    {
        // Both String parameters use the same cached class. The ternary on the first one fills the
        // cache, so the second reads it back.
        return (DataRecord2[])invokeStatic("resolveResultSet" ,
                new Class[]{resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{sqlData, tableName, prefix});
    }

    public static DataRecord2[] resolveResultSet(java.sql.ResultSet sqlData)
    {
        return (DataRecord2[])invokeStatic("resolveResultSet" ,
                new Class[]{resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass} , new Object[]{sqlData});
    }

    public static DataRecord2 resolveRow(java.sql.ResultSet sqlData)
    {
        return (DataRecord2)invokeStatic("resolveRow" ,
                new Class[]{resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass} , new Object[]{sqlData});
    }

    public static String stringReplace(String strSource, String from, String to)
    {
        return (String)invokeStatic("stringReplace" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{strSource, from, to});
    }

    public static String replaceSymbol(String strSource)
    {
        return (String)invokeStatic("replaceSymbol" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{strSource});
    }

    public static String toXmlDataPacket(DataRecord2[] records)
    {
        // The array literal yields the DataRecord2[] class, which the target's parameter type must
        // match exactly.
        return (String)invokeStatic("toXmlDataPacket" ,
                                    new Class[]{
                                    new DataRecord2[0].getClass()} ,
                                    new
                                    Object[]{records});
    }

    public static String toXmlDataPacket(DataRecord2[] records, int scale)
    {
        // The int is boxed for the argument array, and Method.invoke unboxes it to match
        // int.class.
        return (String)invokeStatic("toXmlDataPacket" ,
                                    new Class[]{
                                    new DataRecord2[0].getClass(), int.class} ,
                                    new
                                    Object[]{records, new Integer(scale)});
    }

    public static String toUnicodeByteString(String binary)
    {
        return (String)invokeStatic("toUnicodeByteString" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{binary});
    }

    public static String toUnicodeByteString(String binary, int mode)
    {
        return (String)invokeStatic("toUnicodeByteString" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, int.class} , new Object[]{binary,
                                             new Integer(mode)});
    }

    public static DataRecord2[] resolveCollection(java.util.Collection conn)
    {
        return (DataRecord2[])invokeStatic("resolveCollection" ,
                new Class[]{collectionClass == null
                ?
                (collectionClass = classForName("java.util.Collection"))
                :
                collectionClass} , new Object[]{conn});
    }

    /**
     * type and scale are passed as boxed ints. A null result means the call failed, not that no
     * mapping exists.
     */
    public static String SQLToXMLTypeStr(int type, int scale)
    {
        return (String)invokeStatic("SQLToXMLTypeStr" , new Class[]{int.class,
                                    int.class} , new
                                    Object[]{new Integer(type), new Integer(scale)});
    }

    /**
     * resolve is boxed to Integer so it fits the Object[] arguments. The target receives it as a
     * primitive int.
     */
    public static DataPacket resultSetToDataPacket(java.sql.ResultSet sqlData,
                                           String tableName,
                                           String prefix, int resolve)
    {
        return (DataPacket)invokeStatic("resultSetToDataPacket" ,
                                new Class[]{
                resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, int.class} , new Object[]{sqlData, tableName,
                                             prefix, new Integer(resolve)});
    }

    public static DataPacket resultSetToDataPacket(java.sql.ResultSet sqlData,
                                           String tableName,
                                           String prefix, int resolve,
                                           boolean deleteText)
    {
        // The boolean is boxed in the same way and matched against boolean.class.
        return (DataPacket)invokeStatic("resultSetToDataPacket" ,
                                new Class[]{
                resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, int.class, boolean.class} , new
                Object[]{sqlData, tableName, prefix, new Integer(resolve),
                         new Boolean(deleteText)});
    }

    public static String resultSetToXml(java.sql.ResultSet sqlData,
                                        String tableName,
                                        String prefix, int resolve,
                                        java.util.Vector encrypt)
    {
        return (String)invokeStatic("resultSetToXml" , new Class[]{
                                    resultSetClass == null
                                    ?
                                    (resultSetClass =
               classForName("java.sql.ResultSet")) : resultSetClass,
               stringClass == null
               ?
               (stringClass =
                classForName("java.lang.String")) : stringClass,
               stringClass == null
               ?
               (stringClass =
                classForName("java.lang.String")) : stringClass, int.class,
               vectorClass == null
               ?
               (vectorClass = classForName("java.util.Vector")) :
               vectorClass} , new
                                    Object[]{sqlData, tableName, prefix,
                                    new Integer(resolve), encrypt});
    }

    public static void collectionToXml(java.util.Collection conn, int ident,
                                       String prefix, java.util.HashMap hashmap)
    {
        // The result is discarded. Any output is left in the objects that were passed in, so a
        // failure shows only as a printed stack trace.
        invokeStatic("collectionToXml" , new Class[]{
                     collectionClass == null
                     ?
                     (collectionClass = classForName("java.util.Collection")) :
                     collectionClass, int.class, stringClass == null
                     ?
                     (stringClass = classForName("java.lang.String"))
                     :
                     stringClass, hashMapClass == null
                     ?
                     (hashMapClass =
                      classForName("java.util.HashMap")) :
                     hashMapClass} , new
                     Object[]{conn, new Integer(ident), prefix, hashmap});
    }

    public static DataPacket dataRecordToDataPacket(DataRecord2[] records, int scale)
    {
        return (DataPacket)invokeStatic("dataRecordToDataPacket" ,
                                new Class[]{
                new DataRecord2[0].getClass(), int.class} ,
                new Object[]{records, new Integer(scale)});
    }

    public static String dataRecordToXml(DataRecord2[] records, int scale)
    {
        return (String)invokeStatic("dataRecordToXml" ,
                                    new Class[]{
                                    new DataRecord2[0].getClass(), int.class} ,
                                    new
                                    Object[]{records, new Integer(scale)});
    }

  /**
   * This has the same signature pattern as collectionToXml, but it resolves to a separately named
   * method on the implementation class.
   */
  public static void collectionToXmlEx(java.util.Collection paramCollection, int paramInt,String paramString, java.util.HashMap paramHashMap)
  {
    invokeStatic("collectionToXmlEx" , new Class[]{
                     collectionClass == null
                     ?
                     (collectionClass = classForName("java.util.Collection")) :
                     collectionClass, int.class, stringClass == null
                     ?
                     (stringClass = classForName("java.lang.String"))
                     :
                     stringClass, hashMapClass == null
                     ?
                     (hashMapClass =
                      classForName("java.util.HashMap")) :
                     hashMapClass} , new
                     Object[]{paramCollection, new Integer(paramInt), paramString, paramHashMap});
  }
  public static void collectionToXmlEx(java.util.Collection paramCollection, int paramInt, String paramString, java.util.HashMap paramHashMap, int paranInt3)
  {
        invokeStatic("collectionToXmlEx" , new Class[]{
                     collectionClass == null
                     ?
                     (collectionClass = classForName("java.util.Collection")) :
                     collectionClass, int.class, stringClass == null
                     ?
                     (stringClass = classForName("java.lang.String"))
                     :
                     stringClass, hashMapClass == null
                     ?
                     (hashMapClass =
                      classForName("java.util.HashMap")) :
                     hashMapClass, int.class} , new
                     Object[]{paramCollection, new Integer(paramInt), paramString, paramHashMap,new Integer(paranInt3 )});
  }
  public static String base64Encode(byte[] paramArrayOfByte)
  {
        // byte[].class is obtained from an empty array instance.
        return (String)invokeStatic("base64Encode" , new Class[]{new byte[0].getClass()}  , new Object[]{paramArrayOfByte});
  }
  public static String base64Encode( java.io.InputStream stream )
  {
        return (String)invokeStatic("base64Encode" , new Class[]{java.io.InputStream.class}  , new Object[]{stream});
  }

    /**
     * A missing JDK class is turned into an unchecked NoClassDefFoundError. Because it is an
     * Error, it passes through the catch of Exception in invokeStatic.
     */
    static Class classForName(String name)
    {
        try
        {
             return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
