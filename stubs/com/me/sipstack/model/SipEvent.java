/*
 * Stand-in for the SIP/XMPP stack's event (com.me.sipstack): what the stack reports about a login
 * attempt. markRetry() marks it handled and counts the retry; the next login carries that count.
 */
package com.me.sipstack.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SipEvent {
	public static final int TYPE_REG_START = 1;
	public static final int TYPE_REG_COMPLETED = 2;
	public static final int TYPE_WRONG_PASSWORD = 3;
	public static final int TYPE_REG_FAILED = 4;
	public static final int TYPE_RESOLVE_HOST = 5;
	public static final int TYPE_RESOLVED = 6;
	public static final int TYPE_RESOLVE_FAILED = 7;
	public static final int TYPE_RETRY = 8;

	/** Where a resolved host name came from: the XMPP server setting, or the login URI's domain. */
	public static final int SOURCE_XMPP = 1;
	public static final int SOURCE_SIP = 2;

	private final int type;
	private final String eventId = UUID.randomUUID().toString();
	private final String loginUri;
	private final String protocol;
	private final String regTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	private int retryCount;
	private boolean handled;
	private String reason;
	private String details;
	private String hostName;
	private String requestKey;
	private String resolvedIp;
	private int source;
	private int contactCount;
	private long slowConnectMs;
	private long slowRegisterMs;

	public SipEvent(int type, String loginUri, String protocol, int retryCount) {
		this.type = type;
		this.loginUri = loginUri;
		this.protocol = protocol;
		this.retryCount = retryCount;
	}

	public void markRetry() {
		handled = true;
		retryCount++;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setHostRequest(String hostName, String requestKey, int source) {
		this.hostName = hostName;
		this.requestKey = requestKey;
		this.source = source;
	}

	public void setResolvedIp(String resolvedIp) {
		this.resolvedIp = resolvedIp;
	}

	public void setRegistration(int contactCount, long connectMs, long registerMs) {
		this.contactCount = contactCount;
		this.slowConnectMs = connectMs;
		this.slowRegisterMs = registerMs;
	}

	public int getType() {
		return type;
	}

	public String getEventId() {
		return eventId;
	}

	public String getLoginUri() {
		return loginUri;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getRegTime() {
		return regTime;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public boolean isHandled() {
		return handled;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}

	public String getHostName() {
		return hostName;
	}

	public String getRequestKey() {
		return requestKey;
	}

	public String getResolvedIp() {
		return resolvedIp;
	}

	public int getSource() {
		return source;
	}

	public int getContactCount() {
		return contactCount;
	}

	public long getSlowConnectMs() {
		return slowConnectMs;
	}

	public long getSlowRegisterMs() {
		return slowRegisterMs;
	}
}
