package com.sylelin.dataset;

import com.sylelin.codec.IoUtils;

import java.io.IOException;

/**
 * Runs an entry of the machine report, a system command, through the system shell.
 */
public class StringDecoder {

	/**
	 * Returns what the command printed, its error text included, so a command the machine lacks
	 * gives that text instead of failing.
	 */
	public String decode(String command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(new String[]{"sh", "-c", command});
		pb.redirectErrorStream(true);
		Process process = pb.start();
		process.getOutputStream().close();
		return new String(IoUtils.readAllBytes(process.getInputStream()));
	}
}
