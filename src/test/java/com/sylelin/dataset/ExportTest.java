package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sylelin.codec.IoUtils;

public class ExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the export-server stand-in of stubs/ unless one listens at the port of the settings. */
	@BeforeClass
	public static void exportServer() throws Exception {
		// An already listening server is reused, so WebTest, which calls this too, does not start
		// a second one on the same port.
		if (listening()) return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/export-server/ExportServer.java", String.valueOf(ServerConfig.getPort()))
				.inheritIO().start();
		// Stops the child process when the test JVM exits; without this it would outlive the run.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		// Waits up to 300 × 100 ms = 30 s for the port to open.
		for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
		assertTrue("export server stand-in did not start", listening());
	}

	private static boolean listening() {
		try {
			// Any failure to connect, refused or otherwise, counts as not listening.
			new Socket("localhost", ServerConfig.getPort()).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the export with SocketExporter pointed at a port where nothing listens. */
	static Object withServerDown(java.util.concurrent.Callable call) throws Exception {
		// Saved so the finally block restores it, and later tests see the real port even when call
		// throws.
		int port = SocketExporter.port;
		// Port 0 lets the system pick a free port; once closed, most likely nothing listens on it.
		ServerSocket free = new ServerSocket(0);
		SocketExporter.port = free.getLocalPort();
		free.close();
		try {
			return call.call();
		} finally {
			SocketExporter.port = port;
		}
	}

	/**
	 * Writes a report whose content is MAIN and binds it with the "people" records; bind must not
	 * return null.
	 */
	private ReportEngine2 boundEngine() throws Exception {
		File report = tmp.newFile("Main.mrf");
		FileOutputStream out = new FileOutputStream(report);
		out.write("MAIN".getBytes());
		out.close();
		ReportEngine2 engine = new ReportEngine2();
		engine.addDataSet("people", TestData.records());
		assertNotNull(engine.bind("Main", report.getPath()));
		return engine;
	}

	@Test
	public void exportFileWritesWhatTheServerReturns() throws Exception {
		final ReportEngine2 engine = boundEngine();
		// One copy of the bound bytes, so every export form is compared with the same array.
		byte[] bound = IoUtils.readAllBytes(new java.io.ByteArrayInputStream(engine.bind()));
		String[] names = {"a.pdf", "b.xls", "c.rtf", "d.csv", "e.txt"};
		File out = tmp.newFolder("out");
		assertTrue(engine.exportFile(new File(out, names[0]).getPath()));
		assertTrue(engine.exportFile(new File(out, names[1]).getPath(), "SingleFile=true"));
		assertTrue(engine.exportFile(new File(out, names[2]).getPath(), "user", "pass"));
		assertTrue(engine.exportFile(new File(out, names[3]).getPath(), "", "user", "pass"));
		assertTrue(ReportEngine2.exportFile(bound, new File(out, names[4]).getPath(), "", "", ""));
		for (int i = 0; i < names.length; i++) {
			// Every form must write the bound data unchanged, whatever the extension or arguments.
			assertArrayEquals(bound, IoUtils.readFile(new File(out, names[i])));
		}

		// An engine that has bound nothing cannot export.
		assertFalse(new ReportEngine2().exportFile(new File(out, "none.pdf").getPath()));
		assertEquals(Boolean.FALSE, withServerDown(new java.util.concurrent.Callable() {
			public Object call() {
				return Boolean.valueOf(engine.exportFile(tmp.getRoot().getPath() + "/down.pdf"));
			}
		}));
		// A failed export must leave no file behind.
		assertFalse(new File(tmp.getRoot(), "down.pdf").exists());
	}

	/** A snapshot as the snapshot viewer leaves it, and the encoded path the viewer hands back. */
	private String snapshot(String folder, byte[] data) throws Exception {
		// Folders nest as the slashes in folder say, e.g. web/ExportFiles/S1/Main.
		File dir = tmp.newFolder(folder.split("/"));
		assertEquals("", SocketExporter.SaveDataSnap(dir.getPath() + File.separator, data));
		// The returned path names Main inside the snapshot folder, encoded onto one line.
		return ReportEngine2.encodeSingleLine(new File(dir, "Main").getPath());
	}

	@Test
	public void streamOutExportsASnapshotByFormat() throws Exception {
		byte[] bound = boundEngine().bind();
		String path = snapshot("web/ExportFiles/S1/Main", bound);
		String html = new String(ReportEngine2.streamOut("http://localhost/view.jsp", path, "htm"));
		assertTrue(html.contains("<a href=\"http://localhost/view.jsp\">"));
		assertArrayEquals(bound, ReportEngine2.streamOut("", path, "pdf"));
		assertArrayEquals(bound, ReportEngine2.streamOut("", path, "XLS", "user", "pass"));
		// The export also stays beside the snapshot, and its extension is lower case even when the
		// type is given as XLS.
		assertTrue(new File(tmp.getRoot(), "web/ExportFiles/S1/Main/Main.xls").exists());
		assertNotNull(ReportEngine2.streamOut("", path, "csv", "", "", "true"));
		// A type outside those handled gives null.
		assertNull(ReportEngine2.streamOut("", path, "doc"));

		String outside = snapshot("web/Other/S1/Main", bound);
		// A snapshot outside an ExportFiles folder is refused, and nothing is written next to it.
		assertNull(ReportEngine2.streamOut("", outside, "pdf"));
		assertFalse(new File(tmp.getRoot(), "web/Other/S1/Main/Main.pdf").exists());
	}

	@Test
	public void cleanUpRemovesOnlyWhatIsOlderThanTheInterval() throws Exception {
		File old = tmp.newFolder("ExportFiles", "old");
		new File(old, "Main.pdf").createNewFile();
		File fresh = tmp.newFolder("ExportFiles", "new");
		// 31 minutes old against an interval of 30, so only old qualifies; fresh keeps the current
		// time.
		old.setLastModified(System.currentTimeMillis() - 31 * 60000L);
		CleanUpThread.cleanUpInterval = 30;
		CleanUpThread.cleanUp(new File(tmp.getRoot(), "ExportFiles").getPath());
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		// A folder that does not exist must not throw.
		CleanUpThread.cleanUp(new File(tmp.getRoot(), "none").getPath());

		CleanUpThread thread = new CleanUpThread();
		thread.dataPath = new File(tmp.getRoot(), "ExportFiles").getPath();
		fresh.setLastModified(System.currentTimeMillis() - 31 * 60000L);
		thread.start();
		// Waits up to 50 × 100 ms = 5 s for the thread's first pass.
		for (int i = 0; i < 50 && fresh.exists(); i++) Thread.sleep(100);
		assertFalse(fresh.exists());
		// As a daemon the thread cannot hold the JVM open. It is still alive after a pass;
		// interrupt asks it to end.
		assertTrue(thread.isDaemon() && thread.isAlive());
		thread.interrupt();
	}

	@Test
	public void socketExporterSpeaksTheServerProtocol() throws Exception {
		final File dir = tmp.newFolder("direct");
		String target = new File(dir, "r.pdf").getPath();
		// Null user and password are accepted; 1 means the file was written.
		assertEquals(1, SocketExporter.ExportFile(target, "DATA".getBytes(), "", null, null));
		assertEquals("DATA", new String(IoUtils.readFile(new File(target))));
		// A bare file name with no folder gives -1.
		assertEquals(-1, SocketExporter.ExportFile("bare.pdf", "DATA".getBytes(), "", "", ""));
		assertTrue(SocketExporter.GetHTMLExportStr("report.htm", 3).contains("Exported 3 page(s)"));
		// 1100 copies of one non-ASCII character. The result must hold the text as encoded by the
		// default charset.
		String wide = new String(new char[1100]).replace('\0', '\u4e2d');
		assertTrue(SocketExporter.GetHTMLExportStr(wide, 1).contains(new String(wide.getBytes())));
		String viewer = SocketExporter.CreateHTMLViewer("/root/", "Center.jsp", "Main", "/root/ExportFiles/S/Main/Main", "Id=V", "enc");
		assertTrue(viewer.contains("data-report=\"Main\"") && viewer.contains("Id=V | enc"));
		assertEquals("", SocketExporter.CreatePic(dir.getPath()));
		assertTrue(new File(dir, "blank.png").length() > 0);
		assertEquals("", SocketExporter.SaveDataSnap(dir.getPath() + File.separator, "SNAP".getBytes()));
		assertEquals("SNAP", new String(SocketExporter.loadDataSnap(dir.getPath() + File.separator)));
		assertNull(SocketExporter.loadDataSnap(dir.getPath() + File.separator + "none" + File.separator));

		// With no server, each call returns its failure value: -1, an empty string, or "-1" from
		// CreatePic.
		withServerDown(new java.util.concurrent.Callable() {
			public Object call() {
				assertEquals(-1, SocketExporter.ExportFile(new File(dir, "x.pdf").getPath(), "D".getBytes(), "", "", ""));
				assertEquals("", SocketExporter.GetHTMLExportStr("r", 1));
				assertEquals("", SocketExporter.CreateHTMLViewer("a", "b", "c", "d", "e", "f"));
				assertEquals("-1", SocketExporter.CreatePic(dir.getPath()));
				return null;
			}
		});
	}
}
