/*
 * Stand-in for the SIP/XMPP stack's saved account (com.me.sipstack): a URI and its password.
 */
package com.me.sipstack.model;

import java.io.Serializable;

public class SipAccount implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String uri;
	private final String password;

	public SipAccount(String uri, String password) {
		this.uri = uri;
		this.password = password;
	}

	public String getUri() {
		return uri;
	}

	public String getPassword() {
		return password;
	}
}
