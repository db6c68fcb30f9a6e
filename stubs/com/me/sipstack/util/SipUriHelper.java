/*
 * Stand-in for the SIP/XMPP stack's URI helper (com.me.sipstack).
 */
package com.me.sipstack.util;

public class SipUriHelper {
	/** The user part of a URI: "sip:+84901234567@host;transport=tcp" gives "+84901234567". */
	public static String normalize(String uri) {
		if (uri == null) {
			return null;
		}
		String user = uri.trim();
		if (user.regionMatches(true, 0, "sip:", 0, 4)) {
			user = user.substring(4);
		}
		return user.split("[@;]", 2)[0];
	}
}
