package ralrarex.android.plugin.safetynet;

import static org.junit.Assert.assertEquals;
import static ralrarex.android.plugin.safetynet.AttestExample.attestInBackground;

import android.app.Activity;

import gameapi.GameApiServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*----------------------------------------------------------------------------------------------------*/

@RunWith(RobolectricTestRunner.class)
public final class SafetyNetAttesterTest
{
	/**
	 * An Activity of another package than the running app's, as SafetyNet reports it.
	 */
	public static final class OtherPackageActivity extends Activity
	{
		@Override
		public String getPackageName()
		{
			return ("other.package");
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	private GameApiServer server_;
	private Activity activity_;

	/*----------------------------------------------------------------------------------------------------*/

	@Before
	public void setUp() throws Exception
	{
		// Building the server also points the default proxy and HTTPS socket factory at it, so it
		// must exist before attest runs.
		server_ 	= new GameApiServer();
		// setup() takes the Activity through its create, start and resume lifecycle.
		activity_ 	= Robolectric.buildActivity(Activity.class).setup().get();
	}
	/*----------------------------------------------------------------------------------------------------*/

	@Test
	public void attestChecksFetchesNonceAndVerifies() throws Exception
	{
		// versionCode 3 and pid 7 pass every server check, so each of the three calls succeeds.
		assertEquals(SafetyNetAttester.RESULT_CODE_SUCCESS, attestInBackground(activity_, 3, 7));
		// Requests are recorded in arrival order, so the three are checkenabled, getnonce and
		// getgift at indexes 0, 1 and 2.
		assertEquals(3, server_.requests_.size());

		final Map<String, String> checkEnabled 	= server_.requests_.get(0);
		final Map<String, String> getGift 		= server_.requests_.get(2);

		// pid and the package must go out under the form names the server reads.
		assertEquals(Arrays.asList("checkenabled", "7", activity_.getPackageName()), Arrays.asList(checkEnabled.get("action"), checkEnabled.get("pid"), checkEnabled.get("pkg")));
		// Only its place between the other two is checked, not its fields.
		assertEquals("getnonce", server_.requests_.get(1).get("action"));
		// Its 0 also says that the nonce issued under getnonce's cookie came back with that cookie.
		assertEquals(Arrays.asList("getgift", "3", activity_.getPackageName()), Arrays.asList(getGift.get("action"), getGift.get("ver"), getGift.get("pkg")));
	}
	/*----------------------------------------------------------------------------------------------------*/

	@Test
	public void disabledAttestationSucceedsWithoutNonce() throws Exception
	{
		// checkenabled now answers 0.
		server_.enabled_ = false;

		assertEquals(SafetyNetAttester.RESULT_CODE_SUCCESS, attestInBackground(activity_, 3, 7));
		// One request means the attester stopped after checkenabled and never asked for a nonce.
		assertEquals(1, server_.requests_.size());
	}
	/*----------------------------------------------------------------------------------------------------*/

	@Test
	public void serverErrorCodesArePassedOn() throws Exception
	{
		// pid 0 fails the server's [1-9][0-9]* pattern, so checkenabled answers status 500 with
		// body 240.
		assertEquals(SafetyNetAttester.RESULT_CODE_PID_DEFINITION, attestInBackground(activity_, 3, 0));
		// This Activity's package differs from the running app's, so the package check is expected
		// to fail.
		assertEquals(SafetyNetAttester.RESULT_CODE_INVALID_PACKAGE_NAME, attestInBackground(new OtherPackageActivity(), 3, 7));
	}
	/*----------------------------------------------------------------------------------------------------*/

	@Test
	public void unansweredRequestsGiveCommunicationCodes() throws Exception
	{
		// checkenabled requests are read and recorded, then the connection closes with no reply.
		server_.unanswered_ = "checkenabled";
		assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION, attestInBackground(activity_, 3, 7));

		// Now only getgift goes unanswered, so attest passes checkenabled and getnonce and fails
		// at verification.
		server_.unanswered_ = "getgift";
		assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION, attestInBackground(activity_, 3, 7));
	}
}
/*----------------------------------------------------------------------------------------------------*/
