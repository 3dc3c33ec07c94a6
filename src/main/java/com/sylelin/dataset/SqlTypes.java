package com.sylelin.dataset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Maps Java classes to java.sql.Types codes.
 */
public class SqlTypes {

	/**
	 * Patterns tried in order when a date is read from text, the most specific first.
	 */
	public static final String[] DATE_PATTERNS = {
		"yyyyMMdd'T'HH:mm:ss.S",
		"yyyy-MM-dd HH:mm:ss.S",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy/MM/dd",
		"HH:mm:ss"
	};

	/**
	 * The java.sql.Types code of a class, or -1 for a class that is not a plain field type.
	 */
	public static int getSqlType(Class cls) {
		if (cls == String.class) return Types.VARCHAR;
		if (cls == Character.class || cls == char.class) return Types.CHAR;
		if (cls == Integer.class || cls == int.class) return Types.INTEGER;
		if (cls == Short.class || cls == short.class) return Types.SMALLINT;
		if (cls == Byte.class || cls == byte.class) return Types.TINYINT;
		if (cls == Long.class || cls == long.class || cls == BigInteger.class) return Types.BIGINT;
		if (cls == Float.class || cls == float.class) return Types.FLOAT;
		if (cls == Double.class || cls == double.class) return Types.DOUBLE;
		if (cls == BigDecimal.class) return Types.DECIMAL;
		if (cls == Boolean.class || cls == boolean.class) return Types.BIT;
		if (cls == Time.class) return Types.TIME;
		if (cls == Timestamp.class) return Types.TIMESTAMP;
		if (cls == java.sql.Date.class || cls == Date.class) return Types.DATE;
		if (cls == byte[].class) return Types.BINARY;
		if (Blob.class.isAssignableFrom(cls)) return Types.BLOB;
		if (Clob.class.isAssignableFrom(cls)) return Types.CLOB;
		return -1;
	}
}
