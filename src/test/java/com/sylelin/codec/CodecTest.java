package com.sylelin.codec;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sylelin.license.TextDecoder;

public class CodecTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void base64EncodesPadsAndDecodes() throws Exception {
		assertEquals("TWFu", new String(Base64.encode("Man".getBytes())));
		assertEquals("TWE=", new String(Base64.encode("Ma".getBytes())));
		assertEquals("TQ==", new String(Base64.encode("M".getBytes())));
		assertEquals("", new String(Base64.encode(new byte[0])));
		assertEquals("Man", new String(Base64.decode("TW\r\nFu".getBytes())));
		assertEquals("Ma", new String(Base64.decode("TWE".getBytes())));
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) all[i] = (byte) i;
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		Base64.encodeStream(new ByteArrayInputStream(all), encoded);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		Base64.decodeStream(new ByteArrayInputStream(encoded.toByteArray()), decoded);
		assertArrayEquals(all, decoded.toByteArray());

		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Base64.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String[] lines = printed.toString().trim().split("\\r?\\n");
		assertEquals(new String(Base64.encode(lines[1].getBytes())), lines[0]);
	}

	@Test
	public void customBase64UsesItsOwnAlphabet() {
		byte[] encoded = CustomBase64.encode("Man".getBytes());
		assertFalse("TWFu".equals(new String(encoded)));
		assertEquals(4, encoded.length);
		assertEquals("Man", new String(CustomBase64.decode(encoded)));
		assertEquals("a", new String(CustomBase64.decode(CustomBase64.encode("a".getBytes()))));
		assertEquals("text", TextDecoder.decodeString(new String(CustomBase64.encode("text".getBytes()))));
	}

	@Test
	public void ioUtilsReadTranscodeAndReplace() throws Exception {
		byte[] big = new byte[5000];
		big[4999] = 9;
		assertArrayEquals(big, IoUtils.readAllBytes(new ByteArrayInputStream(big)));
		File f = tmp.newFile("data.bin");
		FileOutputStream out = new FileOutputStream(f);
		out.write(big);
		out.close();
		assertArrayEquals(big, IoUtils.readFile(f));
		assertEquals(0, IoUtils.readFile(new File(tmp.getRoot(), "none")).length);
		assertEquals("aGk=", IoUtils.transcodeString("hi", true));
		assertEquals("hi", IoUtils.transcodeString("aGk=", false));
		assertTrue(IoUtils.stackTraceToString(new IllegalStateException("boom")).startsWith("java.lang.IllegalStateException: boom"));
		assertEquals("aXXa", IoUtils.stringReplace("aba", "b", "XX"));
		assertEquals("abab", IoUtils.stringReplace("ab", "ab", "abab"));
		assertEquals("ab", IoUtils.stringReplace("ab", "", "x"));
	}
}
