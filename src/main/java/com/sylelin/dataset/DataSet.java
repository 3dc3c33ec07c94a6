/*
 * Keeps an ordered in-memory list of DataRecord2 rows and converts rows to XML through DataRecord2
 * and DataPacket. Rows come in one at a time, from a collection or array, or from a JDBC
 * ResultSet, which replaces the current contents. toRowArray hands the rows back as a typed array.
 * Both static toXml overloads first pass the caller's type code through unicodeMode, then build a
 * DataPacket and return its XML. They return null when no packet is built or an IOException
 * occurs.
 */
package com.sylelin.dataset;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/** 数据集合
 * <p>在内存中缓存一组数据记录，并可将其转换为XML数据。</p>
 */
public class DataSet implements Serializable, Cloneable {

	/**
	 * Any object can enter through addRows(Collection), but toRowArray copies into a
	 * DataRecord2[], so a non-DataRecord2 element makes it throw ArrayStoreException.
	 */
	private Vector rows = new Vector();
	
	//默认构造器
	public DataSet() {
		super();
	}
	
	//浅拷贝
	public Object clone() {
		try {
			// Object.clone copies field references, so the copy shares this rows Vector and rows
			// added to either one show in both.
			return super.clone();
		} catch(CloneNotSupportedException e) {
			ReportLog.logError("Can not clone MRDataSet.");
			return null;
		}
	}
	
	/** 向对象中添加一条数据记录
	* @param row  数据记录
	*/
	public void addRow(DataRecord2 row) {
		rows.add(row);
	}
	
	/** 向对象中添加一条或多条数据记录(集合中必须是<code>DataRecord2</code>类型)*/
	public void addRows(Collection rs) {
		rows.addAll(rs);
	}
	
	/** 向对象中添加一条或多条数据记录*/
	public void addRows(DataRecord2[] rs) {
		rows.addAll(Arrays.asList(rs));
	}
	
	/** 获取数据记录个数*/
	public int getRecordCount() {
		return rows.size();
	}
	
	/**
	* @exclude
	*/	
	protected void resolveResultSet(ResultSet rs) {
		rows.clear();
		// Existing rows are dropped first, so the set holds only the records resolved from this
		// ResultSet.
		rows.addAll(Arrays.asList(DataRecord2.resolveResultSet(rs)));
	}
	
	/**
	* @exclude
	*/
	protected DataRecord2[] toRowArray() {
		return (DataRecord2[])rows.toArray(new DataRecord2[0]);
	}

	//清空数据
	public void clear() {
		rows.clear();
	}

	/**
	 * Maps the caller's code to the value DataRecord2 expects: 0 gives -1, 1 gives 2, 2 gives 0,
	 * and any other value keeps the initial -1.
	 */
	static private int unicodeMode(int unicodeType) {
		int myUnicodeType = -1;
		switch(unicodeType) {
		case 0:
			myUnicodeType = -1;
			break;
		case 1:
			myUnicodeType = 2;
			break;
		case 2:
			myUnicodeType = 0;
			break;
		}
		return myUnicodeType;
	}
	
	/**
	* @exclude
	*/	
	public static String toXml(ResultSet rs,String fromCharSet,String toCharSet,int unicodeType) {
		try {
			DataPacket pack = DataRecord2.resultSetToDataPacket(rs,fromCharSet,toCharSet,unicodeMode(unicodeType),false);
			if(pack!=null)
				return pack.getXMLData(-1);
			else
				return null;
		} catch(IOException e) {
			// The IOException goes only to standard output, so callers get the same null as when
			// no packet is built.
			System.out.println(e);
			return null;
		}
	}
	
	/**
	* @exclude
	*/	
	public static String toXml(DataSet rdoset,int unicodeType) {
		try {
			// rdoset must not be null, since its rows are read directly.
			DataPacket pack = DataRecord2.dataRecordToDataPacket(rdoset.toRowArray(),unicodeMode(unicodeType));
			if(pack!=null)
				return pack.getXMLData(-1);
			else
				return null;
		} catch(IOException e) {
			System.out.println(e);
			return null;
		}
	}	
	
}
