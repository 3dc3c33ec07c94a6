package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sylelin.codec.IoUtils;

/**
 * ServerConfig is static, so each test puts the defaults back afterwards.
 */
public class SettingsLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The settings every later test should see, the port included.
	 */
	static final String DEFAULTS = "LogFile=\nLogLevel=0\nHost=localhost\nPort=5309\nLicensedHost=\nCabPath=\n"
			+ "DefaultVersion=\nDefaultShowPrintSetup=false\nCleanUpEnabled=true\nCleanUpMinutes=30\nCleanUpFileCount=100\n";

	@After
	public void restoreDefaults() {
		// Without this, Host, Port and the log settings changed here would leak into tests run
		// later in the same JVM.
		ServerConfig.init(new ByteArrayInputStream(DEFAULTS.getBytes()));
	}

	@Test
	public void initPropFillsTheSettingsFromAFileOrAStream() throws Exception {
		File prop = tmp.newFile("MREngine.prop");
		FileOutputStream out = new FileOutputStream(prop);
		out.write(("Host=exporthost\nPort=6001\nLicensedHost=client-a\nCabPath=/cab/\nDefaultVersion=2,0,0,1\n"
				+ "DefaultShowPrintSetup=true\nCleanUpEnabled=false\nCleanUpMinutes=5\nCleanUpFileCount=7\n").getBytes());
		out.close();
		ReportEngine2 engine = new ReportEngine2();
		engine.initProp(prop.getPath());
		assertTrue(ServerConfig.propertiesLoaded);
		assertEquals("exporthost", ServerConfig.getHost());
		assertEquals(6001, ServerConfig.getPort());
		assertEquals("client-a", ServerConfig.getLicensedHost());
		assertEquals("/cab/", ServerConfig.getCabPath());
		assertEquals("2,0,0,1", ServerConfig.getDefaultVersion());
		assertTrue(ServerConfig.isDefaultShowPrintSetup());
		assertFalse(ServerConfig.isCleanUpEnabled());
		assertEquals(5, ServerConfig.getCleanUpMinutes());
		assertEquals(7, ServerConfig.getCleanUpFileCount());

		// A stream holding only Port changes only Port; Host keeps the value read from the file.
		engine.initProp(new ByteArrayInputStream("Port=6002\n".getBytes()));
		assertEquals(6002, ServerConfig.getPort());
		assertEquals("exporthost", ServerConfig.getHost());

		// a missing file or a null stream leaves the settings as they are
		engine.initProp(new File(tmp.getRoot(), "none.prop").getPath());
		engine.initProp((InputStream) null);
		assertEquals(6002, ServerConfig.getPort());
	}

	@Test
	public void logGoesToTheFileOrTheConsoleByLevel() throws Exception {
		File log = new File(tmp.getRoot(), "engine.log");
		new ReportEngine2().initProp(new ByteArrayInputStream(("LogFile=" + log.getPath().replace('\\', '/') + "\nLogLevel=2\n").getBytes()));
		// errorBuffer is static and shared, so it is emptied to leave only this test's messages.
		ReportLog.errorBuffer.setLength(0);
		ReportLog.logAtLevel("level two", 2);
		ReportLog.logAtLevel("level three", 3);
		ReportLog.logError("broken");
		ReportLog.setLastMessage("last words");
		String text = new String(IoUtils.readFile(log));
		assertTrue(text.contains("] level two"));
		// At LogLevel 2, a message at level 2 is written but one at level 3 is not.
		assertFalse(text.contains("level three"));
		assertTrue(text.contains("[MREngine exception]broken"));
		assertEquals("last words", ReportLog.lastMessage);
		// Both the error and the last message are collected, each ending in CRLF.
		assertEquals("broken\r\nlast words\r\n", ReportLog.errorBuffer.toString());

		// With an empty LogFile, output goes to the console, and level 0 drops info messages.
		ServerConfig.init(new ByteArrayInputStream("LogFile=\nLogLevel=0\n".getBytes()));
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			ReportLog.info("quiet at level 0");
			ReportLog.logException("failed: ", new IllegalStateException("boom"));
		} finally {
			// Restored in finally, so a failure cannot leave System.out captured for the rest of
			// the run.
			System.setOut(console);
		}
		assertFalse(captured.toString().contains("quiet"));
		assertTrue(captured.toString().contains("[MREngine exception]failed: java.lang.IllegalStateException: boom"));
		// Once LogFile is empty, nothing more is written to the old file.
		assertFalse(new String(IoUtils.readFile(log)).contains("boom"));
	}
}
