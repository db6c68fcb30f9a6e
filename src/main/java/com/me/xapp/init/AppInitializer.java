package com.me.xapp.init;

import com.me.sipstack.SipSettings;

/** Prepares the stack on SipPaths.dataDirectory, which the caller has set. */
public class AppInitializer {
	public static void initialize() {
		SipSettings.load();
	}
}
