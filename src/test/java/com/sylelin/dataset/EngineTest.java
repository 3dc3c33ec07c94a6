package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sylelin.codec.Base64;
import com.sylelin.codec.IoUtils;

public class EngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void reports() throws Exception {
		dir = tmp.getRoot();
		write("Main.mrf", "MAIN".getBytes());
		write("Link.mrf", "LINK".getBytes());
		write("Trial.mrf", new byte[]{(byte) 241, 1});
	}

	private void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	/** Names and contents of the entries of a bound zip. */
	public static List entries(byte[] zip) throws Exception {
		List list = new ArrayList();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry e;
		while ((e = in.getNextEntry()) != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) data.write(b, 0, n);
			list.add(e.getName() + "=" + new String(data.toByteArray()));
		}
		return list;
	}

	static String entryNames(byte[] zip) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Object e : entries(zip)) sb.append(((String) e).substring(0, ((String) e).indexOf('='))).append(' ');
		return sb.toString();
	}

	@Test
	public void datasetsAreAddedInEveryForm() throws Exception {
		Connection con = TestData.connection();
		ReportEngine2 engine = new ReportEngine2();
		assertEquals(2, engine.addDataSet("items", TestData.items(con)));
		assertEquals(4, engine.addMRDataSet("items", TestData.items(con), null, null));
		assertEquals(2, engine.addMRDataSet("rs", TestData.items(con)));
		assertEquals(2, engine.addDataSet("people", TestData.records()));
		assertEquals(1, engine.addDataSet("one", TestData.records()[0]));
		assertEquals(1, engine.addMRDataSet("one2", TestData.records()[0]));
		assertEquals(2, engine.addMRDataSet("people2", TestData.records()));
		DataSet ds = new DataSet();
		ds.addRows(TestData.records());
		assertEquals(2, engine.addMRDataSet("ds", ds));
		assertEquals(2, engine.addDataSet("orders", TestData.orders()));
		assertEquals(2, engine.addMRDataSet("orders2", TestData.orders()));
		assertEquals(1, engine.addModel("model", TestData.orders().get(0)));
		assertEquals(2, engine.addDataSetEx("ex", TestData.orders()));
		assertEquals(2, engine.addDataSetEx("ex1", TestData.orders(), 1));
		assertEquals(1, engine.addModelEx("modelEx", TestData.orders().get(1)));
		assertEquals(1, engine.addModelEx("modelEx1", TestData.orders().get(1), 1));
		assertEquals(2, engine.addDataSetFromCollection("coll", TestData.orders()));
		assertEquals(2, engine.addDataSetFromCollection("coll1", TestData.orders(), 1));
		assertEquals(0, engine.addDataSet("xml", "<DATAPACKET/>"));
		assertEquals(0, engine.addMRDataSet("xml2", "<DATAPACKET/>"));
		engine.addRelation("items", "ID", "ID");
		engine.removeMRDataSet("xml2");
		engine.setUnicodeOption(1);
		engine.setResetRS(false);
		assertEquals(2, engine.addDataSet("uni", TestData.records()));
		assertTrue(engine.getXMLData("uni").contains("string.uni"));

		assertTrue(engine.getXMLData("items").contains("<ROW F1=\"2\""));
		assertEquals(4, engine.getXMLData("items").split("<ROW ").length - 1);
		assertEquals("<DATAPACKET/>", engine.getXMLData("xml"));
		assertEquals("", engine.getXMLData("xml2"));
		assertTrue(engine.getXMLData("Lines").contains("=\"Pad\""));
		assertTrue(engine.getXMLData("TestData$Order_Lines").contains("fieldname=\"product\""));
		assertTrue(engine.getXMLData("model").contains("=\"Ann\""));
		con.close();
	}

	@Test
	public void datasetXmlIsSavedToAFile() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		engine.addDataSet("people", TestData.records());
		File f = new File(dir, "people.xml");
		engine.saveXMLDataToFile("people", f.getPath());
		assertEquals(engine.getXMLData("people"), new String(IoUtils.readFile(f)));
		File g = new File(dir, "people2.xml");
		engine.saveDataSetToFile("people", g.getPath());
		assertEquals(engine.getXMLData("people"), new String(IoUtils.readFile(g)));
	}

	@Test
	public void bindZipsDatasetsRelationsAndReports() throws Exception {
		Connection con = TestData.connection();
		ReportEngine2 engine = new ReportEngine2();
		engine.addDataSet("items", TestData.items(con));
		engine.addDataSet("xml", "<DATAPACKET/>");
		engine.addRelation("items", "ID", "ID");
		engine.setRealRootPath(dir.getPath());
		List entries = entries(engine.bind("Main"));
		assertTrue(entries.contains("DATASETS_xml=<DATAPACKET/>"));
		assertTrue(entries.contains("DATASETS_EX_items=" + engine.getXMLData("items")));
		assertTrue(entries.contains("RELATIONS_items&&ID=ID"));
		assertTrue(entries.contains("REPORT_Main=MAIN"));
		assertEquals(4, entries.size());
		assertEquals("REPORT_Main ", entryNames(new ReportEngine2().bind("Main", new File(dir, "Main").getPath())));

		ReportEngine2 linked = new ReportEngine2();
		linked.addDataSet("people", TestData.records());
		linked.addReport(new File(dir, "Main").getPath());
		linked.addLinkReport(new File(dir, "Link.mrf").getPath());
		entries = entries(linked.bind());
		assertTrue(entries.contains("REPORTS_0_Main=MAIN"));
		assertTrue(entries.contains("REPORTS_1_Link=LINK"));
		assertTrue(entries.contains("Enc=NonTrialVersion"));

		ReportEngine2 streamed = new ReportEngine2();
		assertEquals("REPORTS_0_NOT_SPECIFIED=STREAM Enc=NonTrialVersion",
				entries(streamed.bind(new ByteArrayInputStream("STREAM".getBytes()))).get(0) + " " + entries(streamed.bind()).get(1));
		con.close();
	}

	@Test
	public void bindRefusesAReportStartingWith241AndAMissingOne() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		assertNull(engine.bind("Trial", new File(dir, "Trial.mrf").getPath()));
		assertTrue(ReportLog.errorBuffer.toString().contains(Messages.MSG_BIND_STREAM_HINT));

		engine = new ReportEngine2();
		assertNull(engine.bind("Nope", new File(dir, "Nope").getPath()));
		assertTrue(ReportLog.errorBuffer.toString().contains(Messages.MSG_FILE_NOT_FOUND));

		engine = new ReportEngine2();
		engine.addReport(new File(dir, "Trial").getPath());
		assertNull(engine.bind());
	}

	@Test
	public void viewerHtmlCarriesSettersAndBoundData() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		byte[] bound = engine.bind("Main", new File(dir, "Main").getPath());
		engine.setWidth("50%");
		engine.setHeight("300px");
		engine.setCanEdit(false);
		engine.setAfterPrint("onPrint");
		engine.setShowNow(false);
		engine.setCabPath("/cab");
		engine.setPostBackTimeout(9);
		String html = engine.createViewer();
		assertTrue(html.startsWith("<OBJECT id=\"MRViewer\""));
		assertTrue(html.contains("width=\"50%\" height=\"300px\""));
		assertTrue(html.contains("codebase=\"/cab/MRViewer.cab#version="));
		assertTrue(html.contains("<PARAM NAME=\"CanEdit\" VALUE=\"false\"/>"));
		assertTrue(html.contains("<PARAM NAME=\"AfterPrint\" VALUE=\"onPrint\"/>"));
		assertTrue(html.contains("<PARAM NAME=\"PostBackTimeout\" VALUE=\"9\"/>"));
		assertTrue(html.contains(">" + DataRecord2.base64Encode(bound) + "</TEXTAREA>"));
		assertFalse(html.contains("Preview()"));
		assertFalse(html.contains("ErrMessage"));
		assertEquals(html, engine.CreateViewer());

		engine = new ReportEngine2();
		engine.bind("Main", new File(dir, "Main").getPath());
		html = engine.createViewer("Id=Rep1;Width=10px;ShowNow=true;Simple=true;ReportCenter=Center.jsp");
		assertTrue(html.startsWith("<OBJECT id=\"Rep1\""));
		assertTrue(html.contains("width=\"10px\" height=\"100%\""));
		assertTrue(html.contains("<PARAM NAME=\"Simple\" VALUE=\"true\"/>"));
		assertTrue(html.contains("<PARAM NAME=\"ReportCenter\" VALUE=\"/Center.jsp\"/>"));
		assertTrue(html.contains("document.all(\"Rep1\").Preview();"));
		assertFalse(engine.createViewer("Id=Rep1;ShowNow=false").contains("Preview()"));
	}

	@Test
	public void viewerShowsErrorsAsErrMessage() throws Exception {
		String html = new ReportEngine2().createViewer();
		assertTrue(html.contains("<PARAM NAME=\"ErrMessage\" VALUE=\"" + Messages.MSG_ERR_MESSAGE_PREFIX + Messages.MSG_NO_BOUND_DATA));
	}

	@Test
	public void boundDataIsSavedAndLoadedBack() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		engine.addDataSet("people", TestData.records());
		byte[] bound = engine.bind("Main", new File(dir, "Main").getPath());
		File file = new File(dir, "bound.dat");
		engine.saveBoundDataToFile(file.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.saveBoundDataToStream(out);
		assertArrayEquals(bound, out.toByteArray());
		File snap = new File(dir, "snap.dat");
		engine.saveSnapshot(snap.getPath());
		out = new ByteArrayOutputStream();
		engine.saveSnapshot(out);
		assertArrayEquals(bound, out.toByteArray());

		ReportEngine2 other = new ReportEngine2();
		other.loadBoundDataFromFile(file.getPath());
		assertEquals(DataRecord2.base64Encode(bound), other.getBoundDataText());
		other = new ReportEngine2();
		other.loadBoundDataFromStream(new ByteArrayInputStream(bound));
		assertEquals(DataRecord2.base64Encode(bound), other.getBoundDataText());
		other = new ReportEngine2();
		other.loadSnapshot(snap.getPath());
		assertEquals(DataRecord2.base64Encode(bound), other.getBoundDataText());
		other = new ReportEngine2();
		other.loadSnapshot(new FileInputStream(snap));
		assertEquals(DataRecord2.base64Encode(bound), other.getBoundDataText());
		assertNull(new ReportEngine2().getBoundDataText());
	}

	/** The post-back string the viewer sends: the base64 of a zip holding the query. */
	static String postBack(String query) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("params"));
		zip.write(query.getBytes());
		zip.close();
		return new String(Base64.encode(bytes.toByteArray()));
	}

	@Test
	public void postBackParametersAreRead() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		engine.setPostBackStr(postBack("a=1&b=x&b=y+z&c=%41%42"));
		assertEquals("1", engine.getParameter("a"));
		assertEquals("AB", engine.getParameter("c"));
		assertEquals("", engine.getParameter("none"));
		assertArrayEquals(new String[]{"x", "y z"}, engine.getParameterArray("b"));
		assertArrayEquals(new String[0], engine.getParameterArray("none"));
		assertArrayEquals(new String[]{"a", "b", "c"}, engine.getParameterNames());
		assertEquals("<TEXTAREA style=\"display:none\" id=\"MR_POSTBACK_INTERNAL_MESSAGE\">done</TEXTAREA>", engine.wrapFeedbackMsg("done"));
	}
}
