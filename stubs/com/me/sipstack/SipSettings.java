/*
 * Stand-in for the SIP/XMPP stack's settings (com.me.sipstack): kept in settings.properties in the
 * data folder (SipPaths.dataDirectory). SipConfig.KEY_RESTORE_ENABLED is on unless the file says
 * false. Also reads and writes the stack's other files, "key=value" lines.
 */
package com.me.sipstack;

import android.util.Log;

import com.me.sipstack.model.SipPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SipSettings {
	static final String FILE = "settings.properties";
	private static final Map<String, String> DEFAULTS = Collections.singletonMap(SipConfig.KEY_RESTORE_ENABLED, "true");

	private static Map<String, String> values = new LinkedHashMap<String, String>();

	/** Reads settings.properties from the data folder. */
	public static synchronized void load() {
		values = read(new File(SipPaths.dataDirectory, FILE));
	}

	public static synchronized String get(String key) {
		return values.containsKey(key) ? values.get(key) : DEFAULTS.get(key);
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public static synchronized void put(String key, String value) {
		values.put(key, value);
		write(new File(SipPaths.dataDirectory, FILE), values);
	}

	/** The "key=value" lines of a file, in their order; a key given twice takes the later place. */
	static LinkedHashMap<String, String> read(File file) {
		LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();
		try {
			for (String line : file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList()) {
				int split = line.indexOf('=');
				if (split > 0 && !line.startsWith("#")) {
					String key = line.substring(0, split).trim();
					entries.remove(key);
					entries.put(key, line.substring(split + 1));
				}
			}
		} catch (IOException e) {
			Log.w("SipSettings", "cannot read " + file, e);
		}
		return entries;
	}

	static void write(File file, Map<String, String> entries) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		try {
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w("SipSettings", "cannot write " + file, e);
		}
	}
}
