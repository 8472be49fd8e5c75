/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only: an API
 * that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/*----------------------------------------------------------------------------------------------------*/

public final class Api
{
}
/*----------------------------------------------------------------------------------------------------*/
