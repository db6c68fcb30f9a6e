package com.me.xapp.prefs;

public class ServerPrefKeys {
	/** The XMPP server IP set on the settings screen; it overrides the stack's server setting. */
	public static final String KEY_XMPP_SERVER_IP = "xmpp_server_ip";
}
