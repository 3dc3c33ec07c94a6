/*
 * Static helpers for streams and strings: reading a whole stream or file into a byte array,
 * running the standard Base64 codec over streams or strings, capturing a stack trace as text, and
 * replacing every occurrence of a substring. The methods share no state and can be called in any
 * order.
 */
package com.sylelin.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class IoUtils {

	private static final int BUFFER_SIZE = 2048;
	
	/**
	 * Reads to end of stream and closes the given stream through bis, even when a read fails.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_SIZE / 2);
		BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE / 2);
		byte[] buf = new byte[BUFFER_SIZE];
		int readLen;
		try {
			while ((readLen = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
				bos.write(buf, 0, readLen);
			}
		} finally {
			bis.close();
		}
		// Closing the buffered stream flushes its last buffered bytes into baos; without it the
		// returned array could miss up to 1024 trailing bytes.
		bos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Never throws: for a missing or unreadable file the stack trace is printed and whatever was
	 * read so far, possibly an empty array, is returned.
	 */
	public static byte[] readFile(File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStream is = new BufferedInputStream(fis);
			int i = 0;
			byte[] buf = new byte[1024 * 16];
			try {
				while ((i = is.read(buf)) != -1) {
					if (i > 0) {
						baos.write(buf, 0, i);
					}
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	/**
	 * Uses the standard alphabet in Base64, not CustomBase64, and leaves both streams open.
	 */
	public static void transcodeStream(InputStream is, OutputStream os, boolean encode) throws IOException {
		if (encode) {
			Base64.encodeStream(is, os);
		}
		else {
			Base64.decodeStream(is, os);
		}
	}
	
	/**
	 * Text is converted with the platform default charset in both directions, so decoded bytes
	 * that are not valid in that charset may not survive the final String conversion.
	 */
	public static String transcodeString(String in, boolean encode) throws IOException {
		InputStream is = new ByteArrayInputStream(in.getBytes());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		transcodeStream(is, os, encode);
		return new String(os.toByteArray());
	}
	
	/**
	 * Returns an empty string if writing the trace throws.
	 */
	public static String stackTraceToString(Throwable t) {
		String ret = "";
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(os);
			t.printStackTrace(ps);
			os.close();
			ret = new String(os.toByteArray());
		}
		catch (Throwable ignore) {
		}
		return ret;
	}

	public static String stringReplace(String input, String find, String replace) {
		StringBuffer stringBuffer = new StringBuffer(input);
		// An empty search string counts as no match, and the input is returned unchanged.
		if (find.length() == 0) {
			return stringBuffer.toString();
		}
		// continue searching after each inserted replacement so it is never matched again
		int index = stringBuffer.indexOf(find);
		// Example: input "aaa", find "a" and replace "aa" match at 0, 2 and 4 in the growing
		// buffer and give "aaaaaa".
		while (index != -1) {
			stringBuffer.replace(index, index + find.length(), replace);
			index = stringBuffer.indexOf(find, index + replace.length());
		}
		return stringBuffer.toString();
	}
	
}
