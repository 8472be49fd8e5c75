package ralrarex.android.plugin;

/*----------------------------------------------------------------------------------------------------*/

public final class Config
{
	/**
	 * The switch for debug logging; off in the shipped plug-in.
	 */
	public static final boolean PRINT = false;
}
/*----------------------------------------------------------------------------------------------------*/
