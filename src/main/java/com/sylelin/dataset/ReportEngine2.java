package com.sylelin.dataset;

import com.sylelin.license.LicenseChecker;
import com.sylelin.codec.Base64;
import com.sylelin.codec.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * mr engine class
 *
 */
public class ReportEngine2 implements ReportEngine {
	/**
	 * Set when the web application has no real path, so settings are read as resources
	 */
	protected boolean bound = false;

	/**
	 * Time stamp taken at construction, later replaced by the path of the bound report
	 */
	protected String timestamp; 

	/**
	 * Address of the client, used for license checking
	 */
	protected String lastTimestamp; 

	public static final String UID_KEY = "UID";

	/* constants */
	public static final String MRF_EXTENSION = ".mrf";
	public static final String DATASET_PREFIX = "DATASETS_";
	public static final String DATASET_EX_PREFIX = "DATASETS_EX_";
	public static final String RELATION_PREFIX = "RELATIONS_";
	public static final String REPORT_PREFIX = "REPORT_";
	public static final String REPORTS_PREFIX = "REPORTS_";
	public static final String PAIR_SEPARATOR = "&&";

	/**
	 * Name of the engine properties resource.
	 */
	public static final String PROPERTIES_FILE = "MREngine.prop";

	/**
	 * Directory under the real root path that receives exported files.
	 */
	private static final String EXPORT_FILES_DIR = "ExportFiles";

	private static String sharedText = "";
	/**
	 * Shared by all instances and updated only under lock in the constructor.
	 */
	private static boolean licenseChecked = false;
	private static int licenseCode = 0;
	private static final int BUFFER_SIZE = 2048;

	/* internal variables */
	/**
	 * A map holding all datasets.
	 */
	private HashMap dataSetMap = new HashMap();  

	/**
	 * A map holding all relations of master/lookup dataset.
	 */
	private HashMap relations = new HashMap(); 

	/** Charset mode used when converting data.
	 */
	private int unicodeMode = -1;

	/** Indicate to reset the ResultSet after read if set to <code>true</code>. This feature can be disabled to speedup sharply when dealing with large records-set.
	 * By default this feature is enabled, meaning the  ResultSet will be reset.
	 * If the ResultSet dose not support reset position, this value should be set to <code>false</code>.
	 */
	private boolean resetRS = true;

	/**
	 * Virtual root path of reports and resources.
	 */
	protected String rootPath = "/";

	/**
	 * Root path in real file system. e.g. C:/Program Files/Apache Group/Apache2/htdocs/mr/
	 */
	protected String realRootPath = "/";

	/**
	 * Save post-back report path
	 */
	protected String reportPath = "";

	/**
	 * Save report file name
	 */
	protected String reportFileName = "";

	/**
	 * Assign a session ID for putting exported files.
	 */
	protected String sessionId = "";

	/**
	 * Set to false when the license check fails.
	 */
	private boolean engineLicensed = true;

	// >>> Html viewer properties begin after this line >>>
	protected String viewerId = "MRViewer";
	protected boolean showNow = true;

	protected String defaultWidth = "100%";
	protected String defaultHeight = "100%";

	protected boolean simple = false;

	protected String version = "";//CAB version. If not specified, engine will use default version which the engine was published with.
	protected String reportCenter = "ReportCenter.jsp"; //Full path of the report center. e.g. /mr/ReportCenter.jsp

	protected int viewerType = 0;

	/** Specifies whether to show the print setup button
	 */
	private String showPrintSetup = "false";

	/** Invisible buttons.
	 */
	private String invisibleButtons = "";

	/** Specifies whether to show the progress dialog while exporting or printing 
	 */
	private boolean showProgressDialog = false;

	/** Specify whether the viewer can change program language automatically according to client computer's regional settings 
	 */
	private boolean multiLanguage = false;

	/** Path of CAB, ocx file will be downloaded from this path.
	 * round slash at the end is required.
	 */
	private String cabPath = "";

	/** Specify the URL to which values will be posted and from which the new report will be loaded.
	 */
	private String postBackURL = "";

	/** Specify the target(frame name) to which new report will be loaded when a POST-BACK request comes from viewer.
	 */
	private String postBackTarget = "";

	/** Specify the number of seconds to wait for post-back request return.
	 */
	private int postBackTimeout = -1; // -1 means not set.

	/** Specify if users can wrap and format wrapped parameter value diy.
	 */
	private boolean wrapParams = true;

	/** Specify if users can edit data, highlight and enter data into empty region, and so on.
	 */
	private boolean canEdit = true;

	/** Specify the name of an event handler defined using the <SCRIPT> TAG. The construction of script TAG should be:<SCRIPT LANGUAGE="JavaScript" EVENT="[event name]" FOR="[object id]"></SCRIPT>.
	 */
	private String afterExport = "";
	private String afterPageChange = "";
	private String afterPostBack = "";
	private String afterPrint = "";
	private String afterZoomChange = "";

	private String beforeExport = "";
	private String beforePageChange = "";
	private String beforePostBack = "";
	private String beforePrint = "";
	private String beforeZoomChange = "";

	private String onMouseEnterObject = "";
	private String onMouseLeaveObject = "";
	private String onObjectClick = "";
	private String onMouseMove = "";

	private String onObjectCanEdit = "";
	private String onObjectEdited = "";

	/** Specifies whether to leave out the codebase attribute of the viewer object.
	 */
	private boolean hideCodeBase = false;
	// <<< Html viewer properties end before this line <<<

	private PostBackParser postBackParser = new PostBackParser();

	/** Flag for loaded bound data.
	 */
	protected boolean boundLoaded = false;

	/** A byte[] to store content of a report before embedding into HTML page.
	 */
	protected byte[] boundData = null;

	/** Key: link report file name. Value: link name.
	 */
	private Hashtable linkReports = new Hashtable();

	/**
	 * Sentinel meaning no main report was added. bindBytes then writes no main report entry.
	 */
	private final String NOT_SPECIFIED = "NOT_SPECIFIED";
	private String mainReportFile = NOT_SPECIFIED;

	/** Save current real directory of report at server site.
	 */
	private String reportDirectory;

	/**
	 * Cleared at the end of every bindBytes call.
	 */
	private Hashtable bindParams = new Hashtable();

	/**
	 * Static, so it serializes license setup across all engines, not only this one.
	 */
	private static Object lock = new Object();

	// Counter used to name report entries
	private int reportCounter = 0;

	public ReportEngine2() throws Exception {
		this(false);
	}

	/**
	 * Loads the properties and checks the license.
	 */
	public ReportEngine2(boolean isServerSide) throws Exception {
		try {
			// Clears the shared error buffer, so errors left by an earlier engine do not block
			// this one. bindBytes returns null while the buffer holds any message.
			ReportLog.errorBuffer.setLength(0);
			//try to load properties from the output jar file
			if (!ServerConfig.propertiesLoaded) {
				try {
					ReportLog.info(Messages.MSG_LOADING_PROPERTIES);
					// The resource is looked up first by bare name, then with a leading slash. Any
					// failure is swallowed, and construction goes on without the file.
					InputStream is = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
					if (is == null) {
						is = getClass().getClassLoader().getResourceAsStream("/" + PROPERTIES_FILE);
					}
					//load the properties
					loadPropStream(is);
					ReportLog.info(Messages.MSG_PROPERTIES_LOADED);
				} catch (Exception e) {//suppress the exception
				}
			}

			logVersionInfo();
			ReportLog.info(Messages.MSG_ENGINE_INIT);
			timestamp = String.valueOf(System.currentTimeMillis());
			lastTimestamp = timestamp;
			// The random id names this engine's folder under ExportFiles for snapshot viewers.
			sessionId = "S" + String.valueOf(Math.abs(new SecureRandom().nextLong()));

			LicenseChecker lc = LicenseChecker.createForMode();
			// The static license state is shared by every engine loaded by this class loader. The
			// lock keeps two constructors from computing it at once.
			synchronized (lock) {
				if (!lc.isValid()) {
					engineLicensed = false;
					// An early return leaves the engine constructed but unlicensed, and info()
					// then reports it.
					return;
				}
				int layer = isServerSide ? 7 : 6;
				// Evaluated only until it first succeeds. Once true, later engines skip the check.
				if (!licenseChecked) {
					licenseChecked = lc.offsetByTwo(layer) == 16;
				}
				if (!licenseChecked) {
					engineLicensed = false;
					return;
				}
				// Computed once and reused by later engines. A result of 0 is computed again by
				// the next engine.
				if (licenseCode == 0) {
					licenseCode = lc.offsetByTen(2);
				}
			}
		} catch (Exception e) {
			// Any failure marks the engine unlicensed instead of propagating, even though the
			// constructor declares Exception.
			ReportLog.setLastError(Messages.MSG_CONSTRUCT_FAILED, e);//Construct MREngine failed.
			engineLicensed = false;
		}
	}
	
