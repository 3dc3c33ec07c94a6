/*
 * Calls the static no-argument init of com.sylelin.MingInit by reflection and ignores every
 * exception, including a missing class.
 */
package com.sylelin.dataset;

import java.lang.reflect.Method;

public class EngineInitializer {

	public static void init() {
		try {
			Class c = Class.forName("com.sylelin.MingInit");
			Method aMethod = c.getMethod("init", new Class[0]);
			aMethod.invoke(null, new Object[0]);
		} catch(Exception e) {
		}
	}
	
}
