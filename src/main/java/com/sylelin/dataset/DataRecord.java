/*
 * Holds one record as named values with a Java type name recorded per field, and turns records,
 * JDBC result sets and collections of getter-bearing objects into XML data packets that have a
 * METADATA/FIELDS part and a ROWDATA part. Setters store each value under a lowercased key, while
 * two parallel vectors keep the field order and type names, and typed getters convert values as
 * they read them. The packet builders make one pass over the rows. They escape and optionally
 * re-encode string values, track the largest byte width seen per column, and then write FIELD
 * entries whose WIDTH comes from those widths. toXmlDataPacket shares its width state with toXml
 * and escapeSql through a static map, while the ResultSet, collection and DataRecord2 builders
 * each keep widths in a local table. Failures are logged through ReportLog and turned into null,
 * an empty packet or a fallback type.
 */
package com.sylelin.dataset;

import com.sylelin.codec.Base64;
import com.sylelin.codec.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A record keeps three structures in step: values maps lowercase key to value, keys lists the
 * lowercase keys in insertion order, and fields holds a FieldInfo at the same index as its key.
 * Index-based access goes through keys, and name-based access goes through values.
 */
public class DataRecord implements RecordSet, Serializable, Cloneable {

    /**
     * A complete packet with a single placeholder string field and no rows. resultSetToXml and
     * dataRecordToXml return it when their input is null or when building fails, so callers still
     * receive well-formed XML.
     */
    private static final String emptyPacket = "<?xml version=\"1.0\" standalone=\"yes\"?>"
            + "  <DATAPACKET Version=\"2.0\"><METADATA><FIELDS>" +
            "<FIELD attrname=\"foo\" fieldtype=\"string\"  WIDTH=\"10\"/></FIELDS><PARAMS/></METADATA><ROWDATA></ROWDATA></DATAPACKET>";

    /**
     * This map is static and shared by every instance. toXmlDataPacket replaces it on each call
     * and clears it at the end; that method is synchronized, so concurrent packet builds do not
     * overwrite each other's widths. When it is null, toXml(String,int) skips width tracking.
     */
    private static HashMap colWidth; // 列宽度表，键为列名，值为自动统计的列宽度。生成元数据时使用。


    /**
     * Lookup table keyed by lowercase field name. A key that is present with a null value and a
     * key that is absent both read back as null through getValue.
     */
    private HashMap values;          // 值
    /**
     * Insertion order of the lowercase keys, which defines field indexes. A key keeps its index
     * when its value is replaced and loses it only through remove or clear.
     */
    private Vector keys;             // 键，加快检索速度
    /**
     * FieldInfo per key, at the same index as that key in keys, holding the recorded Java class
     * name used by the typed getters and the XML builders.
     */
    private Vector fields;           // 字段信息列表
    private int cursor = 0;

    // 初始化
    public DataRecord() {
        // All three collections start empty and are filled only through putValue, so size,
        // keyOfIndex and getFieldType agree from the start.
        this.keys = new Vector();
        this.fields = new Vector();
        this.values = new HashMap();
    }

    /**
     * Object.clone copies fields one by one, so the copy refers to the same values map and the
     * same key and field vectors, and a change made through either record shows in both. If
     * cloning fails, the error is logged and null is returned.
     */
    public Object clone(){
       try {
           return super.clone();
       }catch (CloneNotSupportedException e){
           ReportLog.logError("Can not clone DataRecord.");
       }
        return null;
    }

    /* ************************************************
     * 方法摘要（以下为与业务有关的公共方法）
     *
     ************************************************* */
    // 设置数据
    private void putValue(String k, Object v) {
        // Passing a null type makes putValue derive the type from the value's runtime class.
        putValue(k, v, null);
    }

    // 设置数据
    private void putValue(String k, Object v, String fieldType) {
        // key转为小写，忽视大小写
        this.values.put(k.toLowerCase(), v);

        // 字段类型
        if (fieldType == null) {
            // With no explicit type, the type name is the value's runtime class. For example,
            // setValue("Age", new Integer(5)) records java.lang.Integer, and setInt stores a
            // String, so it records java.lang.String.
            if (v != null)
                fieldType = v.getClass().getName();
            else
                fieldType = "java.lang.String";  // 如果值为空且未指定字段类型，该字段按java.lang.String类型输出
        }

        // 字段信息
        FieldInfo fi = new FieldInfo(k.toLowerCase(), fieldType);

        // 字段信息表还没有该字段
        if (!this.keys.contains(k.toLowerCase())) {
            // 把键和字段信息装入对应的列表
            this.keys.addElement(k.toLowerCase());
            // A new key is appended to both vectors together, so index i in keys and in fields
            // always names the same field.
            this.fields.addElement(fi);
        } else {    // 如果已有,修改该字段的类型
            // For an existing key, only the FieldInfo is replaced at the same index, so field
            // order stays the same while the recorded type follows the latest value. "Name" and
            // "NAME" count as the same field because every key is lowercased.
            int i = this.indexOfKey(k);
            this.fields.set(i, fi);
        }
    }

    // 获取数据
    public Object getValue(String k) {
        // The lookup ignores case because keys are stored lowercased. A null key throws
        // NullPointerException from toLowerCase.
        return this.values.get(k.toLowerCase());
    }

    // 获取数据
    public Object getValue(int index) {
        // Maps the position to its key through keys. An index outside 0..size()-1 throws
        // ArrayIndexOutOfBoundsException from Vector.elementAt.
        return this.getValue(this.keyOfIndex(index));
    }

    // 由索引得到键，从0开始编码
    public String keyOfIndex(int index) {
        return (String) this.keys.elementAt(index);

    }

    // 由键值得到索引，从0开始编码，如果该键不存在，返回-1
    public int indexOfKey(String k) {
        // The argument is lowercased before the search, so the match ignores case. An absent key
        // gives -1.
        return this.keys.indexOf(k.toLowerCase());
    }

    // 内容长度
    public int size() {
        // Counts map entries. This equals the number of keys because putValue, remove and clear
        // always change all three structures together.
        return this.values.size();
    }

    public String getFieldName(int index) {
        return ((FieldInfo) this.fields.get(index)).getFieldName();
    }

    public String getFieldType(int index) {
        return ((FieldInfo) this.fields.get(index)).getFieldType();
    }

    public String getFieldType(String k) {
        int i = indexOfKey(k);
        // An unknown key makes indexOfKey return -1, and fields.get(-1) then throws
        // ArrayIndexOutOfBoundsException.
        return ((FieldInfo) this.fields.get(i)).getFieldType();
    }

    /**
     * 获取字段内容，该字段按JAVA的sql包binding的类型进行转换<br>
     * 未列出的类型返回原值；无法转换或原值为空时返回null。
     */
    public Object getValue(String k, int sqlType) {

        // A null stored value is returned as null before any conversion. Every conversion below
        // works on the stored value again, so the stored value itself is never changed.
        if (getValue(k) == null) return null;
        switch (sqlType) {
            case java.sql.Types.VARCHAR:        // 12
            case java.sql.Types.CHAR:           // 1
            case java.sql.Types.LONGVARCHAR:    // -1
                try {
                    // 转换成字符串
                    return this.getString(k);
                } catch (Exception e) {
                    return null;
                }
            case java.sql.Types.SMALLINT:       // 5
            case java.sql.Types.INTEGER:        // 4
            case java.sql.Types.BIGINT:         // -5
                try {
                    // The value is parsed from its toString form as an int. "42" gives 42. Text
                    // such as "3.5", or a BIGINT beyond the int range such as 5000000000, throws
                    // NumberFormatException, and the catch returns null.
                    return Integer.valueOf(getValue(k).toString());
                } catch (Exception e) {
                    return null;
                }
            // Float.valueOf accepts forms such as "1.5" or "1e3". Text it cannot parse gives null.
            case java.sql.Types.FLOAT:          // 6
                try {
                    // Values go through toString, so text and stored numbers both convert.
                    return Float.valueOf(getValue(k).toString());
                } catch (Exception e) {
                    return null;
                }
            case java.sql.Types.DECIMAL:        // 3
            case java.sql.Types.REAL:           // 7
            case java.sql.Types.NUMERIC:        // 2
            case java.sql.Types.DOUBLE:         // 8
                try {
                    // As for FLOAT: text set through setDouble and the Double or BigDecimal values
                    // of a result set both convert.
                    return Double.valueOf(getValue(k).toString());
                } catch (Exception e) {
                    return null;
                }
            case java.sql.Types.TIME:           // 92
            case java.sql.Types.TIMESTAMP:      // 93
            case java.sql.Types.DATE:           // 91
                try {
                    // Dates go through parseDate, which parses string-typed fields and returns
                    // stored Date objects unchanged.
                    return parseDate(k);
                } catch (Exception e) {
                    return null;
                }
            case java.sql.Types.VARBINARY:      // -3
            case java.sql.Types.BINARY:         // -2
            case java.sql.Types.LONGVARBINARY:  // -4
            case java.sql.Types.CLOB:			// 2005
            case java.sql.Types.BLOB:			// 2004
                // The stored value must already be a byte[]. Any other object throws
                // ClassCastException, and this case has no catch.
                return (byte[]) this.getValue(k);
            case java.sql.Types.BIT:            // -7
            case java.sql.Types.OTHER:          // 1111
           	default:
                // BIT, OTHER and every unlisted code return the stored object as it is.
                return this.getValue(k);
        }
    }

    /**
     * 获取字段内容，该字段按指定的类型进行转换<br>
     * 未知类型返回原值；无法转换或原值为空时返回null。
     **/
    public Object getValue(String k, Class columnClass) {
        // SqlTypes decides which JDBC type code the class maps to, and the switch above then
        // chooses the conversion.
        return getValue(k, SqlTypes.getSqlType(columnClass));
    }

    /**
     * 获取字段内容，该字段按指定的类型进行转换<br>
     * 未知类型返回原值；无法转换或原值为空时返回null。
     */
    public Object getValue(int index, Class columnClass) {
        return getValue(this.keyOfIndex(index), columnClass);
    }

    /**
     * 获取字段内容，该字段按指定的类型进行转换<br>
     * 未知类型返回原值；无法转换、原值为空或类名不存在时返回null。
     */
    public Object getValue(String k, String columnClassName) {
        try {
            // An unknown class name ends in ClassNotFoundException and returns null rather than
            // the raw value.
            return getValue(k, SqlTypes.getSqlType(Class.forName(columnClassName)));
        }catch (ClassNotFoundException e){}
        return null;
    }

    /**
     * 获取字段内容，该字段按指定的类型进行转换<br>
     * 未知类型返回原值；无法转换、原值为空或类名不存在时返回null。
     */
    public Object getValue(int index, String columnClassName) {
        return getValue(this.keyOfIndex(index), columnClassName);
    }

    public void setValue(String field, Object value) {
        putValue(field, value);
    }

    public void setValue(String field, Object value, Class columnClass) {
        // Stores the class name as the field type, so the recorded type can differ from the
        // value's runtime class, and a null value can still carry a type.
        setValue(field, value, columnClass.getName());
    }

    public void setValue(String field, Object value, String columnClassName) {
        putValue(field, value, columnClassName);
    }

