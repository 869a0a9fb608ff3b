/*
 * Logs each uncaught exception with its thread and package, then chains to the handler captured
 * when this one was built.
 */
package ru.SybeNia;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = CrashHandler.class.getSimpleName();
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context)
	{
		this.context = context;
		// Captured here, so build this before installing it as the default; with no earlier
		// handler, exceptions are only logged.
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(TAG, "uncaught exception in " + thread.getName() + " of " + context.getPackageName(), ex);
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
