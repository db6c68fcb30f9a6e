/*
 * Stand-in for the obfuscated logger that the app ships with (org.apache.a.k). Only the calls
 * the app makes are here: a(Class) gives a logger tagged with the class, c(String) logs a line
 * through android.util.Log.
 */
package org.apache.a;

import android.util.Log;

public class k {
	private final String tag;

	private k(String tag) {
		this.tag = tag;
	}

	public static k a(Class<?> c) {
		return new k(c.getSimpleName());
	}

	public void c(String message) {
		Log.i(tag, message);
	}
}
