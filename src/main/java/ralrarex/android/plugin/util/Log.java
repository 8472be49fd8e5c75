/*
 * Writes the plug-in's messages and throwables to the Android log at info level under one tag.
 */
package ralrarex.android.plugin.util;

/*----------------------------------------------------------------------------------------------------*/

public final class Log
{
	private static final String TAG = "ralrarex.android.plugin";

	/*----------------------------------------------------------------------------------------------------*/

	public static final void info(String message)
	{
		android.util.Log.i(TAG, message);
	}
	/*----------------------------------------------------------------------------------------------------*/

	public static final void info(Throwable throwable)
	{
		// The throwable's toString is the message and the throwable itself adds the stack trace;
		// null throws NullPointerException.
		android.util.Log.i(TAG, throwable.toString(), throwable);
	}
}
/*----------------------------------------------------------------------------------------------------*/
