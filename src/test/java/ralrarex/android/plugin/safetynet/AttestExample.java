package ralrarex.android.plugin.safetynet;

import android.app.Activity;

import gameapi.GameApiServer;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*----------------------------------------------------------------------------------------------------*/

/**
 * The host's part: starts the game's API server stand-in (set off by -Denabled=0), builds an
 * Activity, calls attest on a background thread with -DversionCode and -Dpid and prints its code.
 * mvn -q test -Dtest=AttestExample -DversionCode=3 -Dpid=7
 */
@RunWith(RobolectricTestRunner.class)
public final class AttestExample
{
	/**
	 * attest waits on its calling thread, so the host calls it away from the main thread.
	 */
	public static final int attestInBackground(Activity activity, int versionCode, int pid) throws Exception
	{
		// The Callable boxes attest's int. An exception thrown by attest reaches the caller
		// wrapped in an ExecutionException from get.
		final FutureTask<Integer> task = new FutureTask<>(() -> new SafetyNetAttester().attest(activity, versionCode, pid));

		new Thread(task).start();

		// Blocks this thread until attest returns on the other one.
		return (task.get());
	}
	/*----------------------------------------------------------------------------------------------------*/

	@Test
	public void run() throws Exception
	{
		// Constructing the server makes it the default proxy and HTTPS socket factory, so it must
		// happen before attest. A missing property leaves it enabled.
		new GameApiServer().enabled_ = !"0".equals(System.getProperty("enabled"));

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// A property that is missing or not an integer falls back to 1.
		System.out.println("attest returned " + attestInBackground(activity, Integer.getInteger("versionCode", 1), Integer.getInteger("pid", 1)));
	}
}
/*----------------------------------------------------------------------------------------------------*/
