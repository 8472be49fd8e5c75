/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only: a
 * result that is already there.
 */
package com.google.android.gms.common.api;

/*----------------------------------------------------------------------------------------------------*/

public interface PendingResult<R>
{
	/**
	 * Only await is declared here. Play Services' PendingResult also has a timed await, cancel and
	 * result callbacks.
	 */
	R await();
}
/*----------------------------------------------------------------------------------------------------*/
