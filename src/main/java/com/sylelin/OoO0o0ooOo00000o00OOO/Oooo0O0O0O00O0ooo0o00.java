package com.sylelin.OoO0o0ooOo00000o00OOO;

import com.sylelin.dataset.ServletViewerEngine;

/**
 * The engine that ReportViewerProxy loads by this name for its request forms: ServletViewerEngine.
 */
public class Oooo0O0O0O00O0ooo0o00 extends ServletViewerEngine {

	public Oooo0O0O0O00O0ooo0o00() throws Exception {
		super();
	}
}
