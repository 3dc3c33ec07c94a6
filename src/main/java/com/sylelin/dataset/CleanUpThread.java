package com.sylelin.dataset;

import java.io.File;

/**
 * Removes exported files older than the clean-up interval, once every interval.
 */
class CleanUpThread extends Thread {

	/**
	 * Interval in minutes, also the age past which files are removed.
	 */
	static int cleanUpInterval = 30;

	String dataPath;
	int maxAge;

	CleanUpThread() {
		setDaemon(true);
	}

	public void run() {
		while (true) {
			cleanUp(dataPath);
			try {
				Thread.sleep(cleanUpInterval * 60000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Removes what under path is older than the interval.
	 */
	static void cleanUp(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) return;
		long limit = System.currentTimeMillis() - cleanUpInterval * 60000L;
		for (int i = 0; i < files.length; i++) {
			if (files[i].lastModified() < limit) {
				delete(files[i]);
			}
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		if (!file.delete()) {
			ReportLog.info("Clean-up could not remove " + file);
		}
	}
}
