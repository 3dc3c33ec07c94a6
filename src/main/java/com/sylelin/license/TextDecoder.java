package com.sylelin.license;

import com.sylelin.codec.CustomBase64;

public class TextDecoder{
	/**
	 * The platform default charset is used both to encode the input and to build the result.
	 */
	public static String decodeString(String value){
		return new String(CustomBase64.decode(value.getBytes()));
	}
}
