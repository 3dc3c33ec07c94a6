package com.sylelin.dataset;

import java.io.Serializable;

/**
 * Name and Java type name of one field of a DataRecord.
 */
public class FieldInfo implements Serializable {

	private String fieldName;
	private String fieldType;

	public FieldInfo(String fieldName, String fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}
}
