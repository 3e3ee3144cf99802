/*
 * Checks the launcher path under Robolectric: the package's launch intent must name MainActivity,
 * and creating it must start MyService and finish the activity.
 */
package wms.xoom2mespeakersfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherStartsMyService() {
		Application application = RuntimeEnvironment.getApplication();
		// Resolved from the manifest; without a launcher entry this is null and the next line
		// throws.
		Intent launch = application.getPackageManager().getLaunchIntentForPackage("wms.xoom2mespeakersfix");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		assertEquals(MyService.class.getName(),
				shadowOf(application).getNextStartedService().getComponent().getClassName());
		// Only create() was driven, so finish() must come from onCreate.
		assertTrue(activity.isFinishing());
	}
}
