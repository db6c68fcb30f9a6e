/*
 * Stand-in for the SIP/XMPP stack's paths (com.me.sipstack): the data folder that holds the
 * stack's files (settings.properties, accounts.properties, registrar.properties, report.log).
 */
package com.me.sipstack.model;

import java.io.File;

public class SipPaths {
	public static File dataDirectory;
}
