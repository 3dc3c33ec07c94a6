package com.sylelin.license;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sylelin.codec.Base64;
import com.sylelin.codec.IoUtils;
import com.sylelin.dataset.ReportEngine2;
import com.sylelin.dataset.ReportLog;
import com.sylelin.dataset.ServerConfig;
import com.sylelin.dogcheck.DogReader;

public class LicenseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreLicensedHost() {
		// Tests that set LicensedHost rely on this reset so that each later test starts with an
		// empty licensed host.
		ServerConfig.init(new ByteArrayInputStream("LicensedHost=\n".getBytes()));
	}

	@Test
	public void infoReportsTheFailedCheckWhileTheEngineWorks() throws Exception {
		ReportEngine2 engine = new ReportEngine2();
		// The failed licence check is reported here, yet the calls below must still work.
		// addDataSet must return 0 and bind must return non-null.
		assertEquals("Check license failed.", engine.info());
		assertEquals(0, engine.addDataSet("x", "<DATAPACKET/>"));
		assertNotNull(engine.bind(new ByteArrayInputStream("R".getBytes())));
	}

	@Test
	public void unrestrictedEditionAllowsEveryHostAndClient() throws Exception {
		LicenseChecker lc = LicenseChecker.createForMode();
		assertTrue(lc instanceof DogReader);
		assertFalse(lc.isRestricted());
		assertTrue(lc.isAllowedHost("remote-client"));
		assertTrue(lc.registerClient("session-1", 0));
		// Registering the same session twice succeeds both times, so duplicates are accepted.
		assertTrue(lc.registerClient("session-1", 0));
	}

	@Test
	public void restrictedEditionAllowsOnlyTheLicensedHost() throws Exception {
		ServerConfig.init(new ByteArrayInputStream("LicensedHost=client-a\n".getBytes()));
		LicenseChecker lc = new LicenseChecker() {
			public boolean isRestricted() {
				return true;
			}
		};
		assertTrue(lc.isAllowedHost("client-a"));
		// The local machine's own address passes alongside the licensed host.
		assertTrue(lc.isAllowedHost(java.net.InetAddress.getLocalHost().getHostAddress()));
		assertFalse(lc.isAllowedHost("client-b"));
		// The refusal is logged. The message names the licensed host and ends with the refused
		// one.
		assertTrue(ReportLog.lastMessage.contains("client-a"));
		assertTrue(ReportLog.lastMessage.endsWith("client-b"));
	}

	private static String[] entries(File file) {
		String report = new String(Base64.decode(IoUtils.readFile(file)));
		assertTrue(report.startsWith(">>>"));
		// The limit -1 keeps trailing empty strings. The leading ">>>" makes element 0 empty, so 8
		// elements means 7 entries.
		return report.split(">>>", -1);
	}

	@Test
	public void machineReportIsWrittenAsBase64() throws Exception {
		File plain = new File(tmp.getRoot(), "plain.txt");
		File full = new File(tmp.getRoot(), "full.txt");
		LicenseReporter.writeReport(plain.getPath(), false);
		LicenseReporter.writeReport(full.getPath(), true);
		assertEquals(8, entries(plain).length);
		assertEquals(10, entries(full).length);

		// writeSystemReport picks its own file name in the working directory. The test finds that
		// file as the entry missing from the earlier listing and deletes it afterwards.
		File dir = new File(".").getAbsoluteFile();
		List<String> before = Arrays.asList(dir.list());
		File own = null;
		try {
			LicenseReporter.writeSystemReport();
			for (String name : dir.list())
				if (!before.contains(name))
					own = new File(dir, name);
			String[] lines = entries(own);
			assertEquals(9, lines.length);
			assertTrue(lines[8].endsWith("AS400"));
		} finally {
			if (own != null)
				own.delete();
		}
	}
}
