package ralrarex.android.plugin;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/*----------------------------------------------------------------------------------------------------*/

public final class Utility
{
	/**
	 * The host app's running Application, which its callers have no Context to reach.
	 */
	private static final Application getApplication()
	{
		// ActivityThread is a hidden platform class reached by reflection. A failed lookup is
		// rethrown unchecked, so callers declare no checked exception.
		try
		{
			return ((Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	public static final String getPackageName()
	{
		return (getApplication().getPackageName());
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * Whether the host app is debuggable, which picks the dev server.
	 */
	public static final boolean isDebug()
	{
		// FLAG_DEBUGGABLE follows the manifest's debuggable attribute, which debug builds turn on.
		return ((getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
/*----------------------------------------------------------------------------------------------------*/
