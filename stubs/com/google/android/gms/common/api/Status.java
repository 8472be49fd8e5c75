/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only: every
 * call succeeds.
 */
package com.google.android.gms.common.api;

/*----------------------------------------------------------------------------------------------------*/

public class Status
{
	/**
	 * Always true here. Play Services' Status is successful only for a success status code.
	 */
	public boolean isSuccess()
	{
		return (true);
	}
}
/*----------------------------------------------------------------------------------------------------*/