    // 返回Date类型的字段内容，该字段按java.util.Date类型
    private Date parseDate(String k) {

        if (getValue(k) == null) return null;
        // The test uses the recorded type name, not the value's class. Any type name containing
        // "String" is treated as text to parse.
        if (this.getFieldType(k).indexOf("String") != -1) {
            String s = this.getValue(k).toString();
            // 如果是字符串得到的日期，
            // 跟据可能的格式顺序解析

            SimpleDateFormat sdf = new SimpleDateFormat();
            // The patterns are tried in the order of SqlTypes.DATE_PATTERNS.
            // SimpleDateFormat.parse(String) need not consume the whole text, so the first pattern
            // that matches a prefix of the text ends the search.
            for (int i = 0; i < SqlTypes.DATE_PATTERNS.length; i++) {
                try {
                    sdf.applyPattern(SqlTypes.DATE_PATTERNS[i]);
                    return sdf.parse(s);

                } catch (ParseException e) {
                    // 只要不解析成功，则继续，否则返回

                }
            }
            // None of the patterns matched, so the result is null rather than an exception.
            return null;
        } else {

            // 如果是直接的日期，直接返回

            if (this.getValue(k) instanceof Date)
                return (Date) this.getValue(k);
            else
                return null;
        }

    }

    // 返回String格式字段的内容
    public String getString(String k) {
        // Absence maps to an empty string rather than null, so callers can append the result
        // without a null check.
        if (this.getValue(k) == null)
            return "";
        else
            return this.getValue(k).toString();
    }

    // 返回String格式字段的内容
    public String getString(int index) {
        return this.getString(this.keyOfIndex(index));
    }

    public void setString(String k, String v) {
        putValue(k, v);
    }

    // 返回Object格式字段的内容
    public Object getObject(String k) {
        // Behaves exactly like getValue(k). The null branch returns the same value as the else
        // branch.
        if (this.getValue(k) == null)
            return null;
        else
            return this.getValue(k);
    }

    // 返回Object格式字段的内容
    public Object getObject(int index) {
        return this.getObject(this.keyOfIndex(index));
    }

    public void setObject(String k, Object v) {
        putValue(k, v);
    }

    // 返回int格式字段的内容
    public int getInt(String k) {
        // Both a null value and "" give -1, so a stored -1 cannot be told apart from a missing
        // value. Text that is not an integer throws NumberFormatException to the caller.
        if ((this.getValue(k) == null) || (this.getValue(k).equals(""))) {
            return -1;
        } else
            return Integer.parseInt(this.getValue(k).toString());
    }

    public void setInt(String k, int v) {
        // Stores the decimal text, so the field type becomes java.lang.String. getInt and
        // getValue(k, INTEGER) later parse that text back.
        putValue(k, String.valueOf(v));
    }


    // 返回float格式字段的内容
    public float getFloat(String k) {
        // The stored value is cast to String before parsing, which matches what setFloat stores.
        // Null or "" gives -1.
        if ((this.getValue(k) == null) || (this.getValue(k).equals(""))) {
            return -1;
        } else
            return Float.parseFloat((String) this.getValue(k));
    }

    public void setFloat(String k, float v) {
        putValue(k, String.valueOf(v));
    }

    // 返回double格式字段的内容
    public double getDouble(String k) {
        // Parsed from toString, so both stored Strings and Double or BigDecimal values work. Null
        // or "" gives -1.
        if ((this.getValue(k) == null) || (this.getValue(k).equals(""))) {
            return -1;
        } else
            return Double.parseDouble(this.getValue(k).toString());
    }

    public void setDouble(String k, double v) {
        putValue(k, String.valueOf(v));
    }

    // 返回date格式字段的内容
    public Date getDate(String k) {
        // Uses the DATE conversion path, so string fields are parsed against the known patterns
        // and Date fields are returned directly. Any failure gives null.
        return (Date) this.getValue(k, Types.DATE);
    }

    // 返回String格式的date字段的内容
    public String getDateString(String k, String format) {

        // The stored value is cast to Date before formatting, so the field must hold a Date, for
        // example one set by setDate. Null or "" returns null.
        DateFormat df = new SimpleDateFormat(format);
        if ((this.getValue(k) == null) || (this.getValue(k).equals("")))
            return null;
        else
            return df.format((Date) this.getValue(k));
    }

    public void setDate(String k, Date v) {
        putValue(k, v);
    }


    //可能抛出异常，需要调用处理
    public void setDate(String k, String v, String format) throws ParseException {
        // A ParseException is passed to the caller and nothing is stored. On success the field's
        // recorded type becomes java.util.Date.
        DateFormat df = new SimpleDateFormat(format);
        putValue(k, df.parse(v));
    }

    // 由键值得到DataRecords
    // 返回dataRecord[]格式字段的内容
    public DataRecord2[] getDataRecords(String k) {
        // Returns the stored array as it is. A field holding anything other than a DataRecord2[]
        // throws ClassCastException.
        return (DataRecord2[]) this.getValue(k);
    }

    /**
     * 设置dataRecord[]格式字段的内容。
     */
    public void setDataRecords(String k, DataRecord2[] dataRecord2s) {
        putValue(k, dataRecord2s);
    }

    /**
     * 获取字段的数组，非数组的值包装成只含一个元素的数组返回。
     */
    public Object[] getArray(String k) {
        // A single non-array value is returned wrapped in a one-element String[]. For example, "a"
        // becomes {"a"}. A null value returns null.
        Object value = this.getValue(k);

        // 如果不是一个数组，则以String类型转换成数组
        if (value != null && !value.getClass().isArray()) {
            Object[] obs = new String[1];
            obs[0] = value;
            return obs;
        }

        return (Object[]) this.getValue(k);
    }

    /**
     * 设置字段的数组
     */
    public void setArray(String k, Object[] v) {
        putValue(k, v);
    }

    //设置字段的Blob。
    public void setBlob(String k, Blob v) throws SQLException {
        // Reads the whole Blob into memory through 1-based getBytes. The field then holds a byte[]
        // and its type is recorded as [B.
        byte[] bytes = v.getBytes(1, (int) v.length());
        setBytes(k, bytes);
    }

    //得到字段的Blob数据。
    public byte[] getBytes(String k) {
        return (byte[]) this.getValue(k);
    }

    //设置字段的byte。
    public void setBytes(String k, byte[] v) {
        putValue(k, v);
    }

    //移除指定的数据
    public Object remove(String k) {
        // A key that is not present returns null.
        if (k == null || indexOfKey(k) == -1) return null;
        // The value is read before removal because the caller receives it as the result.
        Object obj = getObject(k);

        this.values.remove(k.toLowerCase());
        // The index must be looked up while the key is still in keys. Once the key is removed,
        // indexOfKey returns -1 and the wrong FieldInfo would be removed or an exception thrown.
        this.fields.remove(indexOfKey(k));
        this.keys.remove(k.toLowerCase());

        return obj;
    }

    // 清除
    public void clear() {
        // Empties all three structures together so that sizes and indexes stay consistent.
        this.values.clear();
        this.fields.clear();
        this.keys.clear();
    }

    // 字段是否为DataRecord数组
    public boolean isNullAt(int index) {
        // Returns true when the recorded type name looks like an object array whose class name
        // contains DataRecord. For example, the runtime name of a DataRecord2[] starts with "[L".
        String fieldType = getFieldType(index);

        // 数组的处理
        return fieldType.indexOf("[L") != -1 && fieldType.indexOf("DataRecord") != -1;
    }

    public static DataRecord2[] resolveResultSet(ResultSet rs) {
        // Passing null charsets skips re-encoding.
        return resolveResultSet(rs, null, null);
    }

    // 由指定的查询语句结果集的DataRecords
    public static DataRecord2[] resolveResultSet(ResultSet rs, String fromCharSet, String toCharSet) {

        try {
            // Each row becomes one DataRecord2 with the column names as keys, which setValue
            // lowercases. An empty result set gives an empty array.
            Collection records = new ArrayList();

            ResultSetMetaData md = rs.getMetaData();

            // 一次一条记录
            while (rs.next()) {
                DataRecord2 record = new DataRecord2();
                for (int j = 1; j <= md.getColumnCount(); j++) {

                    // 列值
                    Object obj = rs.getObject(j);

                    // 字符集转换
                    if (fromCharSet != null && toCharSet != null) {
                        // Re-encoding turns the string into bytes with fromCharSet and decodes
                        // those bytes as toCharSet. It runs only when both names are given and
                        // applies only to String values. An unsupported name is logged, and the
                        // value is kept as it was.
                        try {
                            if (obj instanceof String)
                                obj = new String(((String) obj).getBytes(fromCharSet), toCharSet);
                        } catch (UnsupportedEncodingException e) {
                            ReportLog.logException(e);
                        }
                    }
                    // Two columns whose names differ only by case end up in one field, and the
                    // later column's value wins.
                    record.setValue(md.getColumnName(j), obj);
                }
                records.add(record);
            }
            return (DataRecord2[]) records.toArray(new DataRecord2[0]);

        } catch (Exception e) {
            // Any JDBC failure is logged and turns into null, which is different from the empty
            // array returned for a result set with no rows.
            ReportLog.logException(Messages.RESULT_SET_ERROR, e);
        }

        return null;
    }

    // 由指定查询语句结果集的出一条记录的DataRecord
    public static DataRecord2 resolveRow(ResultSet rs) {

        // Reads only the next row and leaves the cursor after it. No row gives an empty
        // DataRecord2, and an exception gives null.
        try {
            // 由结果集得到DataRecords
            ResultSetMetaData md = rs.getMetaData();

            // 如果存在，得到第一条记录
            if (rs.next()) {
                DataRecord2 record = new DataRecord2();
                for (int j = 1; j <= md.getColumnCount(); j++) {

                    // 列值
                    record.setValue(md.getColumnName(j), rs.getObject(j));
                }
                return record;
            } else  // 不存在，则返回空的DataRecord2
                return new DataRecord2();
        } catch (Exception e) {
            ReportLog.logException(Messages.ROW_ERROR, e);
        }
        return null;
    }
    // 以类似HashTable的形式返回字段定义和字段内容
    public String toString() {

        // Output lists each key=value(type), separated by commas and newlines. For example, name
        // "a" and age new Integer(3) give
        // "[name=a(java.lang.String),\nage=3(java.lang.Integer)\n]".
        String s = "[";
        for (int i = 0; i < this.values.size(); i++) {
            s += keyOfIndex(i) + "=";

            // Nested DataRecord2 arrays are printed with each element's own toString, on a new
            // line after the key.
            Object obj = getValue(i);
            if (obj instanceof DataRecord2[]) {
                s += "\n";

                // 内嵌的一行数据
                DataRecord2[] r = (DataRecord2[]) obj;
                for (int j = 0; j < r.length; j++) {
                    s += r[j].toString();
                }
            } else {
                s += obj;
            }
            s += "(" + ((FieldInfo) this.fields.get(i)).getFieldType() + ")";
            if (i < this.values.size() - 1)
                s += ",";
            s += "\n";
        }
        s += "]";
        return s;
    }

    /**********************************************************************
     * 以下是基于并满足xml格式数据传输和记入文件需要所提供的公用的处理例程
     ***********************************************************************/

