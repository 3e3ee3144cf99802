/*
 * Drives MyService under Robolectric's paused main looper by toggling music activity, display
 * rotation and screen broadcasts, then diffs the amplifier log. A music start is expected to log
 * the enable call and then a mode chosen by rotation (90 gives 1, 180 gives 3, 270 gives 0, 0
 * gives 2). Nothing should be logged while music is off, the screen is off or the service is
 * destroyed.
 */
package wms.xoom2mespeakersfix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Runs the service through stubs/su and stubs/ioctl, and reads back the amplifier calls they log
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private static final String ENABLE = "-a1 /dev/lm48901 0x40014c07 1";
	private static final String MODE = "-a1 /dev/lm48901 0x40014c06 ";
	/**
	 * The log keeps growing across tests, so seen marks how many lines were already read.
	 */
	private final File log = new File(System.getenv("LM48901_LOG"));
	private final Application application = RuntimeEnvironment.getApplication();
	private int seen;
	private ServiceController<MyService> service;

	@Before
	public void setUp() throws Exception {
		// Skips lines left by earlier tests so each test sees only its own calls.
		calls();
		// Runs AsyncTasks inline, so their logged calls exist before calls() reads the file.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(MyService.class, new Intent(application, MyService.class)).create();
	}

	private void music(boolean on, int rotation) {
		shadowOf((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(on);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		// Advancing the clock by one second runs any delayed or repeated work the service has
		// posted on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void send(String action) {
		application.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> calls() throws Exception {
		// A missing log counts as no calls yet.
		List<String> all = log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
		List<String> calls = all.subList(seen, all.size());
		seen = all.size();
		return calls;
	}

	@Test
	public void musicStartingSetsTheModeForEachRotation() throws Exception {
		int[][] modes = {{Surface.ROTATION_90, 1}, {Surface.ROTATION_180, 3}, {Surface.ROTATION_270, 0}, {Surface.ROTATION_0, 2}};
		for (int[] mode : modes) {
			music(false, mode[0]);
			// Stopping music first makes the next start a fresh transition, and the stop itself
			// must log nothing.
			assertEquals(new ArrayList<String>(), calls());
			music(true, mode[0]);
			assertEquals(Arrays.asList(ENABLE, MODE + mode[1]), calls());
		}
	}

	@Test
	public void rotationSendsTheNewModeOnlyWhileMusicPlays() throws Exception {
		music(true, Surface.ROTATION_0);
		// Discards the calls from the first start so only the rotation's effect is compared.
		calls();
		music(true, Surface.ROTATION_90);
		send(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(Arrays.asList(ENABLE, MODE + 1), calls());
		// Music stopped, so the rotation change and broadcast must both stay silent.
		music(false, Surface.ROTATION_180);
		send(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(new ArrayList<String>(), calls());
	}

	@Test
	public void nothingIsSentWhileTheScreenIsOff() throws Exception {
		send(Intent.ACTION_SCREEN_OFF);
		music(true, Surface.ROTATION_90);
		send(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(new ArrayList<String>(), calls());
		// Screen on and the configuration change together must send the mode for the rotation set
		// while the screen was off.
		send(Intent.ACTION_SCREEN_ON);
		send(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(Arrays.asList(ENABLE, MODE + 1), calls());
	}

	@Test
	public void nothingIsSentOnceTheServiceIsDestroyed() throws Exception {
		// After destroy, even a music start with a full second idled must log nothing.
		service.destroy();
		music(true, Surface.ROTATION_90);
		assertEquals(new ArrayList<String>(), calls());
	}
}
