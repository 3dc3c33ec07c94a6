/*
 * Wraps a record implementation that is looked up by class name at run time. Each instance creates
 * one object of com.sylelin.dataset.DataRecord, casts it to RecordSet and forwards its accessors
 * and mutators to it. The public static helpers instead find a public static method of the same
 * name and parameter types on that class and call it by reflection. The implementation class and
 * the parameter Class objects are cached in static fields on first use. invokeStatic sends each
 * static call through loadImplClass and invokeMethod, prints any exception and returns null, so
 * callers of the static helpers see null on failure.
 */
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
        // Runs in the static initializer, so it happens once, before the first constructor call or
        // static helper call.
        EngineInitializer.init();
    }

    // Lazily resolved parameter types for the reflective static calls
    static Class resultSetClass;
    /**
     * Shared by every helper with a String parameter. In a Class[] with several String slots only
     * the first null test can assign it, and the later slots reuse that value.
     */
    static Class stringClass;
    static Class collectionClass;
    static Class vectorClass;
    static Class hashMapClass;

    /**
     * Holds the result of the first successful lookup. After a failed lookup it stays null, so
     * every later call tries Class.forName again.
     */
    private static Class implClass;
    private static Class loadImplClass()
    {
        if( implClass == null )
        {
            try
            {
                implClass = Class.forName("com.sylelin.dataset.DataRecord");
            }
            catch(ClassNotFoundException ex)
            {
                // A missing class is printed, not rethrown, and null is returned. The constructor
                // then fails on newInstance, and invokeMethod rejects the null caller.
                ex.printStackTrace();
            }
        }
        return implClass;
    }

    // Calls a static method of the implementation class; returns null on failure
    private static Object invokeStatic( String mi , Class[] argsType , Object[] args ){
        // Stays null when the lookup or the invocation fails. Method.invoke also yields null for a
        // target declared void.
        Object value = null;
        try
        {
            value = invokeMethod(loadImplClass() , mi , argsType , args);
        }
        catch(Exception ex)
        {
            // Every Exception ends here and is only printed, including NoSuchMethodException when
            // no method matches the name and Class[].
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Takes either a Class, to call a static method, or an object, to call an instance method on
     * it. getMethod finds only public methods, inherited ones included, and needs the exact
     * parameter types: an int parameter must be named int.class while its argument is passed boxed
     * as an Integer.
     */
    private static Object invokeMethod( Object caller , String methodName , Class[] argsType ,
                                        Object[] methodArgs) throws Exception
    {
        Object value = null;

        try
        {
            // Reports a null caller as a checked Exception, which invokeStatic catches; this is
            // how a failed loadImplClass shows up in the static helpers.
            if(caller == null)
                throw new Exception("Call or caller class can not be null." );

            Class clazz = null;

            // A Class argument is treated as the target class itself, not as an instance of
            // java.lang.Class.
            if (caller instanceof Class)
                clazz = (Class) caller;
            else
                clazz = caller.getClass();

            Method method = clazz.getMethod(methodName , argsType);
            // clazz equals caller only when a Class was passed, so the null receiver makes this a
            // static call. For any other caller the object itself is the receiver.
            if( clazz == caller )
                value = method.invoke( null , methodArgs );
            else
                value = method.invoke( caller , methodArgs );
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the exception thrown inside the target method and rethrows it as a plain
            // Exception. Its message is the original's toString with the text of
            // IoUtils.stackTraceToString(th) appended. Other reflective exceptions, such as
            // IllegalAccessException, leave through the throws clause unchanged.
            Throwable th = ex.getTargetException();
            throw new Exception(th.toString() + IoUtils.stackTraceToString(th));
        }
        return value;
    }


    /**
     * Set once per instance by the constructor and replaced in clone. If the constructor could not
     * create it, it stays null and every forwarding method throws NullPointerException.
     */
    private RecordSet delegate;

    public DataRecord2()
    {
        try{
            // Class.newInstance needs an accessible no-argument constructor. If the object does
            // not implement RecordSet, the cast throws ClassCastException, which is caught and
            // printed like any other failure.
            delegate = (RecordSet) loadImplClass().newInstance();
        }catch( Exception ex ){
            ex.printStackTrace();
        }
    }

    public byte[] getBytes(String fieldName)
    {
        // This and the forwarding methods below pass their arguments unchanged and return the
        // delegate's result. Null handling, missing fields and type conversion are all decided by
        // the implementation.
        return delegate.getBytes(fieldName);
    }

    public Object getValue(String fieldName,int sqlType)
    {
        // The getValue overloads differ only in how the field is named (name or index) and how the
        // type is given (SQL type code, Class or class name). Each goes to the delegate overload
        // with the same parameter types.
        return delegate.getValue(fieldName , sqlType);
    }

    public Object getValue( int index , Class cls)
    {
        return delegate.getValue( index , cls);
    }

    public Object getValue(String fieldName,String columnClassName )
    {
        return delegate.getValue(fieldName , columnClassName);
    }

    public Object getValue( int index , String columnClassName)
    {
        return delegate.getValue( index , columnClassName);
    }

    public Object getValue( String fieldName , Class cls)
    {
        return delegate.getValue( fieldName , cls);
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
       // Returns whatever the delegate's remove returns for the field.
       return delegate.remove( fieldName );
    }

    public void setValue(String fieldName,Object value)
    {
        delegate.setValue(fieldName , value);
    }

    public void setValue(String fieldName,Object value,String fieldType)
    {
        delegate.setValue(fieldName , value , fieldType);
    }

    public void setValue(String fieldName, Object value, Class fieldClass)
    {
        delegate.setValue(fieldName , value , fieldClass);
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

    /**
     * keyOfIndex and indexOfKey both rely on the delegate's field order for the mapping between
     * names and positions.
     */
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

    public String getDateString(String fieldName, String format)
    {
        return delegate.getDateString(fieldName , format);
    }

    /**
     * A ParseException from the delegate reaches the caller. The static helpers, by contrast,
     * never throw an Exception and return null instead.
     */
    public void setDate(String fieldName, String value, String format)
                        throws java.text.ParseException
    {
        delegate.setDate(fieldName , value , format);
    }

    public void setDate(String fieldName, java.util.Date value)
    {
        delegate.setDate(fieldName , value);
    }

    public DataRecord2[] getDataRecords(String fieldName)
    {
        // The delegate's own signature uses DataRecord2[], so nested records pass in and out as
        // these wrappers, not as implementation objects.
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

    /**
     * A SQLException from the delegate propagates unchanged.
     */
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

    public String toXml(int unicodeByteFlag)
    {
        return delegate.toXml(unicodeByteFlag);
    }

    public String toString()
    {
        // The text comes from the delegate; the wrapper adds nothing of its own.
        return delegate.toString();
    }

    /**
     * Package-private helpers used only inside com.sylelin.dataset.
     */
    String toXml( String recordsetName , int unicodeByteFlag )
    {
        return delegate.toXml( recordsetName , unicodeByteFlag );
    }

    /**
     * Untyped lookups. The compiler picks between the index form and the key form from the
     * argument type, int or String.
     */
    Object getValue( int index )
    {
        return delegate.getValue( index );
    }

    Object getValue( String key ){
        return delegate.getValue( key );
    }

    protected Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the field by reference, so the copy would share the original's
        // delegate. The next line gives the copy the object returned by delegate.clone() instead.
        DataRecord2 obj = (DataRecord2) super.clone();
        obj.delegate = (RecordSet) delegate.clone();
        return obj;
    }

    String resolveKey( String key ){
        // Forwards the key to the delegate's escapeSql and returns its result.
        return delegate.escapeSql( key );
    }


    public static DataRecord2[] resolveResultSet(java.sql.ResultSet rs,
                                         String fromCharSet,
                                         String toCharSet)
    {
        // The Class[] must list the target's parameter types in order: ResultSet, String, String.
        // The cast applies to the returned value, so a null from a failed call passes through the
        // cast as null.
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
                stringClass} , new Object[]{rs, fromCharSet, toCharSet});
    }

    public static DataRecord2[] resolveResultSet(java.sql.ResultSet rs)
    {
        // Same method name with a one-parameter Class[]. getMethod tells the overloads apart by
        // the count and types in the array.
        return (DataRecord2[])invokeStatic("resolveResultSet" ,
                new Class[]{resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass} , new Object[]{rs});
    }

    public static DataRecord2 resolveRow(java.sql.ResultSet rs)
    {
        // Returns a single record rather than an array. Which row of the ResultSet is read is up
        // to the target method.
        return (DataRecord2)invokeStatic("resolveRow" ,
                new Class[]{resultSetClass == null
                ?
                (resultSetClass = classForName("java.sql.ResultSet"))
                :
                resultSetClass} , new Object[]{rs});
    }

    public static String stringReplace(String strSource, String from, String to)
    {
        // Three String slots. With an empty cache only the first assigns stringClass, and the
        // other two read it.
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
        // A null result can mean a failed call as well as a null returned by the target.
        return (String)invokeStatic("replaceSymbol" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{strSource});
    }

    public static String toXmlDataPacket(DataRecord2[] records)
    {
        // The DataRecord2[] class must match the target's parameter type exactly.
        return (String)invokeStatic("toXmlDataPacket" ,
                                    new Class[]{
                                    DataRecord2[].class} ,
                                    new
                                    Object[]{records});
    }

    public static String toXmlDataPacket(DataRecord2[] records, int unicodeByteFlag)
    {
        // Pairs int.class with an Integer argument, which Method.invoke unboxes. For example, a
        // flag of 1 is passed as Integer 1 and received as int 1.
        return (String)invokeStatic("toXmlDataPacket" ,
                                    new Class[]{
                                    DataRecord2[].class, int.class} ,
                                    new
                                    Object[]{records, new Integer(unicodeByteFlag)});
    }

    public static String toUnicodeByteString(String str)
    {
        return (String)invokeStatic("toUnicodeByteString" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass} , new Object[]{str});
    }

    public static String toUnicodeByteString(String str, int prefixID)
    {
        // prefixID is boxed the same way and matched by int.class in the second slot.
        return (String)invokeStatic("toUnicodeByteString" ,
                                    new Class[]{stringClass == null
                ?
                (stringClass = classForName("java.lang.String"))
                :
                stringClass, int.class} , new Object[]{str,
                                             new Integer(prefixID)});
    }

    public static DataRecord2[] resolveCollection(java.util.Collection collection)
    {
        // The parameter type is the Collection interface, so the target must declare Collection
        // exactly; a method declared with ArrayList would not be found.
        return (DataRecord2[])invokeStatic("resolveCollection" ,
                new Class[]{collectionClass == null
                ?
                (collectionClass = classForName("java.util.Collection"))
                :
                collectionClass} , new Object[]{collection});
    }

    /**
     * SQLType and charType are passed as boxed ints. A null result means the call failed, not that
     * no mapping exists.
     */
    public static String SQLToXMLTypeStr(int SQLType, int charType)
    {
        return (String)invokeStatic("SQLToXMLTypeStr" , new Class[]{int.class,
                                    int.class} , new
                                    Object[]{new Integer(SQLType), new Integer(charType)});
    }

    /**
     * unicodeByteFlag is boxed to Integer so it fits the Object[] arguments. The target receives it
     * as a primitive int.
     */
    public static DataPacket resultSetToDataPacket(java.sql.ResultSet rs,
                                           String fromCharSet,
                                           String toCharSet, int unicodeByteFlag)
    {
        // Four parameter types in order: ResultSet, String, String, int. Changing the order or
        // count finds a different overload or none at all.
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
                stringClass, int.class} , new Object[]{rs, fromCharSet,
                                             toCharSet, new Integer(unicodeByteFlag)});
    }

    public static DataPacket resultSetToDataPacket(java.sql.ResultSet rs,
                                           String fromCharSet,
                                           String toCharSet, int unicodeByteFlag,
                                           boolean resetRS)
    {
        // boolean.class matches a primitive boolean parameter, and Method.invoke unboxes the
        // Boolean argument into it.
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
                Object[]{rs, fromCharSet, toCharSet, new Integer(unicodeByteFlag),
                         new Boolean(resetRS)});
    }

    public static String resultSetToXml(java.sql.ResultSet rs,
                                        String fromCharSet,
                                        String toCharSet, int unicodeByteFlag,
                                        java.util.Vector recCount)
    {
        // recCount is passed as the caller's own Vector object, so any changes the target makes to
        // it are visible to the caller after return.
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
                                    Object[]{rs, fromCharSet, toCharSet,
                                    new Integer(unicodeByteFlag), recCount});
    }

    public static void collectionToXml(java.util.Collection col, int unicodeByteFlag,
                                       String key, java.util.HashMap collectionXml)
    {
        // Returns nothing, so results reach the caller only through the collectionXml map passed
        // in. A failure is only printed and leaves no other sign.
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
                     Object[]{col, new Integer(unicodeByteFlag), key, collectionXml});
    }

    public static DataPacket dataRecordToDataPacket(DataRecord2[] records, int unicodeByteFlag)
    {
        // The result is cast to DataPacket; a null from a failed call passes through as null.
        return (DataPacket)invokeStatic("dataRecordToDataPacket" ,
                                new Class[]{
                DataRecord2[].class, int.class} ,
                new Object[]{records, new Integer(unicodeByteFlag)});
    }

    public static String dataRecordToXml(DataRecord2[] records, int unicodeByteFlag)
    {
        // Uses the same DataRecord2[] class literal as toXmlDataPacket, so the target's first
        // parameter must be declared exactly as DataRecord2[].
        return (String)invokeStatic("dataRecordToXml" ,
                                    new Class[]{
                                    DataRecord2[].class, int.class} ,
                                    new
                                    Object[]{records, new Integer(unicodeByteFlag)});
    }

  public static void collectionToXmlEx(java.util.Collection col, int unicodeByteFlag,String key, java.util.HashMap collectionXml)
  {
    // Same four-parameter signature as collectionToXml but a different method name. The HashMap
    // argument is likewise the caller's own map.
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
                     Object[]{col, new Integer(unicodeByteFlag), key, collectionXml});
  }
  public static void collectionToXmlEx(java.util.Collection col, int unicodeByteFlag, String key, java.util.HashMap collectionXml, int level)
  {
        // The trailing int.class selects the five-parameter overload, and level is passed boxed as
        // an Integer.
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
                     Object[]{col, new Integer(unicodeByteFlag), key, collectionXml,new Integer(level )});
  }
  public static String base64Encode(byte[] bytes)
  {
        // byte[].class and java.io.InputStream.class are class literals, so these two helpers need
        // no cached field and no classForName call.
        return (String)invokeStatic("base64Encode" , new Class[]{byte[].class}  , new Object[]{bytes});
  }
  public static String base64Encode( java.io.InputStream stream )
  {
        return (String)invokeStatic("base64Encode" , new Class[]{java.io.InputStream.class}  , new Object[]{stream});
  }

    /**
     * Runs while the Class[] is being built, before invokeStatic is entered. A lookup failure
     * therefore escapes invokeStatic's catch, which handles only Exception, and reaches the
     * helper's caller as NoClassDefFoundError.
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
