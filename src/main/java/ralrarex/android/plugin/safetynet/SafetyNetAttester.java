/*
 * Runs one device-attestation round and reduces it to an int result code. attest asks the game
 * server whether the check is enabled for this pid, connects Google Play Services, fetches a nonce
 * from the server and has SafetyNet sign it. It then posts the returned JWS back to the server and
 * returns the server's integer verdict. Every server call goes through connectPhp and connect to a
 * ConnectTask, and connect blocks until the task ends. On an HTTP 500 the task stores the server's
 * code in errorCode_, which attest and verify return in place of their generic communication
 * codes.
 */
package ralrarex.android.plugin.safetynet;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import ralrarex.android.plugin.Config;
import ralrarex.android.plugin.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*----------------------------------------------------------------------------------------------------*/

public final class SafetyNetAttester
{	
	/**
	 * attest returns RESULT_CODE_SUCCESS, 102, 103, 104, 105 or 106 from its own checks, or an
	 * integer parsed from a server response or an HTTP 500 body.
	 */
	public static final int RESULT_CODE_SUCCESS 							=   0;
	public static final int RESULT_CODE_ERROR 								= 100;
	public static final int RESULT_CODE_ERROR_COMMUNICATION 				= 101;
	public static final int RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION 	= 102;
	public static final int RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION = 103;
	public static final int RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION 		= 104;
	public static final int RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION 		= 105;
	public static final int RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION 	= 106;
	public static final int RESULT_CODE_ERROR_CHECK_ENABLED_PACKAGE_NAME_UNDEFINED = 107;

	public static final int RESULT_CODE_ACTION_NOT_SUPPORTED 	= 110;
	
	public static final int RESULT_CODE_POST_JWS_NONE 			= 120;

	public static final int RESULT_CODE_APPLI_VERSION 			= 130;
	public static final int RESULT_CODE_PACKAGE_NAME 			= 140;
	public static final int RESULT_CODE_PACKAGE_NAME_DEFINITION = 150;
	public static final int RESULT_CODE_APPLI_VERSION_DEFINITION= 160;

	public static final int RESULT_CODE_INVALID_NONCE 			= 170;
	public static final int RESULT_CODE_INVALID_TIMESTAMP 		= 180;
	public static final int RESULT_CODE_INVALID_PACKAGE_NAME 	= 190;
	public static final int RESULT_CODE_INVALID_APK_CERTIFICATE_DIGEST = 200;
	public static final int RESULT_CODE_INVALID_APK_DIGEST 			= 210;
	public static final int RESULT_CODE_INVALID_CTS_PROFILE_MATCH_IS_FALSE = 220;
	public static final int RESULT_CODE_INVALID_BASIC_INTEGRITY_IS_FALSE = 230;
	
	public static final int RESULT_CODE_PID_DEFINITION 	= 240;

	/**
	 * Last result code read from the first line of an HTTP 500 body; 0 means none has been stored.
	 * Nothing here resets it, so a code from an earlier call can still be seen by later ones.
	 */
	private int errorCode_ = 0;
	
	/*----------------------------------------------------------------------------------------------------*/

