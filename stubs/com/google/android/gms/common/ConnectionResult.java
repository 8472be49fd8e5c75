/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only: the
 * connection always succeeds.
 */
package com.google.android.gms.common;

/*----------------------------------------------------------------------------------------------------*/

public class ConnectionResult
{
	/**
	 * Always true here. In Play Services it is true only for the SUCCESS error code.
	 */
	public boolean isSuccess()
	{
		return (true);
	}
}
/*----------------------------------------------------------------------------------------------------*/
