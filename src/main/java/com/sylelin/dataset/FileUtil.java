package com.sylelin.dataset;

/**
 * File name helpers for exported files.
 */
public class FileUtil {

	private static int lastSeparator(String fileName) {
		return Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
	}

	/**
	 * @param ext the new extension with its dot, e.g. ".pdf"
	 */
	public static String ChangeFileExt(String fileName, String ext) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= lastSeparator(fileName)) {
			return fileName + ext;
		}
		return fileName.substring(0, dot) + ext;
	}

	/**
	 * The folder of the file, ending with its separator.
	 */
	public static String ExtractFilePath(String fileName) {
		return fileName.substring(0, lastSeparator(fileName) + 1);
	}

	public static String ExtractFileName(String fileName) {
		return fileName.substring(lastSeparator(fileName) + 1);
	}
}
