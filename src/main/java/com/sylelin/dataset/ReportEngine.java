/*
 * Declares the contract for a report engine, as its method signatures show. Data goes in as named
 * data sets taken from a JDBC ResultSet, DataRecord2 records, collections, a string of XML or an
 * object model, and addRelation links a data set to a field. The bind overloads return bytes,
 * createViewer returns text, and exportFile reports success as a boolean. The many setters and the
 * save and load pairs for bound data and snapshots configure and persist engine state. The
 * declarations fix no call order.
 */
package com.sylelin.dataset;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Collection;

public interface ReportEngine {
    /**
     * Interface fields are implicitly public, static and final, so the written modifiers change
     * nothing and every implementer shares this one constant.
     */
    public final static String OBJECT_NAME = "MR_ENGINE_OBJECT";

    String info();

    void initProp(String name);

    void initProp(InputStream is);

    /**
     * Each addDataSet overload returns an int whose meaning is left to the implementation.
     */
    int addDataSet(String name, ResultSet rs);

    /**
     * Variant that converts the text of the result set from the charset fromCharSet to toCharSet.
     */
    int addDataSet(String name, ResultSet rs, String fromCharSet, String toCharSet);

    int addDataSet(String name, DataRecord2 dr);

    int addDataSet(String name, DataRecord2[] drs);

    int addDataSet(String name, Collection coll);

    /**
     * Here the data set arrives as a String, unlike the ResultSet and record overloads.
     */
    int addDataSet(String name, String datasetXML);

    int addModel(String name, Object o);

    /**
     * With level 1, the tables of nested collections are named after their owner's class as well;
     * the shorter overload supplies its own default.
     */
    int addDataSetEx(String name, Collection coll, int level);

    int addDataSetEx(String name, Collection coll);

    /**
     * level is passed on as in addDataSetEx.
     */
    int addModelEx(String name, Object o, int level);

    int addModelEx(String name, Object o);

    /**
     * Links the relation named name to the data set datasetName through field.
     */
    void addRelation(String name, String datasetName, String field);

    String getXMLData(String name);

    void saveDataSetToFile(String datasetName, String fileName);

    void saveXMLDataToFile(String name, String fileName);

    String getBoundDataText();

    /**
     * The four bind overloads differ only in how the report is identified: by name, by report and
     * source file names, by stream, or not at all.
     */
    byte[] bind(String name);

    byte[] bind(String reportFile, String sourceFileName);

    byte[] bind(InputStream is);

    byte[] bind();

    String createViewer(String param);

    String createViewer();

    /**
     * Java names are case-sensitive, so this is a separate method from createViewer and every
     * implementer must provide both.
     */
    String CreateViewer();

    /**
     * The shorter overloads leave out the export options or the account name and password, so
     * implementations fill in their own defaults.
     */
    boolean exportFile(String path, String options, String user, String pass);

    boolean exportFile(String path, String options);

    boolean exportFile(String path, String user, String pass);

    boolean exportFile(String path);

    /**
     * The addMRDataSet overloads mirror addDataSet and add one that takes a DataSet directly.
     */
    int addMRDataSet(String shortname, DataSet ds);

    int addMRDataSet(String shortname, ResultSet rs);

    int addMRDataSet(String shortname, Collection coll);

    /**
     * This overload and the two DataRecord2 ones name the first parameter name, not shortname; the
     * parameter name has no effect on callers.
     */
    int addMRDataSet(String name, String datasetXML);

    int addMRDataSet(String shortname, ResultSet rs, String fromCharSet, String toCharSet);

    int addMRDataSet(String name, DataRecord2 dr);

    int addMRDataSet(String name, DataRecord2[] drs);

    /**
     * Parallels addDataSetEx: one overload takes a level and one does not.
     */
    int addDataSetFromCollection(String shortname, Collection coll);

    int addDataSetFromCollection(String shortname, Collection coll, int level);

    /**
     * Removes by the name used when the data set was added.
     */
    void removeMRDataSet(String name);

    /**
     * The int is a flag interpreted by the implementation.
     */
    void setUnicodeOption(int type);

    void setResetRS(boolean isReset);

    void setRootPath(String rootPath);

    void setRealRootPath(String rootPath);

    void setId(String id);

    void setShowNow(boolean showNow);

    void setWidth(String width);

    void setHeight(String height);

    void setSimple(boolean isSimple);

    void setVersion(String version);

    void setReportCenter(String reportCenter);

    /**
     * The viewer type is an int flag whose values the implementation defines.
     */
    void setViewerType(int viewerType);

    void setShowPrintSetup(String showPrintSetup);

    void setEmbedData(boolean embedData);

    void setInvisibleButtons(String invisibleButtons);

    void setShowProgressDialog(boolean show);

    void setMultiLanguage(boolean isMultiLanguage);

    void setCabPath(String cabPath);

    void setPostBackURL(String postBackURL);

    void setPostBackTarget(String postBackTarget);

    void setPostBackTimeout(int timeout);

    void setWrapParams(boolean wrapParams);

    void setCanEdit(boolean canEdit);

    /**
     * The before, after and on setters all take a String each, for the implementation to attach to
     * the matching viewer event.
     */
    void setAfterExport(String afterExport);

    void setAfterPageChange(String afterPageChange);

    void setAfterPostBack(String afterPostBack);

    void setAfterPrint(String afterPrint);

    void setAfterZoomChange(String afterZoomChange);

    void setBeforeExport(String beforeExport);

    void setBeforePageChange(String beforePageChange);

    void setBeforePostBack(String beforePostBack);

    void setBeforePrint(String beforePrint);

    void setBeforeZoomChange(String beforeZoomChange);

    void setOnMouseEnterObject(String onMouseEnterObject);

    void setOnMouseLeaveObject(String onMouseLeaveObject);

    void setOnObjectClick(String onObjectClick);

    void setOnMouseMove(String onMouseMove);

    void setOnObjectCanEdit(String onObjectCanEdit);

    void setOnObjectEdited(String onObjectEdited);

    void setHideCodeBase(boolean hideCodeBase);

    /**
     * Bound data and snapshots can each be saved and loaded through either a stream or a file
     * name.
     */
    void saveBoundDataToStream(OutputStream os);

    void loadBoundDataFromStream(InputStream is);

    void saveBoundDataToFile(String name);

    void loadBoundDataFromFile(String name);

    void addReport(String name);

    void addLinkReport(String name);

    void addLinkReport(String name, String paras);

    void loadSnapshot(String name);

    void loadSnapshot(InputStream is);

    void saveSnapshot(OutputStream os);

    void saveSnapshot(String name);

    void setPostBackStr(String str);

    /**
     * Request parameters can be read as a single value or an array, and their names can be listed.
     */
    String getParameter(String name);

    String[] getParameterArray(String name);

    String[] getParameterNames();

    String wrapFeedbackMsg(String msg);
}
