/*
 * Each report method builds one line from an outcome word, a category and a description. append
 * opens the file in append mode, writes the line as UTF-8 and closes it, so lines pile up across
 * calls and runs.
 */
package com.me.xapp.report;

import android.content.Context;
import android.util.Log;

import com.me.sipstack.model.SipPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Appends the app's reports, a line each, to report.log in the data folder. */
public class ReportLogger {
	public static final String CATEGORY_LOGIN = "login";
	public static final String CATEGORY_SLOW_LOGIN = "slow_login";

	/**
	 * The file name is relative to SipPaths.dataDirectory, which must already be set and exist.
	 */
	static final String FILE = "report.log";

	public ReportLogger(Context context) {
	}

	public void reportSuccess(String category, String desc) {
		append("SUCCESS " + category + ": " + desc);
	}

	public void reportFailure(String category, String desc) {
		append("FAILURE " + category + ": " + desc);
	}

	public void reportAppRestored(String username) {
		append("RESTORED " + CATEGORY_LOGIN + ": " + username);
	}

	private void append(String line) {
		// An IOException, such as a missing folder, is only logged to logcat and not rethrown, so
		// callers of the report methods see no IOException.
		try (Writer out = new OutputStreamWriter(
				new FileOutputStream(new File(SipPaths.dataDirectory, FILE), true), StandardCharsets.UTF_8)) {
			out.write(line + "\n");
		} catch (IOException e) {
			Log.w("ReportLogger", "cannot write the report", e);
		}
	}
}
