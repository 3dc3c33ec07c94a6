package com.sylelin.dataset;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Engine settings read from MREngine.prop. Each key is named after its getter, e.g. LogFile,
 * LogLevel, Host, Port.
 */
public class ServerConfig {

	public static boolean propertiesLoaded = false;

	private static String logFile = "";            // 空为控制台
	private static int logLevel = 0;
	private static String host = "localhost";      // 导出服务器
	private static int port = 5309;
	private static String licensedHost = "";
	private static String cabPath = "";
	private static String defaultVersion = "";
	private static boolean defaultShowPrintSetup = false;
	private static boolean cleanUpEnabled = true;
	private static int cleanUpMinutes = 30;
	private static int cleanUpFileCount = 100;
	private static boolean embedData = true;

	/**
	 * Loads the settings from the stream; a null stream leaves them as they are.
	 */
	public static void init(InputStream is) {
		if (is == null) return;
		Properties prop = new Properties();
		try {
			prop.load(is);
			is.close();
		} catch (IOException e) {
			ReportLog.logException(e);
			return;
		}
		logFile = prop.getProperty("LogFile", logFile).trim();
		logLevel = Integer.parseInt(prop.getProperty("LogLevel", String.valueOf(logLevel)).trim());
		host = prop.getProperty("Host", host).trim();
		port = Integer.parseInt(prop.getProperty("Port", String.valueOf(port)).trim());
		licensedHost = prop.getProperty("LicensedHost", licensedHost).trim();
		cabPath = prop.getProperty("CabPath", cabPath).trim();
		defaultVersion = prop.getProperty("DefaultVersion", defaultVersion).trim();
		defaultShowPrintSetup = Boolean.valueOf(prop.getProperty("DefaultShowPrintSetup", String.valueOf(defaultShowPrintSetup)).trim()).booleanValue();
		cleanUpEnabled = Boolean.valueOf(prop.getProperty("CleanUpEnabled", String.valueOf(cleanUpEnabled)).trim()).booleanValue();
		cleanUpMinutes = Integer.parseInt(prop.getProperty("CleanUpMinutes", String.valueOf(cleanUpMinutes)).trim());
		cleanUpFileCount = Integer.parseInt(prop.getProperty("CleanUpFileCount", String.valueOf(cleanUpFileCount)).trim());
		propertiesLoaded = true;
	}

	public static String getLogFile() {
		return logFile;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static String getHost() {
		return host;
	}

	public static int getPort() {
		return port;
	}

	public static String getLicensedHost() {
		return licensedHost;
	}

	public static String getCabPath() {
		return cabPath;
	}

	public static String getDefaultVersion() {
		return defaultVersion;
	}

	public static boolean isDefaultShowPrintSetup() {
		return defaultShowPrintSetup;
	}

	public static boolean isCleanUpEnabled() {
		return cleanUpEnabled;
	}

	public static int getCleanUpMinutes() {
		return cleanUpMinutes;
	}

	public static int getCleanUpFileCount() {
		return cleanUpFileCount;
	}

	public static void setEmbedData(boolean value) {
		embedData = value;
	}
}
