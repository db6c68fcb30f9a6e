/*
 * Adapts the stack's listener callbacks into Handler messages, so a screen handles them on its
 * handler's thread. An event is first stored in the EventStore that AppState shares, and only the
 * key comes back with the message. Both callbacks end in send, which attaches the Bundle and posts
 * the message.
 */
package com.me.xapp.bridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.me.sipstack.SipConfig;
import com.me.sipstack.model.SipAccount;
import com.me.sipstack.model.SipEvent;
import com.me.xapp.state.AppState;

/**
 * Hands the stack's reports to a screen's handler: an account as MSG_ACCOUNT_LOADED, an event
 * (kept in the event store) as MSG_REG_EVENT with its key.
 */
public class SipEventBridge implements SipConfig.Listener {
	public static final int MSG_ACCOUNT_LOADED = 101;
	public static final int MSG_REG_EVENT = 102;

	private final Context context;
	private final Handler handler;

	public SipEventBridge(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onAccountLoaded(SipAccount account) {
		Bundle data = new Bundle();
		data.putSerializable(SipEventKeys.KEY_ACCOUNT, account);
		send(MSG_ACCOUNT_LOADED, data);
	}

	@Override
	public void onEvent(SipEvent event) {
		Bundle data = new Bundle();
		// getEventStore is null until AppState.setup has run. The key is the event's own id, so a
		// later event with the same id replaces the stored one.
		data.putString(SipEventKeys.KEY_EVENT_KEY, AppState.getInstance(context).getEventStore().putEvent(event));
		send(MSG_REG_EVENT, data);
	}

	private void send(int what, Bundle data) {
		// obtainMessage takes a pooled Message that is already targeted at this handler.
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
