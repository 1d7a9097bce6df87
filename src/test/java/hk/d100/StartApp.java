package hk.d100;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import hk.d100.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=StartApp): runs the app from its launcher against the
 * stand-in server, prints what each screen shows and saves a picture of each under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void start() throws Exception {
		int screen = 0;
		for (int launch = 1; launch <= 2; launch++) {
		Activity activity = AppRunner.launch(Launcher.class);
		while (activity != null) {
			AppRunner.settle(9000);
			String name = "launch" + launch + "-" + ++screen + "-" + activity.getClass().getSimpleName();
			System.out.println("=== " + name + " ===\n" + AppRunner.screenText(activity));
			System.out.println("picture: " + AppRunner.savePicture(activity, name));
			if (activity instanceof FirstLaunchBandwidthSelector)
				activity.findViewById(R.id.button_128k).performClick();
			activity = AppRunner.followStartedActivity();
		}
		}
		assertTrue("the app reached its main screen", PlayersActivity.instance != null);
	}
}
