/*
 * Stand-in for Google Play Services (not served by a registry reached here), for tests only. Its
 * attest checks no device: it returns an unsigned compact JWS (alg "none", empty signature part)
 * whose payload holds the nonce given, the time, the package of the client's Context and a device
 * that passes.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/*----------------------------------------------------------------------------------------------------*/

public final class SafetyNet
{
	public static final Api API = new Api();

	public static final SafetyNetApi SafetyNetApi = (client, nonce) ->
	{
		final String payload = String.format("{\"nonce\":\"%s\",\"timestampMs\":%d,\"apkPackageName\":\"%s\",\"ctsProfileMatch\":true,\"basicIntegrity\":true}",
											Base64.getEncoder().encodeToString(nonce), System.currentTimeMillis(), client.getContext().getPackageName());

		final String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";

		final SafetyNetApi.AttestationResult result = new SafetyNetApi.AttestationResult()
		{
			public Status getStatus()
			{
				return (new Status());
			}

			public String getJwsResult()
			{
				return (jws);
			}
		};
		// The result is ready at once. With Play Services, await blocks until the attestation
		// service answers.
		return (() -> result);
	};

	/*----------------------------------------------------------------------------------------------------*/

	private static String encode(String json)
	{
		return (Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
	}
}
/*----------------------------------------------------------------------------------------------------*/
