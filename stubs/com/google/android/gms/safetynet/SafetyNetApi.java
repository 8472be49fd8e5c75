/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/*----------------------------------------------------------------------------------------------------*/

public interface SafetyNetApi
{
	/**
	 * Only attest is declared here. Play Services' SafetyNetApi declares further calls.
	 */
	PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce);

	/*----------------------------------------------------------------------------------------------------*/

	interface AttestationResult
	{
		Status getStatus();

		String getJwsResult();
	}
}
/*----------------------------------------------------------------------------------------------------*/
