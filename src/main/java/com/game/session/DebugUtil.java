/*
 * Static helpers for error reporting and toasts: formatThrowable turns a throwable and its stack
 * into text, the toast helpers show a message briefly or longer, and isDebug, flushLog and
 * onFailure do nothing beyond returning false or nothing.
 */
package com.game.session;

import android.content.Context;
import android.widget.Toast;

public final class DebugUtil {

	private static DebugUtil instance = null;

	public static String formatThrowable(Throwable throwable) {
		String logMessage = "";
		if (throwable != null) {
			StackTraceElement[] trace = throwable.getStackTrace();
			logMessage = logMessage + "\n"
					+ (throwable == null ? "" : throwable.toString());

			for (int i = 0; trace != null && i < trace.length; ++i) {
				// For a two-frame trace, the result is a newline, the throwable text, then two
				// lines each starting with "at ".
				logMessage = String.format("%s\nat %s", new Object[] {
						logMessage, trace[i].toString() });
			}
		}

		return logMessage;
	}

	public static boolean isDebug() {
		return false;
	}

	public static void flushLog() {
	}

	public static void onFailure() {
	}

	public static void showShortToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
