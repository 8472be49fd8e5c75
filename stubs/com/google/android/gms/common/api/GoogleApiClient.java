/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only: a
 * client that keeps the Context it was built with and always connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/*----------------------------------------------------------------------------------------------------*/

public class GoogleApiClient
{
	private final Context context_;

	/*----------------------------------------------------------------------------------------------------*/

	private GoogleApiClient(Context context)
	{
		context_ = context;
	}
	/*----------------------------------------------------------------------------------------------------*/

	public Context getContext()
	{
		return (context_);
	}
	/*----------------------------------------------------------------------------------------------------*/

	public ConnectionResult blockingConnect()
	{
		// Returns at once, always succeeding, unlike Play Services, which blocks until connected
		// and can fail.
		return (new ConnectionResult());
	}
	/*----------------------------------------------------------------------------------------------------*/

	public void disconnect()
	{
	}
	/*----------------------------------------------------------------------------------------------------*/

	public static final class Builder
	{
		private final Context context_;

		public Builder(Context context)
		{
			context_ = context;
		}
		/*----------------------------------------------------------------------------------------------------*/

		public Builder addApi(Api api)
		{
			// Ignores the API, unlike Play Services, which registers it.
			return (this);
		}
		/*----------------------------------------------------------------------------------------------------*/

		public GoogleApiClient build()
		{
			return (new GoogleApiClient(context_));
		}
	}
}
/*----------------------------------------------------------------------------------------------------*/
