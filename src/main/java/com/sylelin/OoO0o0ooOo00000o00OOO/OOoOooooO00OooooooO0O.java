package com.sylelin.OoO0o0ooOo00000o00OOO;

import com.sylelin.dataset.ReportEngine2;

/**
 * The engine that ReportViewerProxy loads by this name for its no-argument form: ReportEngine2.
 */
public class OOoOooooO00OooooooO0O extends ReportEngine2 {

	public OOoOooooO00OooooooO0O() throws Exception {
		super();
	}
}
