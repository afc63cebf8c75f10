package x.Studio.Kernel;

import android.util.Log;

/**
 * Logs what a worker thread throws instead of ending the process.
 */
public class SubThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e("SubThread", thread.getName() + " stopped", ex);
	}
}
