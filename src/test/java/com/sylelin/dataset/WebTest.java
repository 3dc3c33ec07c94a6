package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.sylelin.codec.IoUtils;

public class WebTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private MockServletContext context;
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;
	private MockPageContext page;

	@BeforeClass
	public static void exportServer() throws Exception {
		ExportTest.exportServer();
	}

	private void write(String name, String text) throws Exception {
		File f = new File(root, name);
		// Creates folders such as WEB-INF and reports before writing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
	}

	/** A web app: its settings, a report under /reports, and a request for /app/view.jsp. */
	@Before
	public void webApp() throws Exception {
		root = tmp.getRoot();
		write("WEB-INF/MREngine.prop", "Host=localhost\nPort=" + ServerConfig.getPort() + "\nCabPath=/app/cab/\n");
		write("reports/Main.mrf", "MAIN");
		// Resources come from the temp folder, so real paths resolve under root.
		context = new MockServletContext(root.toURI().toString(), new FileSystemResourceLoader());
		request = new MockHttpServletRequest(context, "GET", "/app/view.jsp");
		// The viewer HTML and the accepted picture URLs are built from the context path /app.
		request.setContextPath("/app");
		request.setServletPath("/view.jsp");
		request.setRemoteAddr("client-host");
		request.addParameter("q", "from request");
		response = new MockHttpServletResponse();
		page = new MockPageContext(context, request, response);
	}

	@Test
	public void initReadsSettingsPostBackAndRegistersTheEngine() throws Exception {
		// a comes from the post-back and q from the request; both are readable.
		request.addParameter("MR_TEXTAREA_INTERNAL_POSTBACK", EngineTest.postBack("a=1&b=x&b=y"));
		ServletViewerEngine engine = new ServletViewerEngine();
		engine.init(page);
		assertSame(engine, request.getAttribute(ReportEngine.OBJECT_NAME));
		assertEquals("/app/cab/", ServerConfig.getCabPath());
		assertEquals("1", engine.getParameter("a"));
		assertEquals("from request", engine.getParameter("q"));
		// A missing name gives "" from getParameter and an empty array from getParameterArray.
		assertEquals("", engine.getParameter("none"));
		assertArrayEquals(new String[]{"x", "y"}, engine.getParameterArray("b"));
		assertArrayEquals(new String[]{"from request"}, engine.getParameterArray("q"));
		assertArrayEquals(new String[0], engine.getParameterArray("none"));
		// With a post-back present, only its names are listed; q from the request is not.
		assertArrayEquals(new String[]{"a", "b"}, engine.getParameterNames());

		request = new MockHttpServletRequest(context);
		request.addParameter("q", "from request");
		ServletViewerEngine plain = new ServletViewerEngine();
		plain.init(request, response, context);
		assertSame(plain, request.getAttribute(ReportEngine.OBJECT_NAME));
		// Without a post-back, the request's own names are listed.
		assertArrayEquals(new String[]{"q"}, plain.getParameterNames());

		ServletViewerEngine rooted = new ServletViewerEngine();
		// The second argument is a folder under the web root where reports are looked up.
		rooted.init(page, "reports");
		rooted.addDataSet("people", TestData.records());
		List entries = EngineTest.entries(rooted.bind("Main", null));
		assertTrue(entries.contains("REPORT_Main.mrf=MAIN"));
		String html = rooted.createViewer();
		// URLs join the context path, the report folder and CabPath from the settings.
		assertTrue(html.contains("<PARAM NAME=\"ReportCenter\" VALUE=\"/app/reports/ReportCenter.jsp\"/>"));
		assertTrue(html.contains("codebase=\"/app/cab/MRViewer.cab"));
		// A report missing from the folder binds to null.
		assertNull(new ServletViewerEngine() {{ init(page, "reports"); }}.bind("None", null));
	}

	@Test
	public void snapshotViewerSavesTheDataAndAsksTheServerForTheHtml() throws Exception {
		File old = new File(root, "reports/ExportFiles/old");
		old.mkdirs();
		// 31 minutes old, so the clean-up started by the viewer should remove it.
		old.setLastModified(System.currentTimeMillis() - 31 * 60000L);
		ServletViewerEngine engine = new ServletViewerEngine();
		engine.init(page, "reports");
		byte[] bound = engine.bind("Main", null);
		// Viewer type 1 makes createViewer save a snapshot and return HTML with an iframe.
		engine.setViewerType(1);
		String html = engine.createViewer();
		String session = request.getSession().getId();
		assertTrue(html, html.startsWith("<div class=\"html-viewer\" data-root=\"/app/reports/\""));
		// Snapshots go under ExportFiles/<session id>/<report>, so sessions do not overwrite each
		// other.
		assertTrue(html.contains("<iframe src=\"/app/reports/ExportFiles/" + session + "/Main/Main.htm\">"));
		File snap = new File(root, "reports/ExportFiles/" + session + "/Main/DataSnap.dat");
		// DataSnap.dat holds the bound bytes unchanged.
		assertArrayEquals(bound, IoUtils.readFile(snap));
		assertTrue(new File(root, "reports/ExportFiles/blank.png").exists());
		html = engine.createViewer("Id=Snap;Width=5px;PostBackURL=back.jsp");
		assertTrue(html, html.contains("<!-- Id=Snap;Width=5px;PostBackURL=back.jsp | "));
		// Clean-up runs on its own thread; waits up to 5 s.
		for (int i = 0; i < 50 && old.exists(); i++) Thread.sleep(100);
		assertFalse(old.exists());
	}

	@Test
	public void streamOutAnswersRefreshPicturesAndExports() throws Exception {
		request.addParameter("DO_REFRESH", "true");
		ServletViewerEngine.streamOut(request, response, context);
		// DO_REFRESH is answered with nothing but a script that reloads the parent page.
		assertEquals("<script language=javascript>parent.location.reload();</script>", response.getContentAsString());

		File pic = new File(root, "pic.png");
		write("pic.png", "PNG");
		request = new MockHttpServletRequest(context);
		request.addParameter("CMD", "GetPicture");
		request.addParameter("SourceType", "FILE");
		request.addParameter("Source", pic.getPath());
		response = new MockHttpServletResponse();
		ServletViewerEngine.streamOut(new MockPageContext(context, request, response));
		// Picture data comes back encoded inside this textarea.
		String area = "<TEXTAREA id=\"MR_POSTBACK_INTERNAL_RESULT\" name=\"MR_POSTBACK_INTERNAL_RESULT\">UE5H</TEXTAREA>";
		assertEquals(area, response.getContentAsString());
		request.setParameter("Source", new File(root, "../outside.png").getPath());
		// A path that climbs out of the web root is refused.
		assertEquals("Bad path or URI.", picture(request));
		request.setParameter("Source", new File(root, "<b>.png").getPath());
		// The refused name is echoed with markup turned into numeric entities.
		assertTrue(picture(request).contains("&#60;b&#62;.png"));

		// URLs: this server's own pages only, fetched from the address the request came in on.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/app/pic.png", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The content length of 3 matches the three bytes written.
				exchange.sendResponseHeaders(200, 3);
				exchange.getResponseBody().write("PNG".getBytes());
				exchange.close();
			}
		});
		web.start();
		int port = web.getAddress().getPort();
		// Both ports are set to the test server's, since the picture is fetched from the address
		// the request came in on.
		request.setServerPort(port);
		request.setLocalPort(port);
		request.setParameter("SourceType", "URL");
		request.setParameter("Source", "/app/pic.png");
		assertEquals(area, picture(request));
		// An absolute URL to the same host and port is accepted too.
		request.setParameter("Source", "http://localhost:" + port + "/app/pic.png");
		assertEquals(area, picture(request));
		web.stop(0);
		// file: URLs and relative names are refused.
		request.setParameter("Source", "file://" + pic.getPath());
		assertEquals("Bad path or URI.", picture(request));
		request.setParameter("Source", "relative.png");
		assertEquals("Bad path or URI.", picture(request));

		ServletViewerEngine engine = new ServletViewerEngine();
		engine.init(page, "reports");
		byte[] bound = engine.bind("Main", null);
		File dir = new File(root, "reports/ExportFiles/S9/Main");
		SocketExporter.SaveDataSnap(dir.getPath() + File.separator, bound);
		request = new MockHttpServletRequest(context);
		request.addParameter("EXPORT_FILE", ReportEngine2.encodeSingleLine(new File(dir, "Main").getPath()));
		request.addParameter("EXPORT_TYPE", "pdf");
		response = new MockHttpServletResponse();
		ServletViewerEngine.streamOut(request, response, context);
		// An export answers as a download, with the file named after the report and the type.
		assertEquals("application/vnd.ms-dowmload", response.getContentType());
		assertEquals("attachment;filename=Main.pdf", response.getHeader("Content-Disposition"));
		assertArrayEquals(bound, response.getContentAsByteArray());
		request.setParameter("EXPORT_TYPE", "htm");
		request.addParameter("EXPORT_URI", "/app/export.jsp");
		response = new MockHttpServletResponse();
		ServletViewerEngine.streamOut(request, response, context);
		// For htm, EXPORT_URI becomes the link target in the page.
		assertTrue(response.getContentAsString().contains("<a href=\"/app/export.jsp\">"));
	}

	/**
	 * Runs streamOut on a fresh response and returns its body.
	 */
	private String picture(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletViewerEngine.streamOut(request, response, context);
		return response.getContentAsString();
	}

	@Test
	public void viewerTagPrintsTheEngineViewer() throws Exception {
		ServletViewerEngine engine = new ServletViewerEngine();
		engine.init(page, "reports");
		engine.bind("Main", null);
		ViewerTag tag = new ViewerTag();
		tag.setPageContext(page);
		tag.setId("Rep1");
		tag.setWidth("20px");
		tag.setCanedit(false);
		// EVAL_PAGE lets the rest of the JSP page run after the tag.
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		// The tag writes through the page's writer; flushing moves the output into the response
		// before it is read.
		page.getOut().flush();
		String html = response.getContentAsString();
		assertTrue(html.startsWith("<OBJECT id=\"Rep1\""));
		assertTrue(html.contains("width=\"20px\""));
		assertTrue(html.contains("<PARAM NAME=\"CanEdit\" VALUE=\"false\"/>"));
		// After printing, the engine is no longer registered on the request.
		assertNull(request.getAttribute(ReportEngine.OBJECT_NAME));

		engine = new ServletViewerEngine();
		engine.init(page, "reports");
		engine.bind("Main", null);
		ViewerTag bare = new ViewerTag();
		bare.setPageContext(page);
		bare.doEndTag();
		page.getOut().flush();
		// Without an id, the object is named MRViewer.
		assertTrue(response.getContentAsString().contains("<OBJECT id=\"MRViewer\""));
	}

	@Test
	public void tagDescriptorHasAnAttributeForEachSetter() throws Exception {
		String tld = new String(IoUtils.readAllBytes(getClass().getResourceAsStream("/META-INF/ming.tld")));
		assertTrue(tld.contains("<short-name>ming</short-name>") && tld.contains("<name>viewer</name>"));
		List setters = new ArrayList();
		Method[] methods = ViewerTag.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			// setPageContext belongs to the tag contract, not to an attribute. Lower case matches
			// the descriptor, e.g. setCanedit gives canedit.
			if (name.startsWith("set") && !name.equals("setPageContext")) setters.add(name.substring(3).toLowerCase());
		}
		// Splitting on <attribute> yields one more part than there are attributes.
		assertEquals(setters.size(), tld.split("<attribute>").length - 1);
		for (int i = 0; i < setters.size(); i++) {
			assertTrue((String) setters.get(i), tld.contains("<name>" + setters.get(i) + "</name>"));
		}
	}

	@Test
	public void proxyForwardsToTheEngineItLoads() throws Exception {
		ReportViewerProxy proxy = new ReportViewerProxy();
		assertEquals("Check license failed.", proxy.info());
		// Each add returns 2, the number of records or orders given.
		assertEquals(2, proxy.addDataSet("people", TestData.records()));
		assertEquals(2, proxy.addMRDataSet("orders", TestData.orders()));
		assertEquals(2, proxy.addMRDataSetEx("ex", TestData.orders()));
		proxy.addRelation("people", "NAME", "NAME");
		proxy.setUnicodeOption(1);
		proxy.setWidth("30px");
		proxy.setAfterPrint("done");
		proxy.setPostBackTimeout(5);
		proxy.setPostBackStr(EngineTest.postBack("k=v"));
		assertEquals("v", proxy.getParameter("k"));
		assertTrue(proxy.getXMLData("people").contains("=\"Ann\""));
		byte[] bound = proxy.bind("Main", new File(root, "reports/Main").getPath());
		// The relation shows up as an entry joining the data set and the field with &&.
		assertTrue(EngineTest.entryNames(bound).contains("RELATIONS_people&&NAME"));
		String html = proxy.createViewer();
		assertTrue(html.contains("width=\"30px\"") && html.contains("VALUE=\"done\"") && html.contains("\"PostBackTimeout\" VALUE=\"5\""));
		assertTrue(ReportViewerProxy.exportFile(bound, new File(root, "out/p.pdf").getPath(), "", "", ""));

		File dir = new File(root, "ExportFiles/S2/Main");
		SocketExporter.SaveDataSnap(dir.getPath() + File.separator, bound);
		assertArrayEquals(bound, ReportViewerProxy.streamOut("", ReportEngine2.encodeSingleLine(new File(dir, "Main").getPath()), "pdf"));

		ReportViewerProxy web = new ReportViewerProxy(page);
		// Building the proxy from a page context registers a ServletViewerEngine on the request.
		assertTrue(request.getAttribute(ReportEngine.OBJECT_NAME) instanceof ServletViewerEngine);
		assertEquals("from request", web.getParameter("q"));
		new ReportViewerProxy(request, response, context);
		ReportViewerProxy rooted = new ReportViewerProxy(page, "reports");
		assertTrue(EngineTest.entryNames(rooted.bind("Main", null)).contains("REPORT_Main.mrf"));

		request.addParameter("DO_REFRESH", "true");
		ReportViewerProxy.streamOut(page);
		ReportViewerProxy.streamOut(request, response, context);
		// Both streamOut forms answer the refresh into the same response, so the script appears
		// twice.
		assertEquals(2, response.getContentAsString().split("parent.location.reload").length - 1);
	}
}
