/*
 * Maps each of the two SigningInActivity actions to its MessageCodes constant and silently ignores
 * any other action.
 */
package com.me.xapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.me.xapp.constants.MessageCodes;
import com.me.xapp.gui.SigningInActivity;

/** Turns SigningInActivity's local broadcasts into messages for a screen's handler. */
public class BroadcastReceiverImpl extends BroadcastReceiver {
	private final Handler handler;

	public BroadcastReceiverImpl(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Comparing from the constant's side keeps a null action from throwing; a null action
		// matches neither branch.
		if (SigningInActivity.ACTION_SIGNING_ACTIVITY_CREATED.equals(action)) {
			handler.sendEmptyMessage(MessageCodes.MSG_SIGNING_IN_CREATED);
		} else if (SigningInActivity.ACTION_CANCEL_STARTED.equals(action)) {
			handler.sendEmptyMessage(MessageCodes.MSG_CANCEL_STARTED);
		}
	}
}
