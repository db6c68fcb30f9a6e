package com.me.xapp.constants;

/** Codes of the messages that reach SignInActivity's handler; SipEventBridge holds the stack's. */
public class MessageCodes {
	public static final int MSG_SIGNING_IN_CREATED = 1;
	public static final int MSG_CANCEL_STARTED = 2;
}
