package com.me.xapp.state;

import com.me.sipstack.model.SipEvent;

import java.util.HashMap;
import java.util.Map;

/** Keeps the stack's events under a key, so that a message needs to carry only the key. */
public class EventStore {
	private final Map<String, SipEvent> events = new HashMap<String, SipEvent>();

	public synchronized String putEvent(SipEvent event) {
		events.put(event.getEventId(), event);
		return event.getEventId();
	}

	public synchronized SipEvent getEvent(String key) {
		return events.get(key);
	}
}