	private final GoogleApiClient buildGoogleApiClient(Context context)
	{
		synchronized(this)
		{
			// The client is unusable until it is connected; attest calls blockingConnect right
			// after building it.
			return new GoogleApiClient.Builder(context).addApi(SafetyNet.API).build();
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * @param pid 
	 */
	private final int checkSafetyNetEnabled(int pid) throws Exception
	{
		// The server answers with a plain integer body. A null response throws, and so does a
		// non-integer body through parseInt; attest maps either case to errorCode_ or 102.
		final String isoCountryCode = java.util.Locale.getDefault().getCountry();
		final String packageName 	= ralrarex.android.plugin.Utility.getPackageName();
		final String deviceCodeName = (android.os.Build.DEVICE != null) ? android.os.Build.DEVICE : "";

		// Builds a body such as c=US&pkg=<package>&pid=7&dev=<device>, which ConnectTask splits on
		// '&' and '=' and re-encodes.
		final byte[] data = connectPhp("checkenabled", 
										String.format("c=%s&pkg=%s&pid=%d&dev=%s", isoCountryCode, packageName, pid, deviceCodeName));

		if (data == null)
			throw new Exception();
		
		return Integer.parseInt(new String(data, Charset.forName("UTF-8")));
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * @param url
	 * @param postData
	 */
	private final byte[] connect(String url, String postData)
	{	
		// task.get blocks until doInBackground returns. An interrupt, cancellation or exception in
		// the task is logged and gives null, the same as a null result from the task itself.
		ConnectTask task = new ConnectTask();
		
		task.execute(url, postData);
		
		while (task.isRunning())
		{
			Thread.yield();			
		}
		
		try
		{
			return task.get();
		}
		catch (Exception e)
		{
			if (Config.PRINT)
				Log.info(e);
		}
		
		return null;
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * @param actionName
	 * @param postData
	 */
	private final byte[] connectPhp(String actionName, String postData)
	{
		// Utility.isDebug picks the debug or release host, and the action name becomes the last
		// path segment.
		final String url = "https://" + (ralrarex.android.plugin.Utility.isDebug() ? "dev.game-api.example": "game-api.example") + "/android/cgi/safetyNet/index.php/api/" + actionName;
		
		return connect(url, postData);
	}
	/*----------------------------------------------------------------------------------------------------*/

	private final byte[] getRequestNonce()
	{
		final String isoCountryCode = java.util.Locale.getDefault().getCountry();
		final String deviceCodeName = (android.os.Build.DEVICE != null) ? android.os.Build.DEVICE : "";
				
		final byte[] data = connectPhp("getnonce", 
				  						String.format("c=%s&dev=%s", isoCountryCode, deviceCodeName));

		// The server sends the nonce as Base64 text, and the decoded bytes are what SafetyNet
		// signs.
		return (data != null) ? Base64.decode(data, Base64.DEFAULT): null;
	}
	/*----------------------------------------------------------------------------------------------------*/

	private final int verify(String jws, int versionCode)
	{		
		final String isoCountryCode = java.util.Locale.getDefault().getCountry();
		final String packageName 	= ralrarex.android.plugin.Utility.getPackageName();
		final String deviceCodeName = (android.os.Build.DEVICE != null) ? android.os.Build.DEVICE : "";
		
		// Posts the JWS together with the app version code to the getgift action.
		final byte[] data = connectPhp("getgift", 
				  						String.format("c=%s&pkg=%s&ver=%d&dev=%s&jws=%s", isoCountryCode, packageName, versionCode, deviceCodeName, jws));

		if (data == null)
			return (errorCode_ == 0 || errorCode_ == RESULT_CODE_ERROR_COMMUNICATION) ? RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION: errorCode_;
		
		final String[] strings = new String(data, Charset.forName("UTF-8")).split("\n");
		
		// ConnectTask joins body lines without separators, so this parses the whole body unless it
		// holds literal "\n" text. A body that is no integer counts as no answer.
		try
		{
			return Integer.parseInt(strings[0]);
		}
		catch (NumberFormatException e)
		{
			return (RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION);
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * @param activity
	 * @param versionCode
	 * @param pid
	 */
	public final int attest(android.app.Activity activity, int versionCode, int pid)
	{
		// Starts as success, so a server answer of 0 ends attestation early with 0.
		int resultCode = RESULT_CODE_SUCCESS;

		//
		// checkSafetyNetEnabled
		//
		try
		{
			final int enabledState = checkSafetyNetEnabled(pid);

			if (Config.PRINT)
				Log.info("checkSafetyNetEnabled: enabledState = " + enabledState);
			
			// 0 means SafetyNet attestation is disabled on the server side
			if (enabledState == 0)
				return (resultCode);
		}
		catch (Exception e)
		{
			// A server-supplied code wins over the generic 102.
			return ((errorCode_ != 0) ?errorCode_: RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION);
		}
		
		//
		// buildGoogleApiClient
		//
		final GoogleApiClient googleApiClient = buildGoogleApiClient(activity);
		// blockingConnect blocks the calling thread, so attest must be called off the main thread.
		final ConnectionResult result = googleApiClient.blockingConnect();
		
		if (!result.isSuccess())
		{
			if (Config.PRINT)
				Log.info("[SafetyNetHelper]　Google Play Services connection failed.");
			
			return (RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION);
		}
		
        //
		// setDefault
		//
		CookieManager cookieManager = new CookieManager();
		
		// HttpsURLConnection uses the default CookieHandler, so cookies set by the getnonce
		// response are kept and sent with the later getgift request. This manager is installed
		// process-wide.
		CookieHandler.setDefault(cookieManager);
		
		//
		// getRequestNonce
		//
		final byte[] requestNonce = getRequestNonce();

		if (requestNonce == null)
		{
			if (Config.PRINT)
				Log.info("[SafetyNetHelper]　Failed to get nonce.");
			
			// The client is already connected at this point and is released before the early
			// return.
			googleApiClient.disconnect();

			return (RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION);
		}

		if (Config.PRINT)
			Log.info("requestNonce: " + Base64.encodeToString(requestNonce, Base64.DEFAULT).trim());
		
		//
		// SafetyNetApi.attest
		//
		final SafetyNetApi.AttestationResult attestationResult = SafetyNet.SafetyNetApi.attest(googleApiClient, requestNonce).await();

		// await blocks until SafetyNet answers. The client is released here because the remaining
		// steps only talk to the server.
		googleApiClient.disconnect();

		if (!attestationResult.getStatus().isSuccess() )
		{
			if (Config.PRINT)
				Log.info("[SafetyNetHelper]　SafetyNet API attestation failed.");
			
			return (RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION);
		}
		
		//
		// verify
		//
		final String jwsResult = attestationResult.getJwsResult();
		
		if (Config.PRINT)
		{
			// Debug logging only; indexing jwtParts[1] expects at least two parts.
			String[] jwtParts = jwsResult.split("\\.");
			
			for (int i = 0; i < jwtParts.length; i++)
			{
				if (Config.PRINT)			
					Log.info("jwtParts[" + i + "]: " + jwtParts[i]);
			}

			// the payload is the second part of the JWS, base64url-encoded
			final String jwtPartDecoded = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));

			JSONObject jsonObject;
			
			try
			{
				jsonObject = new JSONObject(jwtPartDecoded);
				
				if (Config.PRINT)
					Log.info(jsonObject.toString());
			}
			catch (JSONException e)
			{
				if (Config.PRINT)
					Log.info(e);
			}
		}
		
		// The server's verdict on the JWS becomes attest's result unchanged.
		resultCode = verify(jwsResult, versionCode);

		if (Config.PRINT)
			Log.info("Result code: " + resultCode);

		if (Config.PRINT)
			Log.info(resultCode == RESULT_CODE_SUCCESS ?"Validation success":"Validation failed");
		
		return (resultCode);
	}
	/*----------------------------------------------------------------------------------------------------*/

	private class ConnectTask extends android.os.AsyncTask<String, Void, byte[]>
	{
		// Parameters			: URL, post data
		// Progress				: None
		// Return value (Result): byte[]

		private volatile boolean isRunning_ = false;

		public boolean isRunning()
		{
			// Volatile, so the thread that runs connect sees changes made by the worker thread.
			return (isRunning_);
		}
		/*----------------------------------------------------------------------------------------------------*/

		/**
		 * Do not use any UI components here.
		 */ 
		@Override
		protected byte[] doInBackground(String... params)
		{	
			// Read from another thread through isRunning.
			isRunning_ = true;
			
			HttpsURLConnection connection = null;
			
			try
			{
				URL url 			= new URL(params[0]);
				String postParams 	= params[1];
				
				connection = (HttpsURLConnection)url.openConnection();

				// A null second parameter selects GET; connectPhp always passes a body, so POST is
				// the path used here.
				if (postParams != null)
				{
					// POST
					connection.setRequestMethod("POST");
					connection.setDoOutput(true );
					
					final String[] ParamArray = postParams.split("&");
					Uri.Builder builder = new Uri.Builder();
					for (String param : ParamArray)
					{
						// The limit of 2 keeps any '=' inside a value. A parameter with no '='
						// throws ArrayIndexOutOfBoundsException, which the outer catch turns into
						// null.
						String[] nameAndValue = param.split("=", 2);
						builder.appendQueryParameter(nameAndValue[0], nameAndValue[1]);
					}
					
					// Uri.Builder percent-encodes each name and value, so a device name "a b" is
					// sent as dev=a%20b.
					String query = builder.build().getEncodedQuery();
					
					OutputStream output = null;
					BufferedWriter writer = null;
					try
					{
						output 	= connection.getOutputStream();
						writer 	= new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

						writer.write(query);
						writer.flush();
						writer.close();
						output.close();
					}
					catch (java.io.IOException e)
					{
						if (Config.PRINT)
							Log.info(e);
						
						return (null);
					}
					finally
					{
						isRunning_ = false;

						if (output != null)
							output.close();

						if (writer != null)
							writer.close();
					}
				}
				else
				{
					// GET
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
				}

				// Redirects are not followed, so a 3xx response falls into the non-200 branch and
				// returns null.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				connection.connect();
			
				try
				{
					// On HTTP 500 the server puts its result code on the first body line. A
					// non-integer first line throws NumberFormatException, which the outer catch
					// turns into null with errorCode_ unchanged.
					if (connection.getResponseCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR)
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
						StringBuilder response = new StringBuilder();
						String line;

						while((line = reader.readLine()) != null)
						{
							if (Config.PRINT)
								Log.info("line: " + line);
							
							response.append(line);
							response.append("\n");
						}
						
						String responseString = response.toString();
						String[] strings = responseString.split("\n");
						// the first line of the error body is the result code
						errorCode_ = (strings.length > 0) ? Integer.parseInt(strings[0]): RESULT_CODE_ERROR_COMMUNICATION;
						
						if (Config.PRINT)
							Log.info("SafetyNet attest failed.\r\n" + responseString);
						
						return (null);
					}
					else if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
					{
						// Any other non-200 status gives null without storing a code, so callers
						// fall back to their generic codes.
						if (Config.PRINT)
							Log.info("unknown error with the API.");
						
						return (null);
					}
				}
				catch (java.io.IOException e)
				{
					if (Config.PRINT)
						Log.info(e);
				
					return (null);
				}

				//
				// レスポンス本文の読み込み
				//
				InputStream input = connection.getInputStream();
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				String line;

				// readLine strips line breaks, so a multi-line body is joined into one string;
				// "1\n2" becomes "12".
				while ((line = reader.readLine()) != null)
					builder.append(line);
				
				// The reader decodes with the platform default charset, and the text is re-encoded
				// as UTF-8 for callers that decode with UTF-8.
				return (builder.toString().getBytes(Charset.forName("UTF-8")));
			}
			catch (Exception e)
			{
				if (Config.PRINT)
					Log.info(e);
			}
			finally
			{
				// Runs on every exit path, including the early null returns: it clears the running
				// flag and releases the connection.
				isRunning_ = false;

				if (connection != null)
					connection.disconnect();
			}
			
			return	(null);
		}
	}
}
/*----------------------------------------------------------------------------------------------------*/