    // 产生自标签形式的内容
    public String toXml(int unicodeByteFlag) {
        // An empty suffix makes the element names plain ROW, which is what the top-level ROWDATA
        // body uses.
        return toXml("", unicodeByteFlag);
    }

    /**********************************************************************
     * 以下是基于并满足xml格式数据传输和记入文件需要所提供的公用的处理例程
     **********************************************************************/

    // 字符串替换
    public static String stringReplace(String source, String c1, String c2) {
        // IoUtils searches on after each inserted c2, so a c2 that contains c1 is not replaced
        // again, and an empty c1 leaves the source unchanged.
        return IoUtils.stringReplace(source, c1, c2);
    }

    // 符号替换
    public static String replaceSymbol(String value) {
        // Escapes characters special in XML attribute values as numeric references. For example,
        // a<b becomes a&#60;b. The ampersand is escaped here as well, so callers must apply this
        // only once.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': // 反斜线
                    sb.append("&#92;");
                    break;
                // The builders write values inside double-quoted attributes, so a literal quote
                // must become a character reference.
                case '"':  // 双引号
                    sb.append("&#34;");
                    break;
                case '<':  // 小于号
                    sb.append("&#60;");
                    break;
                case '>':  // 大于号
                    sb.append("&#62;");
                    break;
                case '&':  // 连接符
                    sb.append("&#38;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    // 产生自标签形式的内容
    public String toXml(String oName, int unicodeByteFlag) {

        // Builds one element named ROW plus the suffix. Plain fields become attributes on the
        // start tag, and DataRecord2[] fields become child elements after it.
        Vector nestedKeys = new Vector();
        StringBuffer rowString = new StringBuffer("<ROW" + oName);

        // 获得各字段的属性值
        for (int i = 0; i < this.size(); i++) {

            // 字段名称和数值
            String key = this.keyOfIndex(i);
            // String values are converted by toUnicodeByteString and then escaped by
            // replaceSymbol. The width is measured on the final escaped text.
            Object val = this.getValue(i);

            // 字符类型的数据符号处理
            if (val instanceof String) {

                // 装换为Unicode格式，或中文等字符形式的字节流
                val = toUnicodeByteString((String) val, unicodeByteFlag);

                // 符号替换
                val = DataRecord.replaceSymbol((String) val);

                // 记录每个字段的内容的最大的字节长度
                String value = (String) val;
                // Widths are recorded only while toXmlDataPacket has a map in place. The width is
                // the byte count in the platform default charset, at least 1, and the largest
                // value over all rows is kept. For example, "abc" and then "ab" leave 3.
                if (colWidth != null) {
                    int width = value.getBytes().length;
                    if (width == 0) width = 1;

                    if (colWidth.containsKey(key)) {
                        int oldWidth = ((Integer) colWidth.get(key)).intValue();
                        colWidth.put(key, new Integer(width > oldWidth ? width : oldWidth));
                    } else
                        colWidth.put(key, new Integer(width));
                }
            }

            // 空数据则设为缺省长度，以便编写元数据
            if (val == null && colWidth != null && !colWidth.containsKey(key)) {
                // A null value reserves width 1 only if no width exists yet, so a later or earlier
                // real value still sets the width.
                colWidth.put(key, new Integer(1));
            }

            // 复合对象内嵌以子标签表示
            if (val instanceof DataRecord2[]) {
                // Nested arrays are deferred so that every attribute is written before ">" closes
                // the start tag. Each nested row is written with the key as its suffix, so key
                // items gives <items><ROWitems ...></ROWitems></items>. A null becomes an empty
                // attribute, and other non-string values are written through toString without
                // escaping.
                nestedKeys.add(key);
            } else {
                // 内容写入缓存
                rowString.append(" " + key.toLowerCase() + "=\"" + ((val == null) ? "" : val) + "\"");
            }
        }

        // 起始标签结束
        rowString.append(">");

        // 内嵌对象转换
        for (int i = 0; i < nestedKeys.size(); i++) {
            String key = (String) nestedKeys.get(i);

            // 得到内容
            DataRecord2[] records = (DataRecord2[]) this.getValue(key);

            // 起始标签
            rowString.append("<" + key.toLowerCase() + ">");

            // 内嵌标签内容
            for (int j = 0; j < records.length; j++)
                rowString.append(records[j].toXml(key, unicodeByteFlag));

            // 结束标签
            rowString.append("</" + key.toLowerCase() + ">");
        }

        // The closing tag repeats the suffix so that it matches the start tag, such as
        // </ROWitems>.
        rowString.append("</ROW" + oName + ">");

        return rowString.toString();
    }

    /**
     * 转换成标签（tag）形式的内容。
     */
    private static String toXml(DataRecord2[] records, int unicodeByteFlag) {

        // 创建缓存并写入头部
        StringBuffer body = new StringBuffer("<ROWDATA>");

        // Rows are written in array order without a suffix. An empty array gives
        // <ROWDATA></ROWDATA>.
        for (int i = 0; i < records.length; i++) {

            // 内容写入
            body.append(records[i].toXml(unicodeByteFlag));
        }

        // 结束标签
        body.append("</ROWDATA>");

        // 返回
        return body.toString();
    }

    /**
     * 产生tag形式的元数据内容。
     */
    private static String toMetadataXml(DataRecord2[] records) {
        // 合法数据检查
        if ((records != null) && (records.length > 0)) {
            // The first record serves as the template for the field list, so fields that appear
            // only in later records are not described.
            DataRecord2 tmpRec = null;
            try {
                // 复制第一条记录作为元数据模板
                tmpRec = (DataRecord2) records[0].clone();
            } catch (Exception e) {
                ReportLog.logException(e);
            }
            // Collects the names of nested arrays that are empty in the template, because no
            // element there can describe their fields.
            Vector ndKey = new Vector();

            // 查找嵌套数据
            for (int i = 0; i < tmpRec.size(); i++) {
                // Only DataRecord2[] values with no elements are marked for filling from other
                // records.
                Object obj = tmpRec.getValue(i);
                if (obj instanceof DataRecord2[]) {
                    DataRecord2[] reds = (DataRecord2[]) obj;
                    if (reds.length == 0)
                        ndKey.add(tmpRec.getFieldName(i));
                }
            }

            // 补充内嵌数据
            if (ndKey.size() > 0) {
                // 查找
                for (int i = 0; i < records.length; i++) {
                    for (int j = 0; j < ndKey.size(); j++) {
                        // Each later record is searched for a non-empty array under the same name,
                        // and the first one found is copied into the template.
                        DataRecord2[] reds = records[i].getDataRecords((String) ndKey.get(j));
                        // 找到
                        if (reds.length > 0) {
                            tmpRec.setDataRecords((String) ndKey.get(j),
                                    records[i].getDataRecords((String) ndKey.get(j)));
                            // 从待填充数据列表中删除
                            ndKey.remove(j);
                        }
                    }
                }
            }

            // 返回meta数据
            return toMetadataXml(tmpRec);
        } else {
            // A null or empty record array yields no FIELD entries.
            return "";
        }
    }

    /**
     * 生成单个对象的元数据。
     */
    private static String toMetadataXml(DataRecord2 record) {
        // 嵌套对象序号表
        Vector ndExist = new Vector();

        // 创建缓存并写入头部
        StringBuffer body = new StringBuffer("<FIELDS>");

        // 字段名称
        String fldName;

        // 获得各字段的属性值
        for (int i = 0; i < record.size(); i++) {

            // 名称
            fldName = record.getFieldName(i);
            // Plain fields are written first and nested arrays are deferred, so the FIELDS list
            // has all plain fields ahead of all nested ones.
            Object obj = record.getValue(i);
            if (obj instanceof DataRecord2[]) {
                // 缓存嵌套对象序号
                ndExist.add(fldName);

                // 转换后面补充
            } else {

                // 成员(col)
                body.append(record.resolveKey(fldName));
            }
        }

        // 嵌套对象单元数据
        for (int i = 0; i < ndExist.size(); i++) {
            // Each nested array gets a FIELD element of type nested that contains the FIELDS of
            // its own rows, built by recursion.
            fldName = (String) ndExist.get(i);
            DataRecord2[] cds = (DataRecord2[]) record.getValue(fldName);
            body.append("<FIELD attrname=\"" + fldName.toLowerCase() + "\" fieldtype=\"nested\">");
            // If the nested array is empty, this recursion returns "" and the FIELD element has no
            // children.
            body.append(toMetadataXml(cds));
            body.append("</FIELD>");
        }

        // 结束标签
        body.append("</FIELDS>");

        // 返回
        return body.toString();
    }

    /**
     * 把有序的DataRecord2型集合转换成tag形式的xml内容。
     */
    public static String toXmlDataPacket(DataRecord2[] records) {

        // Flag 0 writes non-ASCII characters as &#X hex references.
        return toXmlDataPacket(records, 0);
    }


    /**
     * 把有序的DataRecord2型集合转换成tag形式的xml内容。
     */
    public static synchronized String toXmlDataPacket(DataRecord2[] records, int unicodeByteFlag) {

        // 字段宽度表
        colWidth = new HashMap();

        // The head and tail match the layout of emptyPacket and of the other packet builders.
        String xdHead = "<?xml version=\"1.0\" standalone=\"yes\"?>  ";
        String xdTail = "</DATAPACKET>";

        // 正文数据
        String body = "";

        if (records != null) {

            // The body is built before the metadata because toXml fills colWidth with the widths
            // that escapeSql later reads. A null array returns "" before any packet text is built.
            body = toXml(records, unicodeByteFlag);
        } else {
            return "";
        }

        // 构造头部（含元数据）
        StringBuffer head = new StringBuffer(xdHead + "<DATAPACKET Version=\"2.0\">");
        // The metadata goes into the head, ahead of ROWDATA, even though it is computed after the
        // body.
        head.append("<METADATA>");
        head.append(toMetadataXml(records));
        head.append("</METADATA>");

        // 输出内容组成
        StringBuffer table = new StringBuffer();
        // The final order is XML declaration and DATAPACKET start, METADATA, ROWDATA, and closing
        // tag.
        table.append(head.toString());
        table.append(body);
        table.append(xdTail);

        // 释放内存
        colWidth.clear();

        // 返回
        return table.toString();

    }


    /***********************************************************************
     * 工具函数
     **********************************************************************/

    /**
     * 把给定的字符串中的非ASCII字符加前缀后转换成ASCII串，ASCII字符保持不变。
     * <p/>
     * 第一个参数是带转换的字符串。
     * 第二个参数是转换格式标识：0为"&#X十六进制;"，1为"\\u十六进制"，2为"&#十进制;"，
     * 其它值丢弃非ASCII字符，-1则不转换。
     *
     * @param str      字符串
     * @param prefixID 转换后的字符串表示的前缀标识
     * @return 转换后的字符串
     */
    public static String toUnicodeByteString(String str, int prefixID) {

        // Flag -1 returns the input unchanged. Every other flag rebuilds the string.
        if (prefixID == -1) return str; // 不转换

        StringBuffer buf = new StringBuffer("");  // 创建缓存
        for (int i = 0; i < str.length(); i++) {   // 遍历字符串
            char ch = str.charAt(i);
            // Only characters above 127 are converted. For example, é (233) gives &#Xe9; with flag
            // 0 and &#233; with flag 2. Any flag other than 0, 1 or 2 matches no case, so the
            // character is dropped.
            if (ch > 127) {
                // 根据中文字符类型加前缀转换
                switch (prefixID) {
                    case 0:     // &#x595d
                        // Integer.toHexString writes lowercase digits with no padding. For
                        // example, 中 (20013) gives &#X4e2d;.
                        buf.append("&#X" + Integer.toHexString((int) ch) + ";");
                        break;
                    case 1:     // \u597d（标准的Unicode表示）
                        buf.append("\\u" + Integer.toHexString((int) ch));
                        break;
                    case 2:     // &#38910
                        buf.append("&#" + String.valueOf((int) ch) + ";");
                        break;
                }
            } else
                buf.append(ch);
        }

        // 字符串返回
        return buf.toString();
    }


    /**
     * 把给定的字符串中的非ASCII字符前加&#X后转换成ASCII串。
     */
    public static String toUnicodeByteString(String str) {
        // Uses flag 0, the hex character reference form.
        return toUnicodeByteString(str, 0);
    }

    /**
     * 生成字段的元数据（SQL类型转换到XML格式）
     */
    public String escapeSql(String attrName) {

        // Builds one FIELD element from the recorded Java type. It starts from string with no
        // width, and the switch adjusts type, subtype and width.
        String ftype = "string";
        String subType = "";
        String len = "";
        try {
            // The recorded type name must load as a class. An array name such as [B loads through
            // Class.forName, while an unknown name ends in the catch below.
            Class cls = Class.forName(this.getFieldType(attrName));
            switch (SqlTypes.getSqlType(cls)) {
                case java.sql.Types.INTEGER:    // 4
                case java.sql.Types.SMALLINT:   // 5
                case java.sql.Types.BIGINT:     // -5
                    ftype = "i4";   // xml格式的数字类型
                    break;
                case java.sql.Types.DECIMAL:    // 3
                case java.sql.Types.FLOAT:      // 6
                case java.sql.Types.REAL:       // 7
                case java.sql.Types.NUMERIC:    // 2
                case java.sql.Types.DOUBLE:     // 8
                    // 数字类型
                    ftype = "r8";
                    break;
                case java.sql.Types.CLOB:       // 2005
                    ftype = "bin.hex";
                    subType = "Text"; // 说明字段非字符类，而是文本类型
                    break;
                case java.sql.Types.LONGVARCHAR: // -1
                case java.sql.Types.VARCHAR:  // 12
                case java.sql.Types.CHAR:     // 1
                    ftype = "string";
                    // The width comes from the static colWidth, which exists only during
                    // toXmlDataPacket. When colWidth is null, this lookup throws, and the catch
                    // sets string with width 1024. A field that was never measured gets width 1.
                    if (colWidth.containsKey(attrName)) {
                        // 根据统计的宽度设定
                        len = String.valueOf(colWidth.get(attrName));
                    } else
                        len = "1";

                    break;
                case Types.BLOB:                // 2004
                case java.sql.Types.BINARY:     // -2
                case java.sql.Types.VARBINARY:  // -3
                case java.sql.Types.LONGVARBINARY:  // -4
                    // 二进制格式
                    ftype = "bin.hex";
                    subType = "Binary";
                    break;
                case java.sql.Types.TIME:       // 92
                case java.sql.Types.TIMESTAMP:  // 93
                case java.sql.Types.DATE:       // 91
                    ftype = "DateTime";
                    break;
                case java.sql.Types.BIT:        // -7
                case java.sql.Types.NULL:       // 0
                default:
                    // 其它情况用字符串格式
                    ftype = "string";
                    // Types that are not listed are written as strings of width 1024.
                    len = "1024";
                    break;
            }
        } catch (Exception e) {
            // Any failure, including an unknown class, is logged and described as string width
            // 1024 instead of stopping the packet.
            ReportLog.logException(e);
            ftype = "string";
            len = "1024";
        }

        // Example: a field named age whose type maps to INTEGER gives <FIELD attrname="age"
        // fieldtype="i4" />. SUBTYPE and WIDTH are added only when they are set.
        StringBuffer ft = new StringBuffer("<FIELD " +
                "attrname=\"" + attrName.toLowerCase() + "\" fieldtype=\"" + ftype + "\" ");

        if (!subType.equals("")) {
            // 子类型
            ft.append("SUBTYPE=\"" + subType + "\" ");
        }

        if (!len.equals("")) {
            ft.append("WIDTH=\"" + len + "\" ");
        }

        ft.append("/>");

        return ft.toString();
    }

    // 由对象得到DataRecord
    private static DataRecord2 fromBean(Object model) {

        // A null object gives a null record, which resolveCollection stores as a null entry.
        if (model == null)
            return null;

        DataRecord2 dataRecord2 = new DataRecord2();
        // getMethods includes inherited public methods and returns them in no fixed order, so the
        // field order in the record is not guaranteed.
        Method methods[] = model.getClass().getMethods();

        for (int i = 0; i < methods.length; i++) {
            Method mth = methods[i];
            // Skips methods declared by Object, so getClass does not become a field.
            if ("java.lang.Object".equals(mth.getDeclaringClass().getName())) {
                continue;
            }

            String methodName = mth.getName();
            if (Modifier.isPublic(mth.getModifiers()) && methodName.startsWith("get")) {
                // The field name is the getter name without "get". For example, getUserName
                // becomes key username after setValue lowercases it.
                String fieldName = methodName.substring("get".length());
                String returnTypeName = mth.getReturnType().getName();
                try {
                    ReportLog.logAtLevel("modelToDataRecord: Method: " + methodName +
                            " Type: " + returnTypeName, 91);

                    // The getter is called with no arguments. A getter that needs parameters fails
                    // here, is logged and is left out. Exceptions thrown by the getter arrive
                    // wrapped in InvocationTargetException.
                    Object val = mth.invoke(model, null);
                    // 添入字段
                    if (val != null && "java.util.Date".equals(returnTypeName)) {
                        // Only a declared return type of exactly java.util.Date is converted, so
                        // such fields are stored and typed as java.sql.Date.
                        val = new java.sql.Date(((Date) val).getTime());
                    }
                    dataRecord2.setValue(fieldName, val);
                } catch (InvocationTargetException e) {
                    ReportLog.logException(e);
                } catch (Exception e) {
                    ReportLog.logException(e);
                }

            }
        }
        return dataRecord2;
    }

    // 返回指定collection表示的DataRecord内容
    public static DataRecord2[] resolveCollection(Collection collection) {

        // A null collection returns null rather than an empty array.
        if (collection == null) return null;
        // The array is sized from size() and filled in iteration order, one record per element,
        // and a null element gives a null entry.
        DataRecord2 dataRecord2s[] = new DataRecord2[collection.size()];
        int i = 0;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            dataRecord2s[i++] = fromBean(it.next());
        }
        return dataRecord2s;
    }

    /**
     * @param SQLType  SQL类型
     * @param charType 字符输出方式，为2时字符类型描述为“string.uni”，否则为“string”。
     * @return XML格式的描述
     */
    public static String SQLToXMLTypeStr(int SQLType, int charType) {
        // Returns only an attribute fragment with a leading space, ready to follow attrname in a
        // FIELD tag. For example, BLOB gives fieldtype="bin.hex" SUBTYPE="Binary", and VARCHAR
        // with charType 2 gives fieldtype="string.uni".
        StringBuffer ft;
        String ftype;

        ftype = "";
        String subType = "";

        // BIT and TINYINT are reported as i4 here, and LONGVARCHAR is reported as Text. Callers
        // pass unicodeByteFlag as charType.
        switch (SQLType) {
            case Types.BIT:        // -7
            case Types.TINYINT:    // -6
            case Types.BIGINT:     // -5
            case Types.INTEGER:    // 4
            case Types.SMALLINT:   // 5
                ftype = "i4";   // int类型
                break;
            case Types.DECIMAL:    // 3
            case Types.FLOAT:      // 6
            case Types.REAL:       // 7
            case Types.NUMERIC:    // 2
            case Types.DOUBLE:     // 8
                // 数字类型
                ftype = "r8";
                break;
            case Types.CLOB:         // 2005
            case Types.LONGVARCHAR:  // -1
                ftype = "bin.hex";
                subType = "Text"; // 说明字段非字符类，而是文本类型
                break;
            case Types.VARCHAR:  // 12
            case Types.CHAR:     // 1
                ftype = "string";
                if (charType == 2) ftype += ".uni";
                break;
            case Types.BLOB:           // 2004
            case Types.BINARY:         // -2
            case Types.VARBINARY:      // -3
            case Types.LONGVARBINARY:  // -4
                // 二进制格式
                ftype = "bin.hex";
                subType = "Binary";
                break;
            case Types.TIME:       // 92
            case Types.TIMESTAMP:  // 93
            case Types.DATE:       // 91
                ftype = "DateTime";
                break;
            case Types.OTHER:      // 1111
            case Types.NULL:       // 0
            default:
                ftype = "string";
                break;
        }

        ft = new StringBuffer(" fieldtype=\"" + ftype + "\"");

        if (!subType.equals("")) {
            ft.append(" SUBTYPE=\"" + subType + "\"");
        }

        return ft.toString();
    }

    /**
     * 获取Clob类型的字段内容
     */
    private static String readClob(Clob clob) throws SQLException {

        // A null Clob gives null. getSubString is 1-based, and the length is cast to int.
        if (clob == null) return null;
        try {
            //用非流形式得到字符串
            ReportLog.logAtLevel("getClob by Clob.getSubString", 91);
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {

            // getSubString失败时用流读取
            try {
                ReportLog.logAtLevel("getClob by Clob.getCharacterStream", 91);
                // 用流读取字符串
                char[] buffer = new char[1024];
                // The fallback reads the character stream in 1024-char chunks until read returns
                // -1.
                StringBuffer sb = new StringBuffer();
                // This is the fallback when getSubString is not supported.
                Reader reader = clob.getCharacterStream();

                int k = 0;
                try {
                    while ((k = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, k);
                    }
                } finally {
                    // The reader is closed even when a read fails. An IOException is then logged
                    // and the method returns null.
                    reader.close();
                }

                return sb.toString();
            } catch (IOException e1) {
                ReportLog.logException(e1);
            }
        }

        // Reached only when the stream fallback failed with an IOException. An SQLException from
        // getCharacterStream is passed to the caller.
        return null;
    }

    // 由结果集得到tag定义的内部数据包
    public static DataPacket resultSetToDataPacket(ResultSet rs,
                                                   String fromCharSet,
                                                   String toCharSet,
                                                   int unicodeByteFlag) {
        // Passing true moves the cursor before the first row before reading, when the result set
        // allows it.
        return resultSetToDataPacket(rs, fromCharSet, toCharSet, unicodeByteFlag, true);
    }

       /**
        * resetRS asks that the cursor be moved before the first row, so a scrollable result set
        * already read is converted from the start.
        */
       public static DataPacket resultSetToDataPacket(ResultSet rs,
                                                   String fromCharSet,
                                                   String toCharSet,
                                                   int unicodeByteFlag,boolean resetRS){

      // Rows are added to the packet one at a time, and the metadata is set after every row has
      // been read.
      DataPacket packet=new DataPacket();
      try {

            // This local table hides the static colWidth, so this build keeps its own widths and
            // does not touch shared state.
            Hashtable colWidth = new Hashtable();
            String key;


            // 元数据（MetaData）
            StringBuffer meta = new StringBuffer("");

            // <rows>节点
            StringBuffer rowsString = new StringBuffer("");

            // 由结果集得到DataRecords
            ResultSetMetaData mdt = rs.getMetaData();



            /*
             * 重新定位到初始位置
             */
            if (resetRS) {
                try {
                    // On a forward-only result set, beforeFirst throws, and the empty catch
                    // ignores that. Reading then continues from the cursor's current position.
                    Method func = rs.getClass().getMethod("beforeFirst", null);
                    if (func != null) rs.beforeFirst();
                } catch (Exception e) {
                }
            }

            // 一次一条记录
            int rec = 0;
            // Each row's attributes are named F plus the 1-based column number. The metadata built
            // after the loop maps each Fk to the lowercase column name.
            while (rs.next()) {
                rec++;
                ReportLog.logAtLevel(Messages.ROW_LOG_PREFIX + rec, 91);

                /*****************************
                 * 处理rows
                 *****************************/
                rowsString.append("<ROW");

                // 遍历每个列
                for (int k = 1; k <= mdt.getColumnCount(); k++) {
                    key = mdt.getColumnName(k).toLowerCase();

                    // 字段值
                    Object val = null;

                    ReportLog.logAtLevel("key = " + key, 91);
                    // 字段类型
                    int SQLType = mdt.getColumnType(k);
                    ReportLog.logAtLevel("Type = " + SQLType, 91);
                    // 字段格式名称名称
                    int width = 0;
                    // The type fragment decides how the value is read. A column counts as text
                    // when the fragment contains string or Text, which covers CHAR, VARCHAR,
                    // LONGVARCHAR, CLOB, OTHER, NULL and unlisted codes.
                    String ftype = SQLToXMLTypeStr(SQLType, unicodeByteFlag);

                    // 是否为字符类型
                    boolean string = (ftype.indexOf("string") != -1) ||
                            (ftype.indexOf("Text") != -1);
                    ReportLog.logAtLevel("isString = " + string, 91);
                    // BLOB二进制构

                    if (SQLType == Types.BLOB ||
                            SQLType == Types.BINARY ||
                            SQLType == Types.LONGVARBINARY ||
                            SQLType == Types.VARBINARY) {
                        ReportLog.logAtLevel("Type is Blob.", 91);

                        // Binary columns are read as a stream and Base64 encoded. A null stream
                        // leaves the value null, so the attribute is left out.
                        val = rs.getBinaryStream(k);
                        if (val != null) {
                            ReportLog.logAtLevel("call getBinaryStream  [" + val + "][" +
                                    (val == null ? "null" : "" + val.getClass() + "]"), 91);
                            String base64Str = base64Encode((InputStream) val);
                            // 去除最后的cr又lf。
                            if (base64Str.endsWith("\r\n")) {
                                // One trailing line break is removed if the encoder added one. For
                                // example, QUJD\r\n becomes QUJD.
                                val = base64Str.substring(0, base64Str.length() - 2);
                            } else if (base64Str.endsWith("\n") || base64Str.endsWith("\r")) {
                                val = base64Str.substring(0, base64Str.length() - 1);
                            } else
                                val = base64Str;
                        }
                        // 时间型数据
                    } else if (SQLType == Types.TIME) {
                        Time time = rs.getTime(k);
                        ReportLog.logAtLevel("call getTime  [" + time + "]", 91);
                        // TIME values use the same yyyyMMdd'T'HH:mm:ss.S layout as dates, so the
                        // day part comes from the Time object's own date value.
                        val = (time == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format((Date) time));
                        // 日期型数据
                    } else if (SQLType == Types.TIMESTAMP || SQLType == Types.DATE) {
                        val = rs.getObject(k);
                        ReportLog.logAtLevel("call getObject for Date  [" + val + "][" +
                                (val == null ? "null]" : "" + val.getClass() + "]"), 91);
                        // asDate throws SQLException when a driver returns something other than a
                        // java.util.Date. The outer catch then makes the whole packet null.
                        val = (val == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format(asDate(val)));
                        // 字符型
                    } else if (string) {
                        // CLOB values come from getString first. If that throws or returns null,
                        // readClob reads them, and the stream path is tried only then.
                        if (SQLType == java.sql.Types.CLOB) {

                            try {
                                ReportLog.logAtLevel("getClob by getString", 91);
                                val = rs.getString(k);
                            } catch (Exception e) {
                                val = null;
                            }

                            if (val == null) // getString取不到时以流方式读取CLOB
                            {
                                val = readClob(rs.getClob(k));
                            }
                        }

                        // 如果上面取值为null，则用其它方法
                        if (val == null) {
                            // Any text column that is still null is read with getString.
                            val = rs.getString(k);

                        }
                    } else {
                        // Columns that are neither binary, date nor text use the driver's
                        // getObject value and are written through toString without escaping.
                        val = rs.getObject(k);
                    }
                    ReportLog.logAtLevel("val = [" + (val == null ? "null" : "" + val + "][" + val.getClass() + "]"), 91);
                    if (string) {
                        try {
                            // Null text becomes "" so that width and escaping always work on a
                            // string.
                            if (val == null) val = "";
                            // 字符集转换
                            if (fromCharSet != null && toCharSet != null)
                                val = new String(((String) val).getBytes(fromCharSet), toCharSet);

                            // 求字串占用字节数

                            if (unicodeByteFlag == 2)
                                width = ((String) val).length() * 2;
                            else
                                width = ((String) val).getBytes().length;
                            // 取实际宽度与列显示宽度中的较大者
                            int displaySize = mdt.getColumnDisplaySize(k);
                            // Example: a display size of 20 and a 3-byte value give 20, while a
                            // 30-byte value gives 30. With flag 2 the width is the character count
                            // times 2, otherwise it is the byte count in the platform default
                            // charset.
                            if (width <= displaySize)
                                width = displaySize;
                            // Keeps the largest width seen in this column over all rows.
                            DataRecord.updateMaxWidth(colWidth, key, width);

                            // Escaping runs first and conversion second, so the conversion's own
                            // &# references are not escaped again.
                            val = DataRecord.toUnicodeByteString((String) replaceSymbol((String) val), unicodeByteFlag);
                        } catch (Exception e) {
                            ReportLog.logException("", e);
                            // The exception is rethrown, so a failed text column makes the outer
                            // catch return null for the whole packet.
                            throw e;
                        }
                    }

                    // Empty values are left out of the row, so a missing Fk means the value was
                    // null or empty.
                    if (val == null) val = "";
                    // 只有值有内容才写入
                    if (!"".equals(val)) {
                        rowsString.append(" F" + k + "=\"" + val + "\"");
                    }
                }

                rowsString.append("></ROW>");
                // Each ROW is stored separately, and the buffer is reset for the next row.
                packet.addRow(rowsString.toString());
                rowsString.setLength(0);
            }

            // Metadata is written after all rows so that the widths cover every row.
            for (int k = 1; k <= mdt.getColumnCount(); k++) {
                key = mdt.getColumnName(k).toLowerCase();
                ReportLog.logAtLevel("meta key = " + key, 91);
                // 字段属性开始
                meta.append("<FIELD " + "fieldname=\"" + key + "\" attrname=\"F" + k + "\"");

                // 字段类型
                int SQLType = mdt.getColumnType(k);
                String ftype = SQLToXMLTypeStr(SQLType, unicodeByteFlag);

                // 字段宽度，未统计时为512
                int width = colWidth.containsKey(key) ? ((Integer) colWidth.get(key)).intValue() : 512;
                // A text column that was never measured, for example because there were no rows,
                // gets 512. Widths over 4096 are described as bin.hex Text without a WIDTH, and
                // non-text columns get no WIDTH at all.
                if (ftype.indexOf("string") != -1) {
                    // 大于4096字节的字符字段转为文本类型
                    if (width > 4096) {
                        meta.append(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\"");
                    } else {
                        meta.append(ftype);
                        // 字段宽度属性
                        meta.append(" WIDTH=\"" + width + "\"");
                    }
                } else {
                    meta.append(ftype);
                }
                // 结束字段规定
                meta.append("/>");
            }

            // 元数据转换
            packet.setMetadata("<FIELDS>" + meta.toString() + "</FIELDS><PARAMS/>");


        }  catch (Exception e) {
            // Any failure while reading rows or metadata is logged and returns null rather than a
            // partial packet.
            ReportLog.logException(Messages.PACKET_ERROR, e);
            return null;
        }
        return packet;
    }
    // 由结果集得到tag定义的xml数据包
    public static String resultSetToXml(ResultSet rs,
                                        String fromCharSet,
                                        String toCharSet,
                                        int unicodeByteFlag,
                                        Vector recCount) {

        // A null result set gives the placeholder packet, and recCount is not changed.
        if (rs == null) {
            return emptyPacket;
        }

        try {
            // This builder matches resultSetToDataPacket except in a few details. It always tries
            // beforeFirst. It does not raise widths to the display size. It reads TIME through
            // getObject. It builds one string instead of separate rows, and it reports the row
            // count.
            Hashtable colWidth = new Hashtable();
            String key;

            // 元数据（MetaData）
            StringBuffer meta = new StringBuffer("");

            // <rows>节点
            StringBuffer rowsString = new StringBuffer("");

            // 由结果集得到DataRecords
            ResultSetMetaData mdt = rs.getMetaData();

            /*
             * 重新定位到初始位置
             */
            try {
                // This repositions before the first row, so the loop below starts with it. A
                // forward-only set throws instead, and that is ignored.
                Method func = rs.getClass().getMethod("beforeFirst", null);
                if (func != null) rs.beforeFirst();
            } catch (Exception e) {
            }

            // 一次一条记录
            int rec = 0;
            // Counts rows in rec for recCount. The count includes only rows read after
            // repositioning.
            while (rs.next()) {

                rec++;
                ReportLog.logAtLevel(Messages.ROW_LOG_PREFIX + rec, 91);

                /*****************************
                 * 处理rows
                 *****************************/
                rowsString.append("<ROW");

                // 遍历每个列
                for (int k = 1; k <= mdt.getColumnCount(); k++) {
                    key = mdt.getColumnName(k).toLowerCase();

                    // 字段值
                    Object val = null;

                    ReportLog.logAtLevel("key = " + key, 91);
                    // 字段类型
                    int SQLType = mdt.getColumnType(k);
                    ReportLog.logAtLevel("Type = " + SQLType, 91);
                    // 字段格式名称名称
                    int width = 0;
                    String ftype = SQLToXMLTypeStr(SQLType, unicodeByteFlag);

                    // 是否为字符类型
                    boolean string = (ftype.indexOf("string") != -1) ||
                            (ftype.indexOf("Text") != -1);
                    ReportLog.logAtLevel("isString = " + string, 91);
                    // BLOB二进制构

                    if (SQLType == Types.BLOB ||
                            SQLType == Types.BINARY ||
                            SQLType == Types.LONGVARBINARY ||
                            SQLType == Types.VARBINARY) {
                        ReportLog.logAtLevel("Type is Blob.", 91);

                        val = rs.getBinaryStream(k);
                        if (val != null) {
                            String base64Str = base64Encode((InputStream) val);
                            // 去除最后的cr又lf。
                            if (base64Str.endsWith("\r\n")) {
                                val = base64Str.substring(0, base64Str.length() - 2);
                            } else if (base64Str.endsWith("\n") || base64Str.endsWith("\r")) {
                                val = base64Str.substring(0, base64Str.length() - 1);
                            } else
                                val = base64Str;
                        }
                        // 日期和时间型数据
                    } else if (SQLType == Types.TIME || SQLType == Types.TIMESTAMP || SQLType == Types.DATE) {
                        // TIME, TIMESTAMP and DATE all go through getObject and asDate. A value
                        // that is not a java.util.Date fails the whole packet.
                        val = rs.getObject(k);
                        val = (val == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format(asDate(val)));
                        // 字符型
                    } else if (string) {
                        // For CLOB columns, readClob supplies the value. If readClob gives null,
                        // getString is tried below.
                        if (SQLType == java.sql.Types.CLOB) {

                            try {
                                ReportLog.logAtLevel("getClob by getString", 91);
                                rs.getString(k);
                            } catch (Exception e) {
                            }

                            // 以流方式读取CLOB
                            val = readClob(rs.getClob(k));
                        }

                        // 如果上面取值为null，则用其它方法
                        if (val == null) {
                            val = rs.getString(k);

                        }
                    } else {
                        val = rs.getObject(k);
                    }
                    ReportLog.logAtLevel("val = [" + val + "]", 91);
                    if (string) {
                        try {
                            if (val == null) val = "";
                            // 字符集转换
                            if (fromCharSet != null && toCharSet != null)
                                val = new String(((String) val).getBytes(fromCharSet), toCharSet);

                            // 求字串占用字节数

                            if (unicodeByteFlag == 2)
                                width = ((String) val).length() * 2;
                            else
                                width = ((String) val).getBytes().length;

                            // 修改最大宽度
                            DataRecord.updateMaxWidth(colWidth, key, width);

                            // Text is escaped first and then converted, the same order as in
                            // resultSetToDataPacket.
                            val = DataRecord.toUnicodeByteString((String) replaceSymbol((String) val), unicodeByteFlag);
                        } catch (Exception e) {
                            ReportLog.logException("", e);
                            throw e;
                        }
                    }

                    if (val == null) val = "";
                    // 只有值有内容才写入
                    if (!"".equals(val)) {
                        rowsString.append(" F" + k + "=\"" + val + "\"");
                    }
                }

                // The ROW elements are joined into one string in row order.
                rowsString.append("></ROW>");
            }

            // The same width rules as the other builders apply: 512 when never measured, and
            // bin.hex Text above 4096.
            for (int k = 1; k <= mdt.getColumnCount(); k++) {
                key = mdt.getColumnName(k).toLowerCase();
                ReportLog.logAtLevel("meta key = " + key, 91);
                // 字段属性开始
                meta.append("<FIELD " + "fieldname=\"" + key + "\" attrname=\"F" + k + "\"");

                // 字段类型
                int SQLType = mdt.getColumnType(k);
                String ftype = SQLToXMLTypeStr(SQLType, unicodeByteFlag);

                // 字段宽度，未统计时为512
                int width = colWidth.containsKey(key) ? ((Integer) colWidth.get(key)).intValue() : 512;
                if (ftype.indexOf("string") != -1) {
                    // 大于4096字节的字符字段转为文本类型
                    if (width > 4096) {
                        meta.append(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\"");
                    } else {
                        meta.append(ftype);
                        // 字段宽度属性
                        meta.append(" WIDTH=\"" + width + "\"");
                    }
                } else {
                    meta.append(ftype);
                }

                // 结束字段规定
                meta.append("/>");
            }

            // 元数据转换
            StringBuffer packet = new StringBuffer("<?xml version=\"1.0\" standalone=\"yes\"?>  <DATAPACKET Version=\"2.0\">");
            // The packet is assembled in the fixed order declaration, METADATA, then ROWDATA.
            packet.append("<METADATA><FIELDS>");
            packet.append(meta.toString());
            packet.append("</FIELDS><PARAMS/></METADATA>");

            // 内容转换
            packet.append("<ROWDATA>");
            packet.append(rowsString.toString());
            packet.append("</ROWDATA>");
            packet.append("</DATAPACKET>");

            // The row count is appended to the caller's Vector, so recCount must not be null. A
            // null recCount makes this throw, and the catch returns emptyPacket.
            recCount.add(new Integer(rec));

            return packet.toString();
        }  // 错误捕捉
        catch (Exception e) {
            ReportLog.logException(Messages.PACKET_ERROR, e);
            // Every failure returns the placeholder packet. In that case recCount has not been
            // appended to.
            return emptyPacket;
        }
    }

    // 更新元数据中某字段的最大宽度
    private static void updateMaxWidth(Hashtable colWidth, String key, int width) {
        // A zero width counts as 1, and a stored width only grows. For example, widths 3, 0 and 7
        // leave 3, then 3, then 7.
        if (width == 0) width = 1;
        if (colWidth.containsKey(key)) {
            int oldWidth = ((Integer) colWidth.get(key)).intValue();
            if (width > oldWidth) {
                colWidth.put(key, new Integer(width));
            }
        } else
            colWidth.put(key, new Integer(width));
    }

    /**
     * Gathers the top collection under key, plus every collection reached through
     * Collection-returning getters under the getter's field name, and writes one DataPacket per
     * name into collectionXml.
     */
    public static void collectionToXml(Collection col, int unicodeByteFlag,
                                       String key, HashMap collectionXml) {

        // 数组集合处理
        HashMap collects = new HashMap();

        // 集合
        collectColl(collects, key, col);

        // 数据表输出
        for (Iterator i = collects.keySet().iterator(); i.hasNext();) {
            // HashMap iteration order is not fixed, but each packet is stored by name, so the
            // order does not change the result.
            String collName = (String) i.next();
            Collection collection = (Collection) collects.get(collName);
            ReportLog.logAtLevel("Process collection: " + collName + "=" + collection, 91);

            // 不输出空数组
            if (collection == null) continue;
            // A null entry is skipped, and a failed conversion stores null.
            collectionXml.put(collName, collectionToXml(collection, unicodeByteFlag));
        }
    }

    // 收集对象或数组中的数组引用
    private static void collectColl(HashMap collects, String key, Collection collection) {
        // The earlier collection under the same key is read before the null check, but it is used
        // only when the new collection is not null.
        Collection oldColl = (Collection) collects.get(key);

        // A null collection adds nothing and does not recurse.
        if (collection == null) return;


        // 扩充
        if (oldColl != null)
            collection.addAll(oldColl);

        // When the key was seen before, the old elements are added into the caller's collection,
        // and that merged collection replaces the stored one.
        collects.put(key, collection);

        // Each element, including any merged ones, is searched for getters that return
        // collections, and each one found is gathered by recursion.
        for (Iterator it = collection.iterator(); it.hasNext();) {
            Object model = it.next();

            Method methods[] = model.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method mth = methods[i];
                if ("java.lang.Object".equals(mth.getDeclaringClass().getName())) {
                    continue;
                }

                String methodName = mth.getName();
                if (Modifier.isPublic(mth.getModifiers()) && methodName.startsWith("get")) {
                    // Collections are keyed by the getter name without "get", with case kept. For
                    // example, getItems gives Items, so same-named getters on different classes
                    // share one entry.
                    String fieldName = methodName.substring("get".length());
                    try {
                        // 检查字段是否为集合
                        if (Collection.class.isAssignableFrom(mth.getReturnType())) {
                            ReportLog.logAtLevel("recurseColl: Method: " + methodName, 91);

                            // 递归
                            collectColl(collects, fieldName, (Collection) mth.invoke(model, null));
                        }
                    } catch (InvocationTargetException e) {
                        ReportLog.logException(e);
                    } catch (Exception e) {
                        ReportLog.logException(Messages.COLLECTION_RECURSE_ERROR, e);
                    }

                }
            }
        }
    }

    // 把对象的集合转换成数据包
    private static DataPacket collectionToXml(Collection col, int
            unicodeByteFlag) {

        // Builds one packet from a collection of objects. Every suitable getter is a column, and
        // each non-null object is a row.
        DataPacket packet=new DataPacket();
        try {

            // Local width table, keyed by getter field name.
            Hashtable colWidth = new Hashtable();


            // 元数据（MetaData）
            StringBuffer meta = new StringBuffer("");

            // <rows>节点
            StringBuffer rowsString = new StringBuffer("");

            ReportLog.logAtLevel("Start collectionToXml:" + col, 91);

            // 行号
            int row = 0;

            // row counts every element, including nulls, so that the last element can be
            // recognised for metadata.
            for (Iterator it = col.iterator(); it.hasNext();) {
                ReportLog.logAtLevel("Row " + row, 91);
                rowsString.append("<ROW");

                Object model = it.next();

                // 调用get方法
                Class cls = null;
                // A null element produces no ROW, but it still advances the row count.
                if (model != null) {
                    cls = model.getClass();
                }
                ReportLog.logAtLevel("Model: " + model, 91);
                if (cls != null) {
                    ReportLog.logAtLevel("Model class: " + model, 91);
                    Method methods[] = cls.getMethods();

                    ReportLog.logAtLevel("Model methods: " + methods.length, 91);

                    // The attribute number is the method's position in getMethods plus 1, so
                    // skipped methods leave gaps in the F numbers. The numbering depends on the
                    // order getMethods returns.
                    for (int col1 = 0; col1 < methods.length; col1++) {
                        Method mth = methods[col1];

                        ReportLog.logAtLevel("Method: " + mth, 91);
                        if ("java.lang.Object".equals(mth.getDeclaringClass().getName())) {
                            continue;
                        }

                        // 方法名称
                        String methodName = mth.getName();
                        // Only public getters without parameters are used as fields.
                        ReportLog.logAtLevel("Method Name: " + methodName, 91);

                        // 过滤所有的get方法
                        if (Modifier.isPublic(mth.getModifiers()) && methodName.startsWith("get") && mth.getParameterTypes().length <= 0) {

                            // 字段名称
                            String fieldName = methodName.substring("get".length());

                            // 字段类型,找到相应的SqlType
                            int tp1 = SqlTypes.getSqlType(mth.getReturnType());

                            // 字段Java类型描述
                            String javaType = mth.getReturnType().getName();
                            // Return types that SqlTypes maps to -1 are left out, both from rows
                            // and from metadata.
                            if (tp1 != -1) {
                                ReportLog.logAtLevel("Method ReturnType: " + javaType, 91);
                                try {
                                    // 执行get方法
                                    Object val = mth.invoke(model, null);
                                    ReportLog.logAtLevel("Method Value: " + val, 91);
                                    // Dates are written in yyyyMMdd'T'HH:mm:ss.S form.
                                    if (val != null && (val instanceof Date || val instanceof java.sql.Date)) {
                                        ReportLog.logAtLevel("Value is Date", 91);
                                        val = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format((Date) val);
                                    } else if ("java.lang.String".equals(javaType)) {
                                        ReportLog.logAtLevel("Value is String", 91);
                                        if (val == null) val = "";
                                        int width = 1;
                                        if (unicodeByteFlag == 2)
                                            width = ((String) val).length() * 2;
                                        else
                                            width = ((String) val).getBytes().length;

                                        // 直接修改字段宽度对照表
                                        updateMaxWidth(colWidth, fieldName, width);

                                        val = toUnicodeByteString((String) replaceSymbol((String) val), unicodeByteFlag);
                                    }
                                    ReportLog.logAtLevel("Value after proc: " + val, 91);
                                    // Null non-string values become "" and are then left out of
                                    // the row.
                                    if (val == null) val = "";

                                    // 只有值有内容才写入
                                    if (!"".equals(val))
                                        rowsString.append(" F" + (col1 + 1) + "=\"" + val + "\"");

                                    // 最后一行时生成meta
                                    if (row >= col.size() - 1) {
                                        // FIELD entries are written only while the last element is
                                        // processed, so they describe that element's getters with
                                        // the widths gathered over all rows. An empty collection,
                                        // or a null last element, gives no FIELD entries.
                                        meta.append("<FIELD " + "fieldname=\"" + fieldName + "\" attrname=\"F" + (col1 + 1) + "\"");
                                        String ftype = SQLToXMLTypeStr(tp1, unicodeByteFlag);

                                        // Same width rules as the ResultSet builders: 512 when
                                        // never measured, and bin.hex Text above 4096.
                                        int width = colWidth.containsKey(fieldName) ? ((Integer) colWidth.get(fieldName)).intValue() : 512;
                                        if (ftype.indexOf("string") != -1) {
                                            // 大于4096字节的字符字段转为文本类型
                                            if (width > 4096) {
                                                meta.append(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\"");
                                            } else {
                                                meta.append(ftype);
                                                // 字段宽度属性
                                                meta.append(" WIDTH=\"" + width + "\"");
                                            }
                                        } else {
                                            meta.append(ftype);
                                        }

                                        // 结束字段规定
                                        meta.append("/>");
                                    }

                                } catch (InvocationTargetException e) {
                                    ReportLog.logException(e);
                                } catch (Exception e) {
                                    ReportLog.logException(Messages.COLLECTION_METHOD_ERROR, e);
                                }
                            }
                        }
                    }
                    // Each non-null element adds its finished ROW, and the buffer is cleared for
                    // the next one.
                    rowsString.append("></ROW>");
                    packet.addRow(rowsString.toString());
                    rowsString.setLength(0);
                }
                row++;
            }

            // 元数据转换
            packet.setMetadata("<FIELDS>" + meta.toString() + "</FIELDS><PARAMS/>");


        }  // 错误捕捉
        catch (Exception e) {
            // Any failure outside the per-getter handling returns null for the whole collection.
            ReportLog.logException(Messages.COLLECTION_TO_XML_ERROR, e);
            return null;
        }
        return packet;
    }

    // 把DataRecord的数组转换成数据包
	public static DataPacket dataRecordToDataPacket(DataRecord2[] records,
                                                    int unicodeByteFlag) {

		// Builds a packet from records that may have different fields. Columns are the union of
		// all field names, numbered by first appearance.
		ReportLog.logAtLevel("Start dataRecordToDataPacket:"+records,91);

        DataPacket packet=new DataPacket();
        try {
            // 字段最大宽度（字节）

            Hashtable colWidth = new Hashtable();

            // Maps a field name to its type fragment from SQLToXMLTypeStr.
            Hashtable colTypes = new Hashtable();

            // Fields in order of first appearance over all records. For example, records {a,b} and
            // {b,c} give F1=a, F2=b and F3=c.
            Vector fieldNames = new Vector();

            // 元数据（MetaData）
            StringBuffer meta = new StringBuffer("");
            // <rows>节点
            StringBuffer rowsString = new StringBuffer("");

            // 行号
            int row = 0;

            // A null array fails here, and the catch returns null.
            ReportLog.logAtLevel("recs.length:"+records.length,91);

            for (int i = 0; i < records.length; i++) {
                ReportLog.logAtLevel("Proc row:"+i,91);

                rowsString.append("<ROW");

                DataRecord2 dr=records[i];
                for (int j = 0; j < dr.size(); j++) {
                    String fldName = dr.keyOfIndex(j);
                    ReportLog.logAtLevel("Key :"+fldName,91);
					// A name is added only once, so its F number stays the same for every later
					// record.
					if (! fieldNames.contains(fldName))
						fieldNames.add(fldName);

                    Object val = dr.getValue(j);
                    ReportLog.logAtLevel("Val :"+val,91);
                    ReportLog.logAtLevel("Val Type:"+dr.getFieldType(fldName),91);

                    // The branch depends on the recorded type name, not on the value, so a field
                    // set through setInt is treated as text.
                    if ("java.lang.String".equals(dr.getFieldType(fldName))) {

                        if (val == null) val = "";
                        // Text is escaped before it is measured and converted, so the width counts
                        // escaped references such as &#60;.
                        val = replaceSymbol((String) val);
                        int width = 1;

                        if (unicodeByteFlag == 2)
                            width = ((String) val).length() * 2;
                        else
                            width = ((String) val).getBytes().length;
                        // Keeps the largest width per field over all records.
                        updateMaxWidth(colWidth, fldName, width);

                        // Conversion runs after escaping, so the references it creates are not
                        // escaped again.
                        val = toUnicodeByteString((String) val, unicodeByteFlag);


                    } else if (val != null && (val instanceof Date || val instanceof java.sql.Date)) {
                        val = (val == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format((Date) val));

                    } else
                    {
                        // Binary types are Base64 encoded with one trailing line break removed.
                        // Other non-string, non-date values are written through toString.
                        int SQLType = SqlTypes.getSqlType(Class.forName(dr.getFieldType(fldName)));

                        if (SQLType == Types.BLOB || SQLType == Types.BINARY
                                || SQLType == Types.LONGVARBINARY
                                || SQLType == Types.VARBINARY) {

                            // The value must be a byte[], as setBytes and setBlob store it.
                            String base64Str = base64Encode((byte[]) val);
                            if (base64Str.endsWith("\r\n")) {
                                val = base64Str.substring(0, base64Str.length() - 2);
                            } else if (base64Str.endsWith("\n") || base64Str.endsWith("\r")) {
                                val = base64Str.substring(0, base64Str.length() - 1);
                            } else
                                val = base64Str;
                        }
                    }

                    // The recorded type is mapped again to build the type fragment for this field.
                    int SQLType = SqlTypes.getSqlType(Class.forName(dr.getFieldType(fldName)));

                    // 空字段类型处理
                    if (val == null) val = "";
                    // 值有内容或字段首次出现时记录字段类型
                    if( !"".equals(val) || !colTypes.containsKey(fldName) ) colTypes.put(fldName, SQLToXMLTypeStr(SQLType, unicodeByteFlag));

                    // 只有值有内容才写入
                    int k = fieldNames.indexOf(fldName);
                    // A non-empty value updates the field's type, so a field that is empty in
                    // early records takes the type of its first filled value. Empty values are
                    // left out of the row.
                    if (!"".equals(val) && k != -1 )
                        rowsString.append(" F" + (k + 1) + "=\"" + val + "\"");

                }

                rowsString.append("></ROW>");
                // Each record becomes one stored ROW, and the buffer is cleared.
                packet.addRow(rowsString.toString());
                rowsString.setLength(0);
            }

            // 生成元数据
            for (int i = 0; i < fieldNames.size(); i++) {
                // FIELD entries follow first-appearance order, so attrname Fk matches the F
                // numbers used in the rows.
                String fldName = (String) fieldNames.get(i);
                meta.append("<FIELD " + "fieldname=\"" + fldName + "\" attrname=\"F" + (i + 1) + "\"");
                String ftype = (String) colTypes.get(fldName);
                if (ftype == null) ftype = "fieldtype=\"string\"";

                // 512 means the field was never measured as text. Widths over 4096 make the field
                // bin.hex Text.
                int width = colWidth.containsKey(fldName) ? ((Integer) colWidth.get(fldName)).intValue() : 512;
                if (ftype.indexOf("string") != -1) {
                    // 大于4096字节的字符字段转为文本类型
                    if (width > 4096) {
                        meta.append(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\"");
                    } else {
                        meta.append(ftype);
                        // 字段宽度属性
                        meta.append(" WIDTH=\"" + width + "\"");
                    }
                } else {
                    meta.append(ftype);
                }

                // 结束字段规定
                meta.append("/>");
            }

            // 元数据转换
            packet.setMetadata("<FIELDS>" + meta.toString() + "</FIELDS><PARAMS/>");


        }  // 错误捕捉
        catch (Exception e) {
			// Any failure, including an unknown recorded class, returns null for the whole packet.
			ReportLog.logException(Messages.DATA_RECORD_ERROR, e);
            return null;
        }
		return packet;
	}

    // 把DataRecord的数组转换成xml数据包字符串
    public static String dataRecordToXml(DataRecord2[] records,
                                         int unicodeByteFlag) {

        // A null array gives the placeholder packet instead of throwing.
        if (records == null) {
            return emptyPacket;
        }

        // The same row and metadata rules as dataRecordToDataPacket apply, but the result is one
        // packet string, and every failure returns emptyPacket.
        try {

            // 字段最大宽度（字节）

            Hashtable colWidth = new Hashtable();

            Hashtable colTypes = new Hashtable();

            Vector fieldNames = new Vector();

            // 元数据（MetaData）
            StringBuffer meta = new StringBuffer("");
            // <rows>节点
            StringBuffer rowsString = new StringBuffer("");

            // 行号
            int row = 0;

            // Columns are numbered by first appearance of their name across records, as in
            // dataRecordToDataPacket.
            for (int i = 0; i < records.length; i++) {
                rowsString.append("<ROW");

                DataRecord2 dr = records[i];
                for (int j = 0; j < dr.size(); j++) {
                    String fldName = dr.keyOfIndex(j);
                    if (!fieldNames.contains(fldName))
                        fieldNames.add(fldName);

                    Object val = dr.getValue(j);

                    // The branch depends on the recorded type name, so text fields are escaped,
                    // measured and then converted in that order.
                    if ("java.lang.String".equals(dr.getFieldType(fldName))) {

                        if (val == null) val = "";
                        val = replaceSymbol((String) val);
                        int width = 1;

                        if (unicodeByteFlag == 2)
                            width = ((String) val).length() * 2;
                        else
                            width = ((String) val).getBytes().length;
                        updateMaxWidth(colWidth, fldName, width);

                        val = toUnicodeByteString((String) val, unicodeByteFlag);


                    } else if (val != null && (val instanceof Date || val instanceof java.sql.Date)) {
                        val = (val == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.S").format((Date) val));

                        // 二进制数据处理
                    } else {
                        int SQLType = SqlTypes.getSqlType(Class.forName(dr.getFieldType(fldName)));

                        if (SQLType == Types.BLOB || SQLType == Types.BINARY
                                || SQLType == Types.LONGVARBINARY
                                || SQLType == Types.VARBINARY) {

                            String base64Str = base64Encode((byte[]) val);
                            if (base64Str.endsWith("\r\n")) {
                                val = base64Str.substring(0, base64Str.length() - 2);
                            } else if (base64Str.endsWith("\n") || base64Str.endsWith("\r")) {
                                val = base64Str.substring(0, base64Str.length() - 1);
                            } else
                                val = base64Str;
                        }
                    }

                    // A type name that does not load as a class throws here, and the catch returns
                    // emptyPacket.
                    int SQLType = SqlTypes.getSqlType(Class.forName(dr.getFieldType(fldName)));

                    // 空字段类型处理
                    if (val == null) val = "";
                    // 值有内容或字段首次出现时记录字段类型
                    if( !"".equals(val) || !colTypes.containsKey(fldName) ) colTypes.put(fldName, SQLToXMLTypeStr(SQLType, unicodeByteFlag));

                    // 只有值有内容才写入
                    int k = fieldNames.indexOf(fldName);
                    // Values that are empty after processing are left out of the row.
                    if (!"".equals(val) && k != -1)
                        rowsString.append(" F" + (k + 1) + "=\"" + val + "\"");

                }

                rowsString.append("></ROW>");
            }

            // 生成元数据
            for (int i = 0; i < fieldNames.size(); i++) {
                // Metadata follows first-appearance order, and its rules match
                // dataRecordToDataPacket.
                String fldName = (String) fieldNames.get(i);
                meta.append("<FIELD " + "fieldname=\"" + fldName + "\" attrname=\"F" + (i + 1) + "\"");
                String ftype = (String) colTypes.get(fldName);
                if (ftype == null) ftype = "fieldtype=\"string\"";

                int width = colWidth.containsKey(fldName) ? ((Integer) colWidth.get(fldName)).intValue() : 512;
                if (ftype.indexOf("string") != -1) {
                    // 大于4096字节的字符字段转为文本类型
                    if (width > 4096) {
                        meta.append(" fieldtype=\"bin.hex\" SUBTYPE=\"Text\"");
                    } else {
                        meta.append(ftype);
                        // 字段宽度属性
                        meta.append(" WIDTH=\"" + width + "\"");
                    }
                } else {
                    meta.append(ftype);
                }

                // 结束字段规定
                meta.append("/>");
            }

            // 元数据转换
            StringBuffer packet = new StringBuffer("<?xml version=\"1.0\" standalone=\"yes\"?>  <DATAPACKET Version=\"2.0\">");
            // The METADATA and ROWDATA sections are written in the same layout as resultSetToXml.
            packet.append("<METADATA><FIELDS>");
            packet.append(meta.toString());
            packet.append("</FIELDS><PARAMS/></METADATA>");

            // 内容转换
            packet.append("<ROWDATA>");
            packet.append(rowsString.toString());
            packet.append("</ROWDATA>");
            packet.append("</DATAPACKET>");

            // Returns the full packet text. Failures go to the catch below.
            return packet.toString();

        }  // 错误捕捉
        catch (Exception e) {
            // Any failure is logged and gives the placeholder packet.
            ReportLog.logException(Messages.DATA_RECORD_ERROR, e);
            return emptyPacket;
        }
    }


    // 把对象的集合转换成数据包
    // 采用递归方式，把所有collection表示的信息转换成table信息
    public static void collectionToXmlEx(Collection col, int unicodeByteFlag,
                                         String key,
                                         HashMap collectionXml) {
        // Level -1 keeps collection names without class prefixes.
        collectionToXmlEx(col, unicodeByteFlag, key, collectionXml, -1);
    }

    // 把对象的集合转换成数据包
    // 采用递归方式，把所有collection表示的信息转换成table信息
    public static void collectionToXmlEx(Collection col, int unicodeByteFlag, String key,
                                         HashMap collectionXml, int level) {


        // 数组集合处理
        HashMap collects = new HashMap();
        // Objects already expanded during this call. An object found again is not expanded a
        // second time, which also stops endless recursion on cycles.
        Set converted = new HashSet();

        // 集合
        collectRecords(collects, key, col, level, converted);

        // 数据表输出
        for (Iterator i = collects.keySet().iterator(); i.hasNext();) {
            String collName = (String) i.next();
            Collection collection = (Collection) collects.get(collName);

            DataRecord2[] datas=null;
            // A null collection is passed on as a null array, and dataRecordToDataPacket then
            // returns null for that name.
            if ( collection != null ) datas=(DataRecord2[])collection.toArray( new DataRecord2[0] );
            // Each gathered table becomes its own packet, stored under its collection name.
            collectionXml.put(collName, dataRecordToDataPacket(datas, unicodeByteFlag));
        }

        // 释放内存
        converted.clear();
        converted = null;
    }

    // 收集对象中的集合引用
    // 递归方式，把所有collection表示的信息转换成DataRecord
    private static void collectRecords(HashMap collects, String key,
                                       Collection col, int level, Set converted) {
        // 集合为空时记录空值
        if (col == null) {
            // A null collection stores null under its key, so the output map still lists that
            // name.
            collects.put(key, col);
            return;
        }


        // 生成表
        DataRecord2[] records = new DataRecord2[col.size()];
        // Each element becomes one record. Filling a record can add other tables to collects,
        // through recursion, before this one is stored.
        int i = 0;
        for (Iterator it = col.iterator(); it.hasNext();) {
            Object model = it.next();

            records[i] = new DataRecord2();
            // Collections nested in the element are gathered as separate tables rather than as
            // columns of this record.
            fillRecord(collects, records[i], model, level, converted);
            i++;
        }

        // 合并
        Collection allColl = new ArrayList();
        // New records come first and records gathered earlier under the same key follow. For
        // example, a call with [n1, n2] and then one with [m1] leaves [m1, n1, n2].
        allColl.addAll(Arrays.asList(records));
        Collection preColl = (Collection) collects.get(key);
        if (preColl != null)
            allColl.addAll(preColl);

        // The merged list replaces the earlier entry.
        collects.put(key, allColl);
    }

    // 把对象中的值装入DataRecord
    // level为1时，集合的表名加上所属类名作为前缀
    private static void fillRecord(HashMap collects, DataRecord2 dr, Object model, int level, Set converted) {

        // A null element leaves its record empty, so it gives a row with no attributes.
        if (model == null) return;
        Class cls = model.getClass();
        // getMethods returns methods in no fixed order, so the field order and which value wins
        // for a duplicate name can vary.
        Method methods[] = cls.getMethods();

        for (int i = 0; i < methods.length; i++) {
            Method mth = methods[i];

            if ("java.lang.Object".equals(mth.getDeclaringClass().getName())) {
                continue;
            }

            String methodName = mth.getName();
            // Only public getters without parameters are read.
            if (Modifier.isPublic(mth.getModifiers()) && methodName.startsWith("get") && mth.getParameterTypes().length <= 0) {
                String fieldName = methodName.substring("get".length());
                String returnTypeName = mth.getReturnType().getName();
                try {
                    ReportLog.logAtLevel("recurseModelEx: Method: " + methodName + " Type: " + returnTypeName,
                            91);

                    // 执行方法
                    Object obj = mth.invoke(model, null);

                    // 检查字段是否为集合
                    // 结果是集合类型
                    if (Collection.class.isAssignableFrom(mth.getReturnType())) {

                        // 递归收集集合
                        String keyName = fieldName;
                        // At level 1 the table name is the simple class name, an underscore and
                        // the field name. For example, getItems on com.a.Order gives Order_Items,
                        // which keeps same-named collections of different classes apart.
                        if (level == 1) {
                            String clsName = cls.getName();
                            if (clsName.indexOf(".") != -1)
                                clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
                            keyName = clsName + "_" + fieldName;
                        }

                        // The collection's elements are gathered into their own table and do not
                        // become a field of this record.
                        collectRecords(collects, keyName, (Collection) obj, level, converted);
                    } else {

                        // 得到SQL转换类型，-1表示不是普通字段类型，需要递归
                        int tp = SqlTypes.getSqlType(mth.getReturnType());
                        // A -1 mapping means the type is not a plain column type. Its getters are
                        // then merged into the same record, which flattens nested objects into one
                        // row.
                        if (tp == -1) {

                            // 复合类型：把其属性并入当前记录，已处理过的对象不再重复处理
                            if (isComplexType(mth.getReturnType()) && !converted.contains(obj)) {
                                ReportLog.logAtLevel("recurseModelEx: complex type. Method: " + methodName + " Type: " + returnTypeName, 91);
                                // The object is marked before recursion, so an object reached
                                // again, even from another parent, is not expanded a second time
                                // in this call.
                                converted.add(obj);
                                // Fields of the nested object are written into the same record, so
                                // a field name they share with the outer object overwrites the
                                // earlier value.
                                fillRecord(collects, dr, obj, level, converted);
                            }

                            // 正常字段类型
                        } else {

                            // 日期类型
                            if (obj != null && "java.util.Date".equals(returnTypeName)) {
                                // A declared java.util.Date becomes java.sql.Date. A null value
                                // keeps the declared return type as its field type instead of
                                // defaulting to String, while a non-null value takes its runtime
                                // class.
                                obj = new java.sql.Date(((Date) obj).getTime());
                            }

                            // 添入字段
                            if( obj==null )
                                dr.setValue(fieldName, obj,returnTypeName);
                            else
                                dr.setValue(fieldName, obj);
                        }
                    }
                } catch (InvocationTargetException e) {
                    ReportLog.logException(e);
                } catch (Exception e) {
                    ReportLog.logException(Messages.MODEL_RECURSE_ERROR, e);
                }

            }
        }
    }

    private static boolean isComplexType(Class objClass) {
        // Returns true for every class, so fillRecord expands any value whose type SqlTypes maps
        // to -1.
        return true;
    }

    /**
     * 把一个二进制流的内容转换成base64的字符串
     */
    public static String base64Encode(InputStream ins) {

        // 源输入流为空返回空值
        if (ins == null) return null;

        // A null stream returns null. If encoding fails, the result is the empty string.
        String base64Str = "";

        //转换到base64
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        try {
            // The whole stream is encoded into memory, and the text is decoded with the platform
            // default charset. The input stream is not closed here.
            Base64.encodeStream(ins, outs);
            base64Str = outs.toString();
        } catch (Exception e) {
            ReportLog.logException(Messages.BASE64_ERROR, e);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its contents, and any error
                // from it is ignored.
                outs.close();
            } catch (Exception e) {
            }
        }

        // 返回转换后字符串
        return base64Str;
    }

    /**
     * 把字节流转换成base64的字符串
     */
    public static String base64Encode(byte[] result) {

        // Wraps the bytes in a stream so that both overloads share one encoding path.
        return base64Encode(new ByteArrayInputStream(result));
    }

    private static Date asDate(Object value) throws SQLException {
        // Accepts java.util.Date and its subclasses, such as java.sql.Date and Timestamp. Any
        // other object throws SQLException naming its class.
        if (value == null)
            return null;
        else if (value instanceof Date)
            return (Date) value;
        else
            throw new SQLException("Invalid column type: " + value.getClass());
    }


}
