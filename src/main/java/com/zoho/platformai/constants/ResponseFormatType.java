/*
 * Lists response format types. Each one exposes its lower-case wire string through the public
 * final label field.
 */
package com.zoho.platformai.constants;

/**
 * Enum for response format types.
 */
public enum ResponseFormatType {
	TEXT("text"), JSON_OBJECT("json_object"), JSON_SCHEMA("json_schema");
	
	public final String label;
	
	private ResponseFormatType(String label){
		this.label = label;
	}
}
