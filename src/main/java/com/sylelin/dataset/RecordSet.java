/*
 * Declares a record of fields that callers reach either by a String name or by an int position,
 * with typed getters and setters, lookups that take a SQL type code, a Class or a class name, XML
 * output and cloning. It declares no state or call order itself, so any such rules belong to the
 * implementing class.
 */
package com.sylelin.dataset;

import java.sql.Blob;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

public interface RecordSet {

	// 获取bytes的数据
	public abstract byte[] getBytes(String fieldName);

	/**
	 * The int argument is a SQL type code, unlike the overloads below that take a Class or a
	 * class-name String.
	 */
	public abstract Object getValue(String fieldName, int sqlType);

	public abstract Object getValue(int index, Class cls);

	public abstract Object getValue(String fieldName, String columnClassName);

	public abstract Object getValue(int index, String columnClassName);

	public abstract Object getValue(String fieldName, Class cls);

	// 获取该recordset的列的数目
	public abstract int size();

	public abstract void clear();

	// 删除指定属性
	public abstract Object remove(String property);

	public abstract void setValue(String fieldName, Object fieldValue);

	public abstract void setValue(String fieldName, Object fieldValue,
			String fieldType);

	public abstract void setValue(String fieldName, Object fieldValue,
			Class fieldClass);

	// 获取和field名字相关联的filed的value值
	public abstract Object getObject(String fieldName);

	// 通过下标来获取value值
	public abstract Object getObject(int index);

	// 获取一个date类型的数据
	public abstract Date getDate(String fieldName);

	/**
	 * Maps an int position to a String key, and the next method maps a String back to an int, so
	 * callers can switch between index-based and name-based access.
	 */
	public abstract String keyOfIndex(int index);

	public abstract int indexOfKey(String key);

	public abstract String getFieldName(int i);

	public abstract String getFieldType(int i);

	public abstract String getFieldType(String fieldName);

	public abstract String getString(String fieldName);

	public abstract String getString(int i);

	public abstract void setString(String fieldName, String value);

	public void setObject(String fieldName, Object value);

	// 通过属性名获取一个int类型的数据
	public abstract int getInt(String fieldName);

	// 设置一个int类型的数据
	public abstract void setInt(String fieldName, int value);

	// 获取一个float类型的数据
	public abstract float getFloat(String fieldName);

	// 设置一个float类型的数据
	public abstract void setFloat(String fieldName, float value);

	// 获取一个double类型的数据
	public abstract double getDouble(String fieldName);

	// 设置一个double类型的数据
	public abstract void setDouble(String fieldName, double value);

	// 获取指定格式的日期字符串
	public abstract String getDateString(String fieldName, String format);

	/**
	 * Declares ParseException, which callers must catch or pass on when the date text is turned
	 * into a value.
	 */
	public abstract void setDate(String fieldName, String dateString,
			String formatString) throws ParseException;

	// 设置一个Date类型的数据
	public abstract void setDate(String fieldName, Date value);

	// 获取一个dataRecord类型的参数
	public abstract DataRecord2[] getDataRecords(String fieldName);

	// 设置一个dataRecord类型的参数
	public abstract void setDataRecords(String fieldName,
			DataRecord2[] values);

	public abstract Object[] getArray(String fieldName);

	public abstract void setArray(String fieldName, Object[] values);

	/**
	 * Declares SQLException, since reading from a java.sql.Blob can fail.
	 */
	public abstract void setBlob(String fieldName, Blob blob)
			throws SQLException;

	public abstract void setBytes(String fieldName, byte[] bytes);

	/**
	 * Takes a position rather than a field name, unlike most getters here.
	 */
	public abstract boolean isNullAt(int i);

	// 转化为xml格式
	public abstract String toXml(int unicodeByteFlag);

	/**
	 * Differs from the one-argument form only by the extra recordsetName String.
	 */
	public abstract String toXml(String recordsetName, int unicodeByteFlag);

	public abstract Object getValue(int index);

	public abstract Object getValue(String fieldName);

	public String escapeSql(String value);

	/**
	 * Returns Object, so callers must cast the copy.
	 */
	public abstract Object clone();
}
