package com.raldavik.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Records an uncaught exception's stack trace in the app's files (crash/crash-<time>.txt) and
 * then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous;
	private File dir;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		dir = new File(context.getFilesDir(), "crash");
		// Stops a second init from saving this handler as previous. Otherwise every crash would be
		// handed back to this handler, recursing without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			dir.mkdirs();
			// The millisecond time gives each crash its own file.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")));
			pw.println("Thread: " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without this, the handler that was there before never sees the exception.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