	// Logs the location of the engine class and the version info
	private void logVersionInfo() {
		try {
			// Failures here only print a stack trace, and construction continues.
			ReportLog.info("Jar info: "+getClass().getClassLoader().getResource("com/sylelin/webreport/MREngine.class"));
			
			String versionInfo = "0,0,0,0";
			InputStream verInfoStream  = getClass().getResourceAsStream("/Version.inf");
			if (verInfoStream != null) {
				// Makes a single read of up to 30 bytes. The string is built from the whole array.
				byte[] verInfoBytes = new byte[30];
				verInfoStream.read(verInfoBytes);
				verInfoStream.close();
				versionInfo = new String(verInfoBytes);
			}
			
			ReportLog.info("Version info: " + versionInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the license check passed, otherwise an error text.
	 */
	public String info() {
		// Null means the license check passed.
		if (!engineLicensed) {
			byte[] rt = new byte[]{'C', 'h', 'e', 'c', 'k', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', ' ', 'f', 'a', 'i', 'l', 'e', 'd', '.'};
			return new String(rt);
		}
		return null;
	}

	/**
	 * Specifies the charset mode used for data.
	 * @param type 0, 1 or 2; other values are ignored.
	 */
	public void setUnicodeOption(int type) {
		// Maps 0 to -1, 1 to 2 and 2 to 0. Any other value keeps the current mode.
		switch (type) {
		case 0:
			unicodeMode = -1;
			break;
		case 1:
			unicodeMode = 2;
			break;
		case 2:
			unicodeMode = 0;
			break;
		default:
			//ignore
		}
	}

	/**
	 * Specifies whether to enable the reset-resultset feature.
	 * @param value. Set it to <code>false</code> to disable this feature to improve performance 
	 * when dealing with very large result-set.
	 */
	public void setResetRS(boolean value) {
		resetRS = value;
	}

	/**
	 * Specifies the root path for all reports and other files.
	 * The path is made to start and end with a slash.
	 * 
	 * default value: /
	 */
	public void setRootPath(String path) {
		// e.g. "mr" becomes "/mr/" and "" becomes "/". A null path throws.
		rootPath = path;
		if (!rootPath.endsWith("/")) {
			rootPath = rootPath + "/";
		}
		if (!rootPath.startsWith("/")) {
			rootPath = "/" + rootPath;
		}
		ReportLog.info(Messages.MSG_ROOT_PATH_SET + rootPath);
	}

	/**
	 * Path of post-back report. Trailing slashes are removed and a leading slash is added.
	 */
	public void setReportPath(String value) {
		// e.g. "app//" becomes "/app". "/" is cut to "" and comes back as "/", which the viewer
		// code treats as no prefix.
		reportPath = value;
		while (reportPath.endsWith("/")) {
			reportPath = ((reportPath.length() > 0) ? reportPath.substring(0, reportPath.length() - 1) : reportPath);
		}
		if (!reportPath.startsWith("/")) {
			reportPath = "/" + reportPath;
		}
		ReportLog.info(Messages.MSG_REPORT_PATH_SET + reportPath);
	}

	/**
	 * Root path in the real file system. A separator is appended when missing.
	 */
	public void setRealRootPath(String value) {
		realRootPath = value;
		// Either separator counts, so "C:/web/" is kept as it is and "C:\web" gets File.separator
		// appended.
		if (!realRootPath.endsWith(File.separator) && !realRootPath.endsWith("/")) {
			realRootPath = realRootPath + File.separator;
		}
		ReportLog.info(Messages.MSG_REAL_ROOT_PATH_SET + realRootPath);
	}

	/**
	 * Loads config settings from the stream unless they are already loaded.
	 * @param inputStream a stream contains all properties
	 */
	void loadPropStream(InputStream inputStream) {
		//Will never reload properties once they are loaded
		if (!ServerConfig.propertiesLoaded) {
			initProp(inputStream);
		}
	}

	/**
	 * Load engine properties from stream, always reloading them.
	 * @param inputStream InputStream
	 */
	public void initProp(InputStream inputStream) {
		// Resetting the flag first makes this reload even when properties are already loaded,
		// which loadPropStream does not do.
		ServerConfig.propertiesLoaded = false;
		ReportLog.info("Reload config options from stream: " + inputStream);
		ServerConfig.init(inputStream);
	}

	/**
	 * Load engine properties from file, always reloading them.
	 * @param propFile Path of properties file
	 */
	public void initProp(String propFile) {
		try {
			ReportLog.info(Messages.MSG_INIT_PROP_FILE + propFile);
			initProp(new FileInputStream(propFile));
		} catch (FileNotFoundException e) {
			ReportLog.info(Messages.MSG_INIT_PROP_NOT_FOUND + e);
		}
	}

	/**
	 * add dataset to engine
	 * @param tableName Name of the table
	 * @param rsRecords result set for a sql statement
	 */
	public int addDataSet(String tableName, ResultSet rsRecords) {
		return addDataSet(tableName, rsRecords, null, null);
	}

	/**
	 * add dataset to engine, extend method,it allow to convert the text from one charset to another
	 * @param tableName Name of table
	 * @param rsRecords ResultSet recording data items
	 * @param fromCharSet charset the text is read in
	 * @param toCharSet charset the text is converted to
	 */
	public int addDataSet(String tableName, ResultSet rsRecords, String fromCharSet, String toCharSet) {
		ReportLog.info(Messages.MSG_ADD_DATASET + tableName + " " + fromCharSet
				+ " " + toCharSet);
		try {
			DataPacket dp = DataRecord2.resultSetToDataPacket(rsRecords, fromCharSet, toCharSet, unicodeMode, resetRS);
			// A name already in use has the new rows appended, and the combined count is returned.
			// If the name holds an XML string, the cast throws and the call returns 0 with nothing
			// added.
			if (dataSetMap.containsKey(tableName)) {
				DataPacket old = (DataPacket) dataSetMap.get(tableName);
				old.appendPacket(dp);
				dataSetMap.put(tableName, old);
				return old.getRecordCount();
			}
			dataSetMap.put(tableName, dp);
			return dp.getRecordCount();
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_ADD_DATASET_FAILED, e);
			return 0;
		}
	}

	/**
	 * add single dataset object, this is a shortcut function
	 * @param tableName Name of table
	 * @param rsRecord DataRecord of rsRecords
	 * @return count of records
	 */
	public int addDataSet(String tableName, DataRecord2 rsRecord) {
		DataRecord2 tempRecord[] = new DataRecord2[1];
		tempRecord[0] = rsRecord;
		return addDataSet(tableName, tempRecord);
	}

	/**
	 * add java dataset to engine
	 * @param dataSet dataset dataset to save all data
	 */
	public int addDataSet(String tableName, DataRecord2[] dataSet) {
		ReportLog.info(Messages.MSG_ADD_DATASET + tableName);
		try {
			DataPacket dp = DataRecord2.dataRecordToDataPacket(dataSet, unicodeMode);
			// Follows the same append rule as the ResultSet overload.
			if (dataSetMap.containsKey(tableName)) {
				DataPacket old = (DataPacket) dataSetMap.get(tableName);
				old.appendPacket(dp);
				dataSetMap.put(tableName, old);
				return old.getRecordCount();
			}
			dataSetMap.put(tableName, dp);
			return dp.getRecordCount();
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_ADD_DATASET_FAILED, e);
			return 0;
		}
	}

	/**
	 * add java dataset to engine
	 * @param tableName Name of table
	 * @param dataSet  dataset to save all data
	 */
	public int addDataSet(String tableName, Collection dataSet) {
		ReportLog.info(Messages.MSG_ADD_DATASET + tableName);
		DataRecord2.collectionToXml(dataSet, unicodeMode, tableName, dataSetMap);
		// The count is the input size, whatever collectionToXml stored. Null gives 0.
		return dataSet == null ? 0 : dataSet.size();
	}

	/**
	 * add xml dataset to engine
	 * @param tableName Name of table
	 * @param xmlSet xml string holding all records
	 * @return 0
	 */
	public int addDataSet(String tableName, String xmlSet) {
		ReportLog.info(Messages.MSG_ADD_DATASET + tableName);
		// Replaces whatever the name held, including a DataPacket with appended rows.
		dataSetMap.put(tableName, xmlSet);
		return 0;//Can not acquire records count from XML.
	}

	/**
	 * add model object, this is a shortcut function.
	 * @param tableName
	 * @param model
	 */
	public int addModel(String tableName, Object model) {
		Collection modelCollection = new ArrayList();
		modelCollection.add(model);
		return addDataSet(tableName, modelCollection);
	}

	public int addDataSetEx(String tableName, Collection dataSet) {
		return addDataSetEx(tableName, dataSet, -1);
	}

	/**
	 * add java dataset to engine
	 * @param tableName Name of table
	 * @param dataSet dataset to save all data
	 * @param level 1 names the tables of nested collections after their owner's class as well
	 */
	public int addDataSetEx(String tableName, Collection dataSet, int level) {
		ReportLog.info(Messages.MSG_ADD_DATASET_EX + tableName + " " + level);
		DataRecord2.collectionToXmlEx(dataSet, unicodeMode, tableName, dataSetMap, level);
		return dataSet == null ? 0 : dataSet.size();
	}

	public int addModelEx(String tableName, Object model) {
		return addModelEx(tableName, model, -1);
	}

	/**
	 * add model object to engine, this is a shortcut function
	 * @param tableName
	 * @param model
	 * @param level as in addDataSetEx
	 */
	public int addModelEx(String tableName, Object model, int level) {
		ReportLog.info(Messages.MSG_ADD_MODEL_EX + tableName + " " + level);
		Collection modelCollection = new ArrayList();
		modelCollection.add(model);
		return addDataSetEx(tableName, modelCollection, level);
	}

	/**
	 * get mr dataset's xml string, this method is a auxiliary function
	 * @param table Name of table
	 * @return MR DataSet XML
	 */
	public String getXMLData(String table) {
		try {
			Object obj = dataSetMap.get(table);
			// dataSetMap values are either XML strings or DataPackets. An unknown name throws a
			// NullPointerException here, which is logged, and "" comes back.
			if (obj instanceof String) {
				return (String) obj;
			} else {
				return ((DataPacket) obj).getXMLData();
			}
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_GET_XML_FAILED, e);
			return "";
		}
	}

	/**
	 * save mr dataset's xml string to disk file
	 * @param table Name of table
	 * @param fileName Name of file
	 */
	public void saveDataSetToFile(String table, String fileName) {
		saveXMLDataToFile(table, fileName);
	}

	/**
	 * save mr dataset's xml string to disk file
	 * @param dataPacketName Name of table
	 * @param fileName Name of file
	 */
	public void saveXMLDataToFile(String dataPacketName, String fileName) {
		try {
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileName));
			// Written in the platform default charset. An unknown table yields an empty file.
			outputStream.write(getXMLData(dataPacketName).getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_SAVE_XML_FAILED, e);
		}
	}

	/**
	 * add relation for master/lookup and detail dataset query
	 * @param table table name
	 * @param masterQueryParams Master dataset query params
	 * @param dataQueryParams Dataset query params
	 */
	public void addRelation(String table, String masterQueryParams, String dataQueryParams) {
		ReportLog.info(Messages.MSG_ADD_RELATION + table + PAIR_SEPARATOR + masterQueryParams + "="
				+ dataQueryParams);
		// The key is table + "&&" + master params, e.g. "orders&&id". Adding the same pair again
		// overwrites the detail params.
		relations.put(table + PAIR_SEPARATOR + masterQueryParams, dataQueryParams);
	}

	/**
	 * bind a report to produce a report data packet
	 * @param reportFile Report file path
	 * @return report data packet
	 */
	public byte[] bind(String reportFile) {
		timestamp = rootPath + reportFile;
		return bind(reportFile, null);
	}

	/**
	 * Bind the report file together with the datasets and relations.
	 * When no source file name is given, the report is looked up under the real root path.
	 * @param reportFile Name of report file
	 * @param sourceFileName source file name
	 * @return report data bytes
	 */
	public byte[] bind(String reportFile, String sourceFileName) {
		// A relative name resolves under realRootPath.
		if (sourceFileName == null) {
			timestamp = rootPath + reportFile;
			ReportLog.info("Bind using RealRootPath: " + realRootPath + reportFile);
			return bindFromStream(reportFile, realRootPath + reportFile);//Full path of report file.
		} else {
			timestamp = sourceFileName;
			ReportLog.info("Bind using FileName: " + sourceFileName);
			return bindFromStream(reportFile, sourceFileName);
		}
	}

	/**
	 * bind a report from given file
	 * @return report data bytes, if report not be found, return null
	 */
	protected byte[] bindFromStream(String reportFile, String sourceFileName) {
		try {
			// Leading slashes are stripped so the entry name is relative, e.g. "/r/a.mrf" gives
			// REPORT_r/a.mrf.
			while (reportFile.startsWith("/")) {
				reportFile = reportFile.substring(1, reportFile.length());
			}
			// The check is case-insensitive, so "A.MRF" is kept as it is.
			if (!sourceFileName.toLowerCase().endsWith(MRF_EXTENSION)) {
				sourceFileName = sourceFileName + MRF_EXTENSION;
			}
			ReportLog.info(Messages.MSG_BIND_FILE + reportFile + "[" + sourceFileName
					+ "]");
			//check exist
			boolean fileExisted = new File(sourceFileName).exists();
			if (fileExisted) {
				//use file stream
				return bindFromStream(reportFile, new FileInputStream(sourceFileName));
			} else {
				throw new FileNotFoundException(Messages.MSG_FILE_NOT_FOUND + sourceFileName);
			}
		} catch (FileNotFoundException e) {
			ReportLog.setLastError(Messages.MSG_BIND_ERROR, e);
			ReportLog.info(Messages.MSG_BIND_FAILED_PREFIX + reportFileName + Messages.MSG_BIND_FAILED_SUFFIX
					+ sourceFileName);
			return null;
		}
	}

	/**
	 * bind a report from given stream
	 * @param reportFile Name of report file
	 * @param sourceStream source stream, closed by this method
	 * @return report data bytes
	 */
	protected byte[] bindFromStream(String reportFile, InputStream sourceStream) {
		if (ServerConfig.getLogLevel() >= 2) {
			ReportLog.logAtLevel(dataSetMap.toString(), 2);
		}
		try {
			reportFileName = reportFile;
			LicenseChecker lc = LicenseChecker.createForMode();
			// Both license checks return null before any zip output starts. The finally block
			// still closes the source stream.
			if (!lc.isAllowedHost(lastTimestamp)) {
				return null;
			}
			// timestamp must already hold the report path. bind(String, String) sets it before
			// calling here.
			if (!lc.registerClient(timestamp, licenseCode)) {
				return null;
			}
			ReportLog.info(Messages.MSG_BIND_STREAM + reportFile + "[" + sourceStream + "]");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream sZipStream = new ZipOutputStream(new BufferedOutputStream(baos));
			int i = 0;
			//write all datasets
			for (i = 0; i < dataSetMap.size(); i++) {
				String dataName = (String) dataSetMap.keySet().toArray()[i];
				Object dataSet = dataSetMap.get(dataName);
				if (dataSet instanceof String) {
					writeZipEntryString(sZipStream, DATASET_PREFIX + dataName, (String) dataSet);
				} else {
					writeZipEntry(sZipStream, DATASET_EX_PREFIX + dataName, ((DataPacket) dataSet).getBinaryData());
				}
			}
			for (i = 0; i < relations.size(); i++) {
				String relName = (String) relations.keySet().toArray()[i];
				writeZipEntryString(sZipStream, RELATION_PREFIX + relName, (String) relations.get(relName));
			}
			// The report entry is written after all dataset and relation entries. A -2 code and
			// every other non-zero code both abort the bind, with different messages.
			int resultCode = writeZipEntryStream(sZipStream, REPORT_PREFIX + reportFile, sourceStream);
			if (resultCode == -2) {
				throw new Exception(Messages.MSG_FILE_NOT_FOUND + reportFile + "[" + sourceStream + "]\r\n"
						+ Messages.MSG_BIND_STREAM_HINT);
			} else if (resultCode == 0) {
				ReportLog.info(Messages.MSG_BIND_OK);
			} else {
				throw new Exception(Messages.MSG_FILE_NOT_FOUND + reportFile + "[" + sourceStream + "]");
			}
			sZipStream.close();
			// boundData is replaced only on success. After a failure the previous image stays in
			// place.
			boundData = baos.toByteArray();
			ReportLog.info(Messages.MSG_BIND_DONE);//Bind done !
			return boundData;
		} catch (Exception e) {
			ReportLog.setLastError(Messages.MSG_BIND_ERROR, e);
			ReportLog.info(Messages.MSG_BIND_FAILED_PREFIX + reportFile);
			return null;
		} finally {
			try {
				sourceStream.close();
			} catch (Exception e2) {//do nothing
			}
		}
	}

	/**
	 * Auxiliary function, write the data as a zip entry to the zip stream
	 */
	private void writeZipEntry(ZipOutputStream outStream, String entryName, byte[] data) throws IOException {
		BufferedInputStream inStream = new BufferedInputStream(new ByteArrayInputStream(data), BUFFER_SIZE);
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		// ZipOutputStream closes the current entry when the next one is put or the stream is
		// closed, so entries are not closed one by one here.
		outStream.putNextEntry(new ZipEntry(entryName));
		while ((count = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
			outStream.write(buffer, 0, count);
		}
		inStream.close();
	}

	/**
	 * Writes the bytes of the string as a zip entry.
	 * @param entryName entry name
	 * @param data entry content
	 */
	private void writeZipEntryString(ZipOutputStream outStream, String entryName, String data) throws IOException {
		// Uses the platform default charset.
		writeZipEntry(outStream, entryName, data.getBytes());
	}

	/**
	 * Auxiliary function, write a zip entry to zip stream
	 * @param outStream out stream
	 * @param entryName entry name
	 * @param sourceStream source stream
	 * @return 0 on success, -2 for a rejected report, -1 on error
	 */
	private int writeZipEntryStream(ZipOutputStream outStream, String entryName, InputStream sourceStream) {
		try {
			ReportLog.info(new String(new byte[]{'z','i','p','F','i','l','e'}));
			BufferedInputStream inStream = new BufferedInputStream(sourceStream, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			outStream.putNextEntry(new ZipEntry(entryName));
			int firstLetter = inStream.read();
			// The first byte is read apart from the rest so it can be checked before anything is
			// copied. A -2 result leaves the entry opened but empty.
			if (!LicenseChecker.createForMode().isRestricted() && firstLetter == 241) {
				return -2;
			}
			// The byte already read must be written back, or the copied report would lose its
			// first byte.
			outStream.write((byte) firstLetter);
			while ((count = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				outStream.write(buffer, 0, count);
			}
			inStream.close();
		} catch (Exception e) {
			ReportLog.logError("stream " + e);
			return -1;//fail
		}
		return 0;//success
	}

	/**
	 * Null and whitespace-only strings both count as blank.
	 */
	private boolean isBlank(String v) {
		return v == null || "".equals(v.trim());
	}

	/**
	 * create viewer
	 * @return viewer html code
	 */
	public String createViewer() {
		return createViewerHtml();
	}

	/**
	 * Create viewer.
	 */
	public String CreateViewer() {
		return createViewer();
	}

	/**
	 * Set viewer id and create viewer.
	 * @param viewerId viewer id
	 */
	public String createViewer(String viewerId) {
		this.setId(viewerId);
		return createViewer();
	}

	/**
	 * Apply viewer properties. When the viewer id contains '=', it is read as a list of properties separated by ';'.
	 */
	private void applyViewerProperties() {
		// Example: "Id=V1;Width=800;ShowNow=false" becomes three property lines. Double quotes are
		// dropped before parsing.
		if (viewerId.indexOf('=') != -1) {
			StringBuffer newText = new StringBuffer();
			for (int i = 0; i < viewerId.length(); i++) {
				if (viewerId.charAt(i) == ';') {
					newText.append("\r\n");
				} else if (viewerId.charAt(i) != '\"') {
					newText.append(viewerId.charAt(i));
				}
			}

			// viewerId is overwritten with the Id value below. A second call on this engine then
			// finds no '=' and takes the else branch.
			Properties pro = new Properties();
			try {
				// A load failure is ignored, and every setting then falls back as if its key were
				// absent.
				pro.load(new ByteArrayInputStream(newText.toString().getBytes()));
			} catch (Exception e) {
			}
			//read properties
			viewerId = isBlank(pro.getProperty("Id")) ? "MRViewer" : pro.getProperty("Id");
			// The list can only turn ShowNow, WrapParams and CanEdit off, and only turn Simple,
			// ShowProgressDialog, MultiLanguage and HideCodeBase on. An absent key keeps the
			// current value.
			showNow = "false".equalsIgnoreCase(pro.getProperty("ShowNow")) ? false : showNow;
			// Most string settings fall back to their defaults when absent, discarding values set
			// through setters. RootPath, ReportCenter and InvisibleButtons keep theirs.
			defaultWidth = isBlank(pro.getProperty("Width")) ? "100%" : pro.getProperty("Width");
			defaultHeight = isBlank(pro.getProperty("Height")) ? "100%" : pro.getProperty("Height");
			simple = "true".equalsIgnoreCase(pro.getProperty("Simple")) ? true : simple;
			version = isBlank(pro.getProperty("Version")) ? ServerConfig.getDefaultVersion() : pro.getProperty("Version");
			rootPath = isBlank(pro.getProperty("RootPath")) ? rootPath : pro.getProperty("RootPath");
			reportCenter = isBlank(pro.getProperty("ReportCenter")) ? reportCenter : pro.getProperty("ReportCenter");
			showPrintSetup = isBlank(pro.getProperty("ShowPrintSetup")) ? String.valueOf(ServerConfig.isDefaultShowPrintSetup()) : pro.getProperty("ShowPrintSetup");
			invisibleButtons = isBlank(pro.getProperty("InvisibleButtons")) ? invisibleButtons : pro.getProperty("InvisibleButtons");
			showProgressDialog = "true".equalsIgnoreCase(pro.getProperty("ShowProgressDialog")) ? true : showProgressDialog;
			multiLanguage = "true".equalsIgnoreCase(pro.getProperty("MultiLanguage")) ? true : multiLanguage;
			cabPath = isBlank(pro.getProperty("CABPath")) ? "" : pro.getProperty("CABPath");
			try {
				// parseInt(null) also throws NumberFormatException, so a missing or non-numeric
				// value keeps the current timeout.
				postBackTimeout = Integer.parseInt(pro.getProperty("PostBackTimeout"));
			} catch (NumberFormatException e) {
			}
			postBackURL = isBlank(pro.getProperty("PostBackURL")) ? "" : pro.getProperty("PostBackURL");
			postBackTarget = isBlank(pro.getProperty("PostBackTarget")) ? "" : pro.getProperty("PostBackTarget");
			wrapParams = "false".equalsIgnoreCase(pro.getProperty("WrapParams")) ? false : wrapParams;
			canEdit = "false".equalsIgnoreCase(pro.getProperty("CanEdit")) ? false : canEdit;
			afterExport = isBlank(pro.getProperty("AfterExport")) ? "" : pro.getProperty("AfterExport");
			afterPageChange = isBlank(pro.getProperty("AfterPageChange")) ? "" : pro.getProperty("AfterPageChange");
			afterPostBack = isBlank(pro.getProperty("AfterPostBack")) ? "" : pro.getProperty("AfterPostBack");
			afterPrint = isBlank(pro.getProperty("AfterPrint")) ? "" : pro.getProperty("AfterPrint");
			afterZoomChange = isBlank(pro.getProperty("AfterZoomChange")) ? "" : pro.getProperty("AfterZoomChange");
			beforeExport = isBlank(pro.getProperty("BeforeExport")) ? "" : pro.getProperty("BeforeExport");
			beforePageChange = isBlank(pro.getProperty("BeforePageChange")) ? "" : pro.getProperty("BeforePageChange");
			beforePostBack = isBlank(pro.getProperty("BeforePostBack")) ? "" : pro.getProperty("BeforePostBack");
			beforePrint = isBlank(pro.getProperty("BeforePrint")) ? "" : pro.getProperty("BeforePrint");
			beforeZoomChange = isBlank(pro.getProperty("BeforeZoomChange")) ? "" : pro.getProperty("BeforeZoomChange");
			onMouseEnterObject = isBlank(pro.getProperty("OnMouseEnterObject")) ? "" : pro.getProperty("OnMouseEnterObject");
			onMouseLeaveObject = isBlank(pro.getProperty("OnMouseLeaveObject")) ? "" : pro.getProperty("OnMouseLeaveObject");
			onObjectClick = isBlank(pro.getProperty("OnObjectClick")) ? "" : pro.getProperty("OnObjectClick");
			onMouseMove = isBlank(pro.getProperty("OnMouseMove")) ? "" : pro.getProperty("OnMouseMove");
			onObjectCanEdit = isBlank(pro.getProperty("OnObjectCanEdit")) ? "" : pro.getProperty("OnObjectCanEdit");
			onObjectEdited = isBlank(pro.getProperty("OnObjectEdited")) ? "" : pro.getProperty("OnObjectEdited");
			hideCodeBase = "true".equalsIgnoreCase(pro.getProperty("HideCodeBase")) ? true : hideCodeBase;

		} else {
			//viewerId's value use it directly; fill in defaults for blank values.
			viewerId = isBlank(viewerId) ? "MRViewer" : viewerId;
			defaultWidth = isBlank(defaultWidth) ? "100%" : defaultWidth;
			defaultHeight = isBlank(defaultHeight) ? "100%" : defaultHeight;
			version = isBlank(version) ? ServerConfig.getDefaultVersion() : version;
			rootPath = isBlank(rootPath) ? "/" : rootPath;
			reportCenter = isBlank(reportCenter) ? "ReportCenter" : reportCenter;
			showPrintSetup = isBlank(showPrintSetup) ? String.valueOf(ServerConfig.isDefaultShowPrintSetup()) : showPrintSetup;
			cabPath = isBlank(cabPath) ? "" : cabPath;
			postBackURL = isBlank(postBackURL) ? "" : postBackURL;
			postBackTarget = isBlank(postBackTarget) ? "" : postBackTarget;
			afterExport = isBlank(afterExport) ? "" : afterExport;
			afterPageChange = isBlank(afterPageChange) ? "" : afterPageChange;
			afterPostBack = isBlank(afterPostBack) ? "" : afterPostBack;
			afterPrint = isBlank(afterPrint) ? "" : afterPrint;
			afterZoomChange = isBlank(afterZoomChange) ? "" : afterZoomChange;
			beforeExport = isBlank(beforeExport) ? "" : beforeExport;
			beforePageChange = isBlank(beforePageChange) ? "" : beforePageChange;
			beforePostBack = isBlank(beforePostBack) ? "" : beforePostBack;
			beforePrint = isBlank(beforePrint) ? "" : beforePrint;
			beforeZoomChange = isBlank(beforeZoomChange) ? "" : beforeZoomChange;
			onMouseEnterObject = isBlank(onMouseEnterObject) ? "" : onMouseEnterObject;
			onMouseLeaveObject = isBlank(onMouseLeaveObject) ? "" : onMouseLeaveObject;
			onObjectClick = isBlank(onObjectClick) ? "" : onObjectClick;
			onMouseMove = isBlank(onMouseMove) ? "" : onMouseMove;
			onObjectCanEdit = isBlank(onObjectCanEdit) ? "" : onObjectCanEdit;
			onObjectEdited = isBlank(onObjectEdited) ? "" : onObjectEdited;
		}
	}

	/**
	 * Builds the viewer object HTML with the bound data embedded.
	 */
	protected String createViewerHtml() {
		String resultHtml = "";

		try {
			// A missing bind is logged and embedded as empty data. boundData then stays an empty
			// array, and bindBytes returns it without binding.
			if (boundData == null) {
				ReportLog.setLastMessage(Messages.MSG_NO_BOUND_DATA);
				boundData = new byte[0];//set to empty data
			}

			applyViewerProperties();

			StringBuffer sb = new StringBuffer("");
			// The CAB path is resolved in order: an explicit cabPath, then the configured one,
			// then reportPath + rootPath + "Viewer/". For example, reportPath "/app" with rootPath
			// "/mr/" gives "/app/mr/Viewer/".
			if ("".equals(cabPath)) {
				cabPath = ServerConfig.getCabPath();
			}
			if ("".equals(cabPath)) {
				// A reportPath of "/" is dropped so the result does not start with "//".
				cabPath = (("/".equals(reportPath)) ? "" : reportPath) + rootPath + "Viewer/";
			}
			// CAB file names are appended directly to this path, so it must end in a slash.
			if (!cabPath.endsWith("/")) {
				cabPath += "/";
			}

			//'Generate VIEWER MULTILANGUAGE Object.
			if (multiLanguage) {
				sb.append("<OBJECT classid=\"clsid:6A068EF3-AB60-4511-92A8-F99ACB82BB08\" style=\"display:none\"\n");
				sb.append("	  codebase=\"" + cabPath + "MRLang.cab#version=" + version + "\">\n");
				sb.append("</OBJECT>\n");
			}

			//'Generate VIEWER Object.
			sb.append("<OBJECT id=\"").append(viewerId).append("\"\n");
			sb.append("	  classid=\"clsid:FD44D72B-E01D-435C-8CAB-EF68843C2A12\"\n");
			sb.append("	  width=\"").append(defaultWidth).append("\" height=\"").append(defaultHeight).append("\"\n");
			if (!hideCodeBase) {
				sb.append("	  codebase=\"" + cabPath + "MRViewer.cab#version=" + version + "\">\n");
			}
			sb.append("	  <PARAM NAME=\"ViewerID\" VALUE=\"").append(viewerId).append("\"/>\n");

			if (!"".equals(reportCenter)) {
				// e.g. "/app" + "/mr/" + "ReportCenter.jsp" gives "/app/mr/ReportCenter.jsp".
				sb.append("	  <PARAM NAME=\"ReportCenter\" VALUE=\"").append(reportPath).append(rootPath).append(reportCenter).append("\"/>\n");
			}
			if (simple) {
				sb.append("	  <PARAM NAME=\"Simple\" VALUE=\"true\"/>\n");
			}
			if (Boolean.valueOf(showPrintSetup).booleanValue()) {
				sb.append("	  <PARAM NAME=\"ShowPrintSetup\" VALUE=\"true\"/>\n");
			}
			sb.append("	  <PARAM NAME=\"EmbedData\" VALUE=\"true\"/>\n");

			if (!"".equals(invisibleButtons)) {
				sb.append("	  <PARAM NAME=\"InvisibleButtons\" VALUE=\"").append(invisibleButtons).append("\"/>\n");
			}
			if (showProgressDialog) {
				sb.append("	  <PARAM NAME=\"ShowProgressDialog\" VALUE=\"true\"/>\n");
			}
			if (!"".equals(postBackURL)) {
				sb.append("	  <PARAM NAME=\"PostBackURL\" VALUE=\"").append(postBackURL).append("\"/>\n");
			}
			if (!"".equals(postBackTarget)) {
				sb.append("	  <PARAM NAME=\"PostBackTarget\" VALUE=\"").append(postBackTarget).append("\"/>\n");
			}
			if (postBackTimeout != -1) {
				sb.append("	  <PARAM NAME=\"PostBackTimeout\" VALUE=\"").append(postBackTimeout).append("\"/>\n");
			}
			if (!wrapParams) {
				sb.append("	  <PARAM NAME=\"WrapParams\" VALUE=\"false\"/>\n");
			}
			if (!canEdit) {
				sb.append("	  <PARAM NAME=\"CanEdit\" VALUE=\"false\"/>\n");
			}
			if (!"".equals(afterExport)) {
				sb.append("	  <PARAM NAME=\"AfterExport\" VALUE=\"").append(afterExport).append("\"/>\n");
			}
			if (!"".equals(afterPageChange)) {
				sb.append("	  <PARAM NAME=\"AfterPageChange\" VALUE=\"").append(afterPageChange).append("\"/>\n");
			}
			if (!"".equals(afterPostBack)) {
				sb.append("	  <PARAM NAME=\"AfterPostBack\" VALUE=\"").append(afterPostBack).append("\"/>\n");
			}
			if (!"".equals(afterPrint)) {
				sb.append("	  <PARAM NAME=\"AfterPrint\" VALUE=\"").append(afterPrint).append("\"/>\n");
			}
			if (!"".equals(afterZoomChange)) {
				sb.append("	  <PARAM NAME=\"AfterZoomChange\" VALUE=\"").append(afterZoomChange).append("\"/>\n");
			}
			if (!"".equals(beforeExport)) {
				sb.append("	  <PARAM NAME=\"BeforeExport\" VALUE=\"").append(beforeExport).append("\"/>\n");
			}
			if (!"".equals(beforePageChange)) {
				sb.append("	  <PARAM NAME=\"BeforePageChange\" VALUE=\"").append(beforePageChange).append("\"/>\n");
			}
			if (!"".equals(beforePostBack)) {
				sb.append("	  <PARAM NAME=\"BeforePostBack\" VALUE=\"").append(beforePostBack).append("\"/>\n");
			}
			if (!"".equals(beforePrint)) {
				sb.append("	  <PARAM NAME=\"BeforePrint\" VALUE=\"").append(beforePrint).append("\"/>\n");
			}
			if (!"".equals(beforeZoomChange)) {
				sb.append("	  <PARAM NAME=\"BeforeZoomChange\" VALUE=\"").append(beforeZoomChange).append("\"/>\n");
			}
			if (!"".equals(onMouseEnterObject)) {
				sb.append("	  <PARAM NAME=\"OnMouseEnterObject\" VALUE=\"").append(onMouseEnterObject).append("\"/>\n");
			}
			if (!"".equals(onMouseLeaveObject)) {
				sb.append("	  <PARAM NAME=\"OnMouseLeaveObject\" VALUE=\"").append(onMouseLeaveObject).append("\"/>\n");
			}
			if (!"".equals(onObjectClick)) {
				sb.append("	  <PARAM NAME=\"OnObjectClick\" VALUE=\"").append(onObjectClick).append("\"/>\n");
			}
			if (!"".equals(onMouseMove)) {
				sb.append("	  <PARAM NAME=\"OnMouseMove\" VALUE=\"").append(onMouseMove).append("\"/>\n");
			}
			if (!"".equals(onObjectCanEdit)) {
				sb.append("	  <PARAM NAME=\"OnObjectCanEdit\" VALUE=\"").append(onObjectCanEdit).append("\"/>\n");
			}
			if (!"".equals(onObjectEdited)) {
				sb.append("	  <PARAM NAME=\"OnObjectEdited\" VALUE=\"").append(onObjectEdited).append("\"/>\n");
			}
			// Messages gathered in the shared error buffer are passed to the viewer as one
			// parameter.
			if (ReportLog.errorBuffer.length() > 0) {
				sb.append("	  <PARAM NAME=\"ErrMessage\" VALUE=\"").append(Messages.MSG_ERR_MESSAGE_PREFIX)
						.append(ReportLog.errorBuffer.toString()).append("\"/>\n");
			}
			ReportLog.lastMessage = "";
			sb.append("Acme-Charts viewer has not been installed properly.");
			sb.append("</OBJECT>\n");

			// The script below reads the data back by the id MRVIEWER_DATA, so the two ids must
			// match.
			sb.append("<TEXTAREA id=\"MRVIEWER_DATA\" style=\"display:none\">");
			sb.append(DataRecord2.base64Encode(boundData));
			sb.append("</TEXTAREA>\n");
			sb.append("<SCRIPT LANGUAGE=\"JavaScript\" id=\"MRVIEWER_INTERNAL_SCRIPT\">\n");
			sb.append("    document.all(\"").append(viewerId).append("\").Init(window,document);\n");
			sb.append("    document.all(\"").append(viewerId).append("\").GetReport(document.all(\"MRVIEWER_DATA\").value");
			sb.append(");\n");
			// Without Preview, the report is loaded but not shown.
			if (showNow) {
				sb.append("    document.all(\"").append(viewerId).append("\").Preview();\n");
			}
			sb.append("</SCRIPT>\n");
			resultHtml = sb.toString();
			ReportLog.info(Messages.MSG_VIEWER_CREATED);//Create viewer done.
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_VIEWER_FAILED, e);//Create viewer failed.
		}
		return resultHtml;
	}

	/**
	 * Create viewer from a snapshot file of the bound report.
	 * @return html code
	 */
	protected String createViewerHtmlFromSnapshot() {
		String resultHtml = "";

		try {
			// While errors are pending, the error text is returned in place of HTML.
			if (ReportLog.errorBuffer.length() > 0) {
				return ReportLog.errorBuffer.toString();
			}
			//The viewer id as given, before applyViewerProperties replaces a property list with its Id.
			String givenViewerId = viewerId;
			applyViewerProperties();

			//Ex: reportFileName: /abc/test.mrf => FileTitle: test
			int start = (reportFileName.lastIndexOf("/") != -1) ? reportFileName.lastIndexOf("/") + 1 : 0;
			// For "/abc/test.mrf": start is 5 and end is 9, so FileTitle is "test" and
			// realReportName is "/abc/test".
			int end = (reportFileName.toLowerCase().indexOf(MRF_EXTENSION) != -1) ? reportFileName.toLowerCase().indexOf(MRF_EXTENSION) : reportFileName.length();
			String FileTitle = reportFileName.substring(start, end);
			String realReportName = reportFileName.substring(0, end);
			//Report URL under the export directory.
			String reportPath = (("/".equals(this.reportPath)) ? "" : this.reportPath) + this.rootPath + EXPORT_FILES_DIR + "/" + sessionId + "/" + realReportName + "/" + FileTitle;
			String exportPath = realRootPath + EXPORT_FILES_DIR + File.separator;
			String tempPath = realRootPath + EXPORT_FILES_DIR + File.separator + sessionId + File.separator + realReportName + File.separator;
			String fileName = tempPath + FileTitle;
			String ViewerQueryString; //A string of viewer parameters: "Id=B;Simple=false;..."
			// Tested on the id as given, because applyViewerProperties has already replaced a
			// property list with its Id.
			if (givenViewerId.indexOf('=') == -1) {
				//When viewerId is not a queryString, but single a viewerId, create the param string.
				ViewerQueryString = "Id=" + viewerId + ";" + "Width=" + defaultWidth + ";" + "Height=" + defaultHeight + ";" + "ShowNow=" + showNow + ";" + "Simple=" + simple + ";" + "InvisibleButtons=" + invisibleButtons;
			} else {
				//The viewerId is already a query string.
				ViewerQueryString = givenViewerId;
			}
			// Encoded to one Base64 line so it can travel as a single value. exportToBytes decodes
			// it again.
			fileName = encodeSingleLine(fileName);

			//Re-Construct Report Content.
			synchronized (this) {
				// Locks this engine only. Other engines writing to the same export directory are
				// not held back here.
				SocketExporter.CreatePic(exportPath);
				SocketExporter.SetCleanUp(exportPath, ServerConfig.getCleanUpMinutes(), ServerConfig.getCleanUpFileCount());
				SocketExporter.SaveDataSnap(tempPath, boundData);

				//Create Html-Viewer.
				resultHtml = SocketExporter.CreateHTMLViewer((("/".equals(this.reportPath)) ? "" : this.reportPath) + rootPath, reportCenter, realReportName, reportPath, ViewerQueryString, fileName);
			}
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_SNAPSHOT_VIEWER_FAILED, e);//Create viewer from snapshot failed.
			return ReportLog.errorBuffer.toString();
		}
		return resultHtml;
	}

	// <=== Some Used Methods ===>
	/**
	 * export report to file on server
	 * @param path Name of file
	 * @return whether the export succeeded
	 */
	public boolean exportFile(String path) {
		return exportFile(path, "", "", "");
	}

	/**
	 * export report to file on server, with export options
	 * @param path Name of file
	 * @param options export options
	 * @return whether the export succeeded
	 */
	public boolean exportFile(String path, String options) {
		return exportFile(path, options, "", "");
	}

	/**
	 * export report to file on server, with user name and password
	 * @param path Name of file
	 * @param user account name
	 * @param pass account password
	 * @return whether the export succeeded
	 */
	public boolean exportFile(String path, String user, String pass) {
		return exportFile(path, "", user, pass);
	}

	/**
	 * export report to file on server, with export options, user name and password
	 * @param path Name of file
	 * @param user account name
	 * @param pass account password
	 * @param options export options
	 * @return whether the export succeeded
	 */
	public boolean exportFile(String path, String options, String user, String pass) {
		return exportFile(boundData, path, options, user, pass);
	}

	/**
	 * export report to file on server
	 * @param reportData Report Data
	 * @param destFile Name of file
	 * @return whether the export succeeded
	 */
	public static boolean exportFile(byte[] reportData, String destFile, String options, String user, String pass) {
		// Null or empty data fails without calling the exporter.
		if (reportData == null || reportData.length == 0) {
			ReportLog.info(Messages.MSG_NO_DATA_TO_EXPORT);//There is no report data to export.
			return false;
		}
		// Counts as success only when ExportFile returns a positive value.
		return SocketExporter.ExportFile(destFile, reportData, options, user, pass) > 0;
	}

	/**
	 * get the bound report content as a string
	 * @return Binded Report Data
	 */
	public String getBoundDataText() {
		// Null until something is bound or loaded.
		if (boundData == null) {
			return null;
		} else {
			return DataRecord2.base64Encode(boundData);
		}
	}
	

	/**
	 * Export report to bytes
	 * @param requestURL URL passed on to the HTML export
	 * @param filePathName Encoded path of the snapshot file
	 * @param userName Account name
	 * @param password Account password
	 * @param wrapHtmlText "true" to export a single HTML file with page style
	 * @param exportType ExportType, as 0, 1
	 * @param ext Extension name of File
	 * @return exported bytes, or null on error
	 */
	protected static synchronized byte[] exportToBytes(String requestURL, String filePathName, String userName, String password, String wrapHtmlText, int exportType, String ext) {
		// The method is static synchronized, so only one export runs at a time across all engines.
		byte[] result = null;
		try {
			//Construct Temp Export file name
			String tempFileName = FileUtil.ChangeFileExt(decodeString(filePathName), ext);
			ReportLog.info(Messages.MSG_EXPORT_TEMP + tempFileName);
			// After canonical resolution, some parent directory must be named ExportFiles.
			// Otherwise the call ends as file-not-found and returns null.
			if (!isInExportDir(tempFileName)) {
				throw new FileNotFoundException(Messages.MSG_FILE_NOT_FOUND + tempFileName);
			}

			//Extract userInfo and generate exportOptions
			userName = (userName == null) ? "" : userName;
			password = (password == null) ? "" : password;
			String exportOption =  "UseScript=true;NoCache=true;ShowNavigator=false;PageEndLines=true";
			if ("true".equals(wrapHtmlText)) {
				exportOption = "UseScript=true;NoCache=true;ShowNavigator=false;PageEndLines=true;SeparateFilePerPage=false;PageStyle=true;SingleFile=true";
			}
			ReportLog.info(Messages.MSG_EXPORT_OPTIONS + exportOption);

			//Load Real-Snapshot File Data
			byte[] snapshotFileData = SocketExporter.loadDataSnap(FileUtil.ExtractFilePath(tempFileName));
			ReportLog.info(Messages.MSG_EXPORT_SOURCE + snapshotFileData);
			if (exportType == 0) {//HTM file, return the html string
				// For HTML, an existing file is deleted so the export always runs again. Other
				// formats reuse a file that is already there.
				File delFile = new File(tempFileName);
				if (delFile.exists()) {
					delFile.delete();
				}
				int exportResult = SocketExporter.ExportFile(tempFileName, snapshotFileData, exportOption, userName, password);
				String htmlReturn = SocketExporter.GetHTMLExportStr(requestURL, exportResult);
				return htmlReturn.getBytes();
			} else {
				if (!new File(tempFileName).exists()) {
					// The export result is not checked. If no file is produced, the read below
					// throws and null is returned.
					SocketExporter.ExportFile(tempFileName, snapshotFileData, "", userName, password);
				}
				BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(tempFileName), BUFFER_SIZE);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
					baos.write(buffer, 0, count);
				}
				inStream.close();
				baos.close();
				return baos.toByteArray();
			}
		} catch (Exception e) {
			ReportLog.log(Messages.MSG_EXPORT_FAILED + e);//Export Failed
			result = null;
		}
		return result;
	}

	/**
	 * Whether the resolved file lies below a directory named like the export directory.
	 */
	private static boolean isInExportDir(String fileName) throws IOException {
		// The canonical form resolves ".." and links first, so "ExportFiles/../x" does not pass.
		// Any ancestor with exactly that name qualifies.
		File dir = new File(fileName).getCanonicalFile().getParentFile();
		while (dir != null) {
			if (EXPORT_FILES_DIR.equals(dir.getName())) {
				return true;
			}
			dir = dir.getParentFile();
		}
		return false;
	}

	/**
	 * Export report from snapshot file to byte array
	 * @param requestURL URL passed on to the HTML export
	 * @param filePathName Encoded snapshot file name
	 * @param exportFormat export format
	 */
	public static byte[] streamOut(String requestURL, String filePathName, String exportFormat) throws IOException {
		return streamOut(requestURL, filePathName, exportFormat, "", "");
	}

	/**
	 * Export report from snapshot file to byte array, with user name and password.
	 */
	public static byte[] streamOut(String requestURL, String filePathName, String exportFormat, String userName, String password) throws IOException {
		return streamOut(requestURL, filePathName, exportFormat, userName, password, "false");
	}

	/**
	 * Export report from snapshot file to byte array.
	 * @param requestURL URL passed on to the HTML export
	 * @param filePathName Encoded snapshot file name
	 * @param exportFormat one of "htm", "xls", "pdf", "rtf", "csv", "txt"
	 * @param userName account name
	 * @param password account password
	 * @param wrapHtmlText "true" to export a single HTML file with page style
	 * @return exported bytes, or null for other formats
	 */
	public static byte[] streamOut(String requestURL, String filePathName, String exportFormat, String userName, String password, String wrapHtmlText) throws IOException {
		ReportLog.info(Messages.MSG_STREAM_OUT_PATH + requestURL);
		ReportLog.info(Messages.MSG_STREAM_OUT_USER + userName);
		// The password is masked in the log, so only its presence shows.
		ReportLog.info(Messages.MSG_STREAM_OUT_PASSWORD + (password == null || "".equals(password) ? "" : "******"));
		ReportLog.info(Messages.MSG_STREAM_OUT_FORMAT + exportFormat);//Export format

		// The format is case-insensitive, and the '#' delimiters stop partial matches. "PD" fails
		// while "pdf" gives ".pdf". A null or unknown format returns null.
		String extension = (exportFormat == null) ? "" : exportFormat.toUpperCase();
		if ("HTM".equals(extension)) {
			return exportToBytes(requestURL, filePathName, userName, password, wrapHtmlText, 0, "." + extension.toLowerCase());
		} else if ("#XLS#PDF#RTF#CSV#TXT#".indexOf("#" + extension + "#") != -1) {
			return exportToBytes(requestURL, filePathName, userName, password, wrapHtmlText, 1, "." + extension.toLowerCase());
		}
		return null;
	}

	public static String encodeSingleLine(String originStr) {
		// The encoder's line breaks are stripped so the result fits on one line. The platform
		// default charset is used on both sides.
		String singleLineString = new String(Base64.encode(originStr.getBytes()));
		return DataRecord2.stringReplace(DataRecord2.stringReplace(singleLineString, "\r", ""), "\n", "");
	}

	public static String decodeString(String originStr) {
		// Reverses encodeSingleLine.
		return new String(Base64.decode(originStr.getBytes()));
	}

	public static String getFilePath(String fileName, String fileExt) {
		// e.g. a decoded "/x/rep" with "pdf" gives "/x/rep.pdf".
		return decodeString(fileName) + "." + fileExt;
	}

	public static String getFileName(String fileName, String fileExt) {
		return FileUtil.ExtractFileName(decodeString(fileName) + "." + fileExt);
	}
	// <=== Some Used Methods ===>

	/**
	 * Same as addDataSet().
	 */
	public int addMRDataSet(String name, ResultSet rs) {
		return addDataSet(name, rs);
	}

	/**
	 * Same as addDataSet().
	 */
	public int addMRDataSet(String name, ResultSet rs, String fromCharSet, String toCharSet) {
		return addDataSet(name, rs, fromCharSet, toCharSet);
	}

	/**
	 * add dataset to engine
	 * @param name Name of the dataset
	 * @param dataSet dataset to save all datas
	 */
	public int addMRDataSet(String name, DataSet dataSet) {
		return addDataSet(name, dataSet.toRowArray());
	}

	/**
	 * add MRDataSet to engine, this is a shortcut function
	 * @param name Name of the dataset
	 * @param record the single record of the dataset
	 */
	public int addMRDataSet(String name, DataRecord2 record) {
		DataRecord2 dr[] = new DataRecord2[1];
		dr[0] = record;
		return addDataSet(name, dr);
	}

	/**
	 * Same as addDataSet().
	 */
	public int addMRDataSet(String name, DataRecord2[] data) {
		return addDataSet(name, data);
	}

	/**
	 * Same as addDataSet().
	 */
	public int addMRDataSet(String name, Collection data) {
		return addDataSet(name, data);
	}

	/**
	 * Same as addDataSet().
	 */
	public int addMRDataSet(String name, String xml) {
		return addDataSet(name, xml);
	}

	/**
	 * Same as addDataSetEx().
	 * @param name Name of the dataset
	 * @param data  data
	 */
	public int addDataSetFromCollection(String name, Collection data) {
		return addDataSetEx(name, data);
	}

	/**
	 * Same as addDataSetEx().
	 * @param name Name of the dataset
	 * @param data   data
	 * @param level as in addDataSetEx
	 */
	public int addDataSetFromCollection(String name, Collection data, int level) {
		return addDataSetEx(name, data, level);
	}

	/**
	 * remove MRDataSet from engine
	 * @param name dataset name
	 */
	public void removeMRDataSet(String name) {
		dataSetMap.remove(name);
	}

	/**
	 * Specify the id of the viewer object.
	 */
	public void setId(String value) {
		viewerId = value;
	}

	/**
	 * When value is true, viewer will show the report automatically after run Init() and GetReport().
	 */
	public void setShowNow(boolean value) {
		showNow = value;
	}
  	public void setWidth(String value) {
		defaultWidth = value;
	}
	public void setHeight(String value) {
		defaultHeight = value;
	}

	/**
	 * When set to true, viewer will display in simple mode.
	 * @param value simple or not
	 */
	public void setSimple(boolean value) {
		simple = value;
	}

	/** Version of the Viewer CAB file.
	 */
	public void setVersion(String value) {
		version = value;
	}

	/**
	 * set report center url
	 */
	public void setReportCenter(String value) {
		reportCenter = value;
	}

	/** Sets the viewer type.
	 */
	public void setViewerType(int value) {
		viewerType = value;
	}

	/** Specifies whether to show the print setup button
	 */
	public void setShowPrintSetup(String value) {
		showPrintSetup = value;
	}

	/** Specifies whether to embed the data
	 */
	public void setEmbedData(boolean value) {
		// Writes a global setting, so it affects every engine, not just this one.
		ServerConfig.setEmbedData(value);
	}

	public void setSessionId(String value) {
		// Names the folder for this engine's snapshot files under ExportFiles.
		sessionId = value;
	}

	/** Invisible buttons.
	 */
	public void setInvisibleButtons(String value) {
		invisibleButtons = value;
	}

	/** Specifies whether to show the progress dialog while exporting or printing
	 */
	public void setShowProgressDialog(boolean value) {
		showProgressDialog = value;
	}

	/** Specify whether the viewer can change program language automatically according to client computer's regional settings
	 */
	public void setMultiLanguage(boolean value) {
		multiLanguage = value;
	}

	/** Path of CAB, ocx file will be downloaded from this path.
	 * round slash at the end is required.
	 */
	public void setCabPath(String value) {
		// createViewerHtml appends a trailing slash when it is missing.
		cabPath = value;
	}

	/** Specify the URL to which values will be posted and from which the new report will be loaded.
	 */
	public void setPostBackURL(String value) {
		postBackURL = value;
	}

	/** Specify the target(frame name) to which new report will be loaded when a POST-BACK request comes from viewer.
	 */
	public void setPostBackTarget(String value) {
		postBackTarget = value;
	}

	/** Specify the number of seconds to wait for post-back request return.
	 */
	public void setPostBackTimeout(int value) {
		postBackTimeout = value;
	}

	/** Specify if users can wrap and format wrapped parameter value diy.
	 */
	public void setWrapParams(boolean value) {
		wrapParams = value;
	}

	/** Specify if users can edit data, highlight and enter data into empty region, and so on.
	 */
	public void setCanEdit(boolean value) {
		canEdit = value;
	}

	/** Specify the name of an event handler defined using the <SCRIPT> TAG. The construction of script TAG should be:<SCRIPT LANGUAGE="JavaScript" EVENT="[event name]" FOR="[object id]"></SCRIPT>.
	 */
	public void setAfterExport(String value) {
		afterExport = value;
	}
	public void setAfterPageChange(String value) {
		afterPageChange = value;
	}
	public void setAfterPostBack(String value) {
		afterPostBack = value;
	}
	public void setAfterPrint(String value) {
		afterPrint = value;
	}
	public void setAfterZoomChange(String value) {
		afterZoomChange = value;
	}

	public void setBeforeExport(String value) {
		beforeExport = value;
	}
	public void setBeforePageChange(String value) {
		beforePageChange = value;
	}
	public void setBeforePostBack(String value) {
		beforePostBack = value;
	}
	public void setBeforePrint(String value) {
		beforePrint = value;
	}
	public void setBeforeZoomChange(String value) {
		beforeZoomChange = value;
	}

	public void setOnMouseEnterObject(String value) {
		onMouseEnterObject = value;
	}
	public void setOnMouseLeaveObject(String value) {
		onMouseLeaveObject = value;
	}
	public void setOnObjectClick(String value) {
		onObjectClick = value;
	}
	public void setOnMouseMove(String value) {
		onMouseMove = value;
	}
	public void setOnObjectCanEdit(String value) {
		onObjectCanEdit = value;
	}
	public void setOnObjectEdited(String value) {
		onObjectEdited = value;
	}

	/** Specifies whether to leave out the codebase attribute of the viewer object.
	 */
	public void setHideCodeBase(boolean value) {
		hideCodeBase = value;
	}

	/**
	 * @param stream target stream, closed by this method
	 */
	public void saveBoundDataToStream(OutputStream stream) {
		// The stream is closed on both paths, even when there is nothing to write.
		if (boundData == null) {
			ReportLog.setLastMessage(Messages.MSG_NO_BOUND_DATA);
			try {
				stream.close();
			} catch (IOException e) {
			}
			return;
		}
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(boundData);
			BufferedOutputStream bufferedStream = new BufferedOutputStream(stream, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bufferedStream.write(buffer, 0, count);
			}
			inStream.close();
			bufferedStream.close();
		} catch (IOException e) {
			ReportLog.logException(e);
		}
	}

	/**
	 * @param stream Binded stream
	 */
	public void loadBoundDataFromStream(InputStream stream) {
		try {
			BufferedInputStream inStream = new BufferedInputStream(stream, BUFFER_SIZE);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				baos.write(buffer, 0, count);
			}
			inStream.close();
			baos.close();
			// Replaces any bound image, and bindBytes then returns it without binding again. On
			// failure the old image is kept.
			boundData = baos.toByteArray();
		} catch (IOException e) {
			ReportLog.logException(e);
		}
	}
	
	/**
	 * Serialize bound report data to a local file.
	 * @param fileName Path of file
	 */
	public void saveBoundDataToFile(String fileName){try{
		saveBoundDataToStream(new FileOutputStream(fileName));} catch (FileNotFoundException e) {
			ReportLog.logException(e);
		}
	}

	/**
	 * Serialize bound report data from a local file.
	 * @param fileName Path of file
	 */
	public void loadBoundDataFromFile(String fileName){try{
		loadBoundDataFromStream(new FileInputStream(fileName));} catch (FileNotFoundException e) {
			ReportLog.logException(e);
		}
	}

	/**
	 * Read snapshot from a local file.
	 * @param snapshotFile Path of file
	 */
	public void loadSnapshot(String snapshotFile) {
		loadBoundDataFromFile(snapshotFile);
	}

	/**
	 * Read snapshot from stream.
	 * @param inStream InputStream
	 */
	public void loadSnapshot(InputStream inStream) {
		loadBoundDataFromStream(inStream);
	}

	/**
	 * Write the bound report data into a local file
	 * @param fileName Path of file
	 */
	public void saveSnapshot(String fileName) {
		saveBoundDataToFile(fileName);
	}

	/**
	 * Write the bound report data into a stream
	 * @param stream
	 */
	public void saveSnapshot(OutputStream stream) {
		saveBoundDataToStream(stream);
	}

	private String withMrfExtension(String name) {
		if (!name.toLowerCase().endsWith(MRF_EXTENSION)) {
			name = name + MRF_EXTENSION;
		}
		return name;
	}

	private String reportBaseName(String name) {
		File f = new File(name);
		name = f.getName();
		if (name.toLowerCase().endsWith(MRF_EXTENSION)) {
			// The match is case-insensitive, so "dir/Sales.MRF" gives "Sales".
			name = name.substring(0, name.toLowerCase().indexOf(MRF_EXTENSION));
		}
		return name;
	}

	/**
	 * Set the main report file to bind.
	 * @param reportFileName Path of the report file
	 */
	public void addReport(String reportFileName) {
		// e.g. "dir/a" stores "dir/a.mrf" as the file to load but "a" as the entry name, without
		// the extension.
		mainReportFile = withMrfExtension(reportFileName);
		this.reportFileName = new File(reportFileName).getName();
	}

	/**
	 * Bind the Link Reports for main report.
	 * @param reportFile LinkReport's FullPath
	 */
	public void addLinkReport(String reportFile) {
		addLinkReport(reportFile, reportBaseName(reportFile));
	}

	/**
	 * @param reportFile LinkReport's FullPath
	 * @param linkName Link name
	 */
	public void addLinkReport(String reportFile, String linkName) {
		// Keyed by path, so adding one file twice keeps only the last link name.
		linkReports.put(withMrfExtension(reportFile), linkName);
	}

	private void writeReportEntry(ZipOutputStream sZipStream, String reportFileName, byte[] reportContent) throws Exception{
		// reportCounter is never reset, so entry names stay distinct across binds on one engine,
		// e.g. REPORTS_0_sales.mrf and then REPORTS_1_detail.
		int resultCode = writeZipEntryStream(sZipStream, REPORTS_PREFIX + (reportCounter++) + "_" + reportFileName, new BufferedInputStream(new ByteArrayInputStream(reportContent)));
		if (resultCode == -2) {
			throw new Exception(Messages.MSG_FILE_NOT_FOUND + reportFileName + "\r\n" + Messages.MSG_BIND_STREAM_HINT);
		} else if (resultCode != 0) {
			throw new Exception(Messages.MSG_FILE_NOT_FOUND + reportFileName);
		}
	}

	private byte[] loadFileBytes(String reportFile, boolean first) throws Exception{
		String finalName = reportFile;
		File file = new File(finalName);
		boolean localExists = false;

		ReportLog.info(Messages.MSG_BIND_STREAM + reportFile + "[" + finalName + "]");
		localExists = file.exists();
		// Lookup order is the name as given, then realRootPath + name, then the main report's
		// directory. Backslashes in the fallback paths become '/'.
		if (!localExists) {
			//if not found, then try to search it in realRootPath
			finalName = realRootPath + reportFile;
			File real = new File(finalName = DataRecord2.stringReplace(finalName,"\\","/"));
			ReportLog.info(Messages.MSG_BIND_STREAM + reportFile + "[" + finalName + "]");
			if (!(localExists = real.exists()) && reportDirectory != null) {
				//try the directory of the main report
				real = new File(finalName = DataRecord2.stringReplace( reportDirectory + "/" + reportFile,"\\" ,"/"));
				ReportLog.info(Messages.MSG_BIND_STREAM + reportFile + "[" + finalName + "]");
				localExists = real.exists();
			}
			file = real;
		}
		if (localExists) {
			// The canonical path becomes timestamp, which registerClient reads after this returns.
			timestamp = file.getCanonicalPath();
			if (first) {
  			// Only the main report sets the directory used by later link lookups.
  			reportDirectory = file.getCanonicalFile().getParent();
			}
			byte[] reportContent = IoUtils.readAllBytes(new FileInputStream(timestamp));
			ReportLog.info(Messages.MSG_BIND_OK);
			return reportContent;
		}
		return null;
	}

	/**
	 * Hook for subclasses to supply report bytes; returns null by default.
	 */
	protected byte[] loadBytesHook(String reportFile) throws Exception{
		// Returns null by default, so the resource lookup finds nothing unless a subclass
		// overrides it.
		return null;
	}

	private byte[] loadResourceBytes(String reportFile, boolean first) throws Exception{
		String finalName = reportFile;
		boolean found = false;
		// The hook is tried with the name as given, then under rootPath, then beside the main
		// report. "//" is collapsed, so "/mr/" + "/a.mrf" gives "/mr/a.mrf".
		byte[] content = loadBytesHook(finalName);
		if (content != null) {
			found = true;
		} else {
			//search Resource at VirtualRoot
			finalName = rootPath + reportFile;
			finalName = DataRecord2.stringReplace(finalName, "\\", "/");
			finalName = DataRecord2.stringReplace(finalName, "//", "/");
			content = loadBytesHook(finalName);
			if (content != null) {
				found = true;
			}
		}
		if (!found && reportDirectory != null) {
			finalName = reportDirectory + "/" + reportFile;
			finalName = DataRecord2.stringReplace(finalName, "\\", "/");
			finalName = DataRecord2.stringReplace(finalName, "//", "/");
			content = loadBytesHook(finalName);
			if (content != null) {
				found = true;
			}
		}
		if (found) {
			timestamp = finalName;
			if (first) {
				File file = new File(finalName);
				reportDirectory = file.getParent();
			}
			ReportLog.info(Messages.MSG_BIND_OK);
			return content;
		}
		return null;
	}

	private byte[] loadReportBytes(String reportFile, boolean first) throws Exception {
		try {
			ReportLog.info(Messages.MSG_LOAD_REPORT + reportFile);
			byte[] rf = loadFileBytes(reportFile, first);
			if (rf == null) {
				rf = loadResourceBytes(reportFile, first);
			}
			if (rf != null) {
				return rf;
			}
			// Reaching here means neither lookup found the report. The log names the report and
			// the exception propagates to the caller.
			throw new Exception("");
		} catch (Exception e) {
			ReportLog.logError(Messages.MSG_FILE_NOT_FOUND + reportFile);
			throw e;
		}
	}
	
	/**
	 * Bind report and related data into byte array, the array can be saved to db or file.
	 * @return report bytes or null when error occurs
	 */
	public byte[] bind() {
		return bindBytes(null);
	}

	/**
	 * Bind report and related data into byte array, the array can be saved to db or file.
	 * @return report bytes or null when error occurs
	 */
	public byte[] bind(InputStream reportStream) {
		return bindBytes(reportStream);
	}

	/**
	 * Bind report and related data into byte array,
	 * The byte array can be saved to db or file.
	 * @return report data packet
	 */
	public byte[] bindBytes(InputStream reportStream) {
		// Binds datasets, relations, the optional stream, the main report and the link reports
		// into one zip image, which is then cached in boundData. Returns null when an error is
		// already pending or when any report cannot be loaded.
		LicenseChecker lc = LicenseChecker.createForMode();
		boolean restricted = lc.isRestricted();
		try {
			// Any message left in the shared error buffer makes every call return null, including
			// one left over from construction.
			if (ReportLog.errorBuffer.length() > 0) {
				return null;
			}
			// Once boundData is set, by a bind or by a loaded snapshot, later calls return it
			// unchanged. Datasets or reports added after that never reach the result.
			if (boundData != null) {
				return boundData;
			}
			ByteArrayOutputStream baos;
			ZipOutputStream sZipStream;
			int i = 0;
			// Cleared so that link reports are looked up beside this bind's main report, not
			// beside one from an earlier bind.
			reportDirectory = null;
			if (restricted) {
				if (!lc.isAllowedHost(lastTimestamp)) {
					return null;
				}
			}
			baos = new ByteArrayOutputStream();
			sZipStream = new ZipOutputStream(new BufferedOutputStream(baos));
			//write all datasets
			for (i = 0; i < dataSetMap.size(); i++) {
				String dataName = (String) dataSetMap.keySet().toArray()[i];
				Object dataSet = dataSetMap.get(dataName);
				if (dataSet instanceof String) {
					writeZipEntryString(sZipStream, DATASET_PREFIX + dataName, (String) dataSet);
				} else {
					writeZipEntry(sZipStream, DATASET_EX_PREFIX + dataName, ((DataPacket) dataSet).getBinaryData());
				}
			}
			for (i = 0; i < relations.size(); i++) {
				String relName = (String) relations.keySet().toArray()[i];
				writeZipEntryString(sZipStream, RELATION_PREFIX + relName, (String) relations.get(relName));
			}
			//The real content.
			if (reportStream != null && !restricted) {
				writeReportEntry(sZipStream, NOT_SPECIFIED, IoUtils.readAllBytes(reportStream));
			}
			// The main report must load before the link reports. Loading it with first=true sets
			// reportDirectory, and the link lookups fall back to that directory.
			if (!NOT_SPECIFIED.equals(mainReportFile)) {
				byte[] mainReport = loadReportBytes(mainReportFile, true);
				//Validate if restricted
				if (!lc.registerClient(timestamp, licenseCode)) {
					return null;
				}
				writeReportEntry(sZipStream, reportFileName, mainReport);
			}
			// Prepare and write Link Reports
			Enumeration rpIterator = linkReports.keys();
			while (rpIterator.hasMoreElements()) {
				String linkReportFile = (String) rpIterator.nextElement();
				byte[] linkReportBytes = loadReportBytes(linkReportFile, false);
				//Validate if restricted
				if (!lc.registerClient(timestamp, licenseCode)) {
					return null;
				}
				// The entry is named by the link name, not the file path. Two paths with the same
				// link name give two entries that differ only by the counter.
				writeReportEntry(sZipStream, ((String) linkReports.get(linkReportFile)), linkReportBytes);
			}
			// Set only after the reports are written, because the main report entry above is named
			// with the short reportFileName.
			reportFileName = mainReportFile;
			//Entry "Enc" marks trial or non-trial binding
			byte[] engXML = new byte[]{'E', 'n', 'c'};
			byte[] dataTrial = new byte[]{'T', 'r', 'i', 'a', 'l', 'V', 'e', 'r', 's', 'i', 'o', 'n'};
			byte[] dataNonTrial = new byte[]{'N', 'o', 'n', 'T', 'r', 'i', 'a', 'l', 'V', 'e', 'r', 's', 'i', 'o', 'n'};
			if (restricted) {
				writeZipEntryString(sZipStream, new String(engXML), new String(dataTrial));
			} else {
				writeZipEntryString(sZipStream, new String(engXML), new String(dataNonTrial));
			}
			sZipStream.close();
			boundData = baos.toByteArray();
			ReportLog.info(Messages.MSG_BIND_DONE);//Bind done !
			return boundData;
		} catch (Exception e) {
			ReportLog.logException(Messages.MSG_BIND_ERROR, e);
			return null;
		} finally {
			// Runs on every exit, including the early null returns.
			bindParams.clear();
		}
	}

	/**
	 * Unzip the first entry of the data into a string
	 */
	private String unzipBytesToString(byte[] zippedStringData) throws IOException {
		// Only the first entry is read, and it is decoded with the platform default charset.
		ZipInputStream inStream = new ZipInputStream(new ByteArrayInputStream(zippedStringData));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		inStream.getNextEntry();
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = inStream.read(buffer)) != -1) {
			baos.write(buffer, 0, count);
		}
		inStream.close();
		baos.close();
		return new String(baos.toByteArray());
	}

	private String urlDecode(String s, String enc) throws UnsupportedEncodingException {
		boolean needToChange = false;
		StringBuffer sb = new StringBuffer();
		int numChars = s.length();
		int i = 0;
		if (enc.length() == 0) {
			throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
		}
		while (i < numChars) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				i++;
				needToChange = true;
				break;
			case '%':
				try {
					// Runs of %XX are collected into one byte array so that multibyte characters
					// decode together. (numChars - i) / 3 bounds the byte count. For example,
					// "%E4%B8%AD" gives 3 bytes, which decode to one character in UTF-8.
					byte[] bytes = new byte[(numChars - i) / 3];
					int pos = 0;
					// A '%' with fewer than two characters after it skips this loop and is
					// rejected below, e.g. "%4".
					while (((i + 2) < numChars) && (c == '%')) {
						bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
						i += 3;
						if (i < numChars) {
							c = s.charAt(i);
						}
					}
					if ((i < numChars) && (c == '%')) {
						throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
					}
					sb.append(new String(bytes, 0, pos, enc));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
				}
				needToChange = true;
				break;
			default:
				sb.append(c);
				i++;
				break;
			}
		}
		// Returns the input itself when no '+' or '%' occurred.
		return (needToChange ? sb.toString() : s);
	}

	/** 
	 * Set the postBackStr and decode it to get parameters.
	 * Once set the postBackStr, you can get values in PostBackStr by invoke GetParameter() or GetParameterArray().
	 * @param postBackStr definition of parameters will pass to designer.
	 */
	public void setPostBackStr(String postBackStr) {
		String decodedStr = null;
		try {
			// The input is Base64 of a zip whose first entry holds "k=v&k=v" text. An IOException
			// is logged and no parameters are added.
			decodedStr = unzipBytesToString(Base64.decode(postBackStr.getBytes()));
		} catch (IOException e) {
			ReportLog.logException("PostBackStr invalid: ", e);
			return;
		}
		ReportLog.log("Parsing post-back info:");
		StringTokenizer st1 = new StringTokenizer(decodedStr, "&");
		while (st1.hasMoreTokens()) {
			// StringTokenizer skips empty tokens, so "a=" gives value "" and "a=b=c" gives value
			// "b". Pairs without a key are dropped.
			StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");
			String key = "", value = "";
			if (st2.hasMoreTokens()) { // key
				key = st2.nextToken();
			}
			if (st2.hasMoreTokens()) { // value
				value = st2.nextToken();
			}
			if (!"".equals(key)) {
				// Values are stored still URL-encoded and are decoded on read.
				postBackParser.addParam(key, value);
			}
		}
		ReportLog.log("End parsing post-back info:");
	}

	/**
	 * Retrieve a single parameter's value decoded from PostBackStr.
	 * Eg.: If PostBackURL is "MR.PHP?id=1&table=abc" , GetParameter("table") will return "abc".
	 * @param key parameter name
	 * @return parameter value
	 */
	public String getParameter(String key) {
		try {
			// Decodes as GBK. An unsupported charset yields an error text instead of an exception.
			return getParameter(key, "GBK");
		} catch (UnsupportedEncodingException e) {
			return "Error: UnsupportedEncodingException";
		}
	}

	/**
	 * Retrieve a single parameter's value decoded from PostBackStr.
	 * @param key parameter name
	 * @param charset URL Decoding charset
	 * @return parameter value
	 */
	public String getParameter(String key, String charset) throws UnsupportedEncodingException {
		String s = postBackParser.getRawParam(key);
		return urlDecode(s, charset);
	}

	/**
	 * Get a string array of parameters whose name are same,
	 * eg.: The PostBackURL is "MR.PHP?CityName=BeiJing&CityName=TianJin"
	 * @param key parameter name
	 * @return parameter values
	 */
	public String[] getParameterArray(String key) {
		try {
			return getParameterArray(key, "GBK");
		} catch (UnsupportedEncodingException e) {
			return new String[]{"Error: UnsupportedEncodingException"};
		}
	}

	/**
	 * Get a string array of parameters whose name are same
	 * @param key parameter name
	 * @param charset charset
	 * @return parameter values
	 */
	public String[] getParameterArray(String key, String charset) throws UnsupportedEncodingException {
		String[] s = postBackParser.getParams(key);
		for (int i = 0; i < s.length; i++) {
			// Decodes the returned array in place.
			s[i] = urlDecode(s[i], charset);
		}
		return s;
	}

	/**
	 * Names of all post-back parameters.
	 */
	public String[] getParameterNames() {
		return postBackParser.getNames();
	}

	/**
	 * Wrap a message into a hidden TextArea with id "MR_POSTBACK_INTERNAL_MESSAGE".
	 * @param message user custom message
	 */
	public String wrapFeedbackMsg(String message) {
		return "<TEXTAREA style=\"display:none\" id=\"MR_POSTBACK_INTERNAL_MESSAGE\">" + message + "</TEXTAREA>";
	}
}
