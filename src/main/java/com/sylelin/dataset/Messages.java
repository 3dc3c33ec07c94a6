package com.sylelin.dataset;

/**
 * Log texts of the engine. The _PREFIX and _SUFFIX texts are joined with what their callers put
 * between them, so they end or begin with the words that lead to it.
 */
public class Messages {

	// Data records and packets
	public static final String BASE64_ERROR = "Base64 encoding failed: ";
	public static final String COLLECTION_METHOD_ERROR = "Reading a getter of a collection element failed: ";
	public static final String COLLECTION_RECURSE_ERROR = "Walking a nested collection failed: ";
	public static final String COLLECTION_TO_XML_ERROR = "Converting a collection to a data packet failed: ";
	public static final String DATA_RECORD_ERROR = "Converting data records to a data packet failed: ";
	public static final String MODEL_RECURSE_ERROR = "Walking a model object failed: ";
	public static final String PACKET_ERROR = "Converting a result set to a data packet failed: ";
	public static final String RESULT_SET_ERROR = "Reading the result set failed: ";
	public static final String ROW_ERROR = "Reading a row of the result set failed: ";
	public static final String ROW_LOG_PREFIX = "Row ";

	// Engine
	public static final String MSG_LOADING_PROPERTIES = "Loading engine properties.";
	public static final String MSG_PROPERTIES_LOADED = "Engine properties loaded.";
	public static final String MSG_ENGINE_INIT = "Report engine initialized.";
	public static final String MSG_CONSTRUCT_FAILED = "Construct report engine failed: ";
	public static final String MSG_ROOT_PATH_SET = "Root path set to: ";
	public static final String MSG_REPORT_PATH_SET = "Report path set to: ";
	public static final String MSG_REAL_ROOT_PATH_SET = "Real root path set to: ";
	public static final String MSG_INIT_PROP_FILE = "Load config options from file: ";
	public static final String MSG_INIT_PROP_NOT_FOUND = "Config file not found, settings unchanged: ";
	public static final String MSG_ADD_DATASET = "Add dataset: ";
	public static final String MSG_ADD_DATASET_EX = "Add dataset from collection: ";
	public static final String MSG_ADD_DATASET_FAILED = "Add dataset failed: ";
	public static final String MSG_ADD_MODEL_EX = "Add model: ";
	public static final String MSG_ADD_RELATION = "Add relation: ";
	public static final String MSG_GET_XML_FAILED = "Get dataset XML failed: ";
	public static final String MSG_SAVE_XML_FAILED = "Save dataset XML failed: ";
	public static final String MSG_BIND_FILE = "Bind file: ";
	public static final String MSG_BIND_STREAM = "Bind stream: ";
	public static final String MSG_BIND_STREAM_HINT = "The report file is not accepted by this edition of the engine.";
	public static final String MSG_BIND_OK = "Report read.";
	public static final String MSG_BIND_DONE = "Bind done.";
	public static final String MSG_BIND_ERROR = "Bind error: ";
	public static final String MSG_BIND_FAILED_PREFIX = "Bind failed for report ";
	public static final String MSG_BIND_FAILED_SUFFIX = " from file ";
	public static final String MSG_FILE_NOT_FOUND = "File not found: ";
	public static final String MSG_LOAD_REPORT = "Load report: ";
	public static final String MSG_NO_BOUND_DATA = "There is no bound report data.";
	public static final String MSG_ERR_MESSAGE_PREFIX = "Report engine error: ";
	public static final String MSG_VIEWER_CREATED = "Create viewer done.";
	public static final String MSG_VIEWER_FAILED = "Create viewer failed: ";
	public static final String MSG_SNAPSHOT_VIEWER_FAILED = "Create viewer from snapshot failed: ";
	public static final String MSG_NO_DATA_TO_EXPORT = "There is no report data to export.";
	public static final String MSG_EXPORT_TEMP = "Export to temporary file: ";
	public static final String MSG_EXPORT_OPTIONS = "Export options: ";
	public static final String MSG_EXPORT_SOURCE = "Export source data: ";
	public static final String MSG_EXPORT_FAILED = "Export failed: ";
	public static final String MSG_STREAM_OUT_PATH = "Stream out, request URL: ";
	public static final String MSG_STREAM_OUT_USER = "Stream out, user: ";
	public static final String MSG_STREAM_OUT_PASSWORD = "Stream out, password: ";
	public static final String MSG_STREAM_OUT_FORMAT = "Stream out, export format: ";

	// Servlet engine
	public static final String PROPERTIES_LOAD_ERROR = "Load properties failed: ";
	public static final String PROPERTIES_LOAD_ERROR_SUFFIX = ", the settings loaded before stay in use.";
	public static final String FETCH_STREAM_ERROR = "Fetch stream failed: ";

	// Export server client
	public static final String UNKNOWN_HOST_ERROR = "Unknown export server host: ";
	public static final String CONNECT_REFUSED_EXPORT = "Export server refused the connection at ";
	public static final String CONNECT_REFUSED_HTML_EXPORT = "Export server refused the HTML export at ";
	public static final String CONNECT_REFUSED_VIEWER = "Export server refused the viewer request at ";
	public static final String EXPORT_ERROR = "Export through the export server failed: ";
	public static final String EXPORT_HTML_CONNECTING = "HTML export: connected.";
	public static final String EXPORT_HTML_SENDING = "HTML export: sending request.";
	public static final String EXPORT_HTML_RECEIVING = "HTML export: receiving reply.";
	public static final String EXPORT_HTML_DONE = "HTML export: done.";
	public static final String EXPORT_HTML_ERROR = "HTML export failed: ";
	public static final String VIEWER_CONNECTING = "HTML viewer: connected.";
	public static final String VIEWER_SENDING = "HTML viewer: sending request.";
	public static final String VIEWER_RECEIVING = "HTML viewer: receiving reply.";
	public static final String VIEWER_DONE = "HTML viewer: done.";
	public static final String CREATE_VIEWER_ERROR = "Create HTML viewer failed: ";
	public static final String PIC_CONNECTING = "Pictures: connected.";
	public static final String PIC_SENDING = "Pictures: sending request.";
	public static final String PIC_RECEIVING = "Pictures: receiving reply.";
	public static final String PIC_DONE = "Pictures: done.";
	public static final String LOAD_SNAP_ERROR = "Load data snapshot failed: ";
}
