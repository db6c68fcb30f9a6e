/*
 * Bundle keys that SipEventBridge writes and the handlers reading its messages use.
 */
package com.me.xapp.bridge;

public class SipEventKeys {
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_EVENT_KEY = "event_key";
}
