/*
 * Watches music playback and screen state, and sends a speaker mode chosen from the display
 * rotation when music starts or the configuration changes. A handler task polls AudioManager every
 * second to notice when playback begins, and a broadcast receiver tracks screen on and off in
 * isDisplayOn. Both paths call SetSpeakersFromScreen, which hands the mode to a background task
 * that runs two ioctl commands in a root shell.
 */
package wms.xoom2mespeakersfix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyService extends Service {
	private Context context;
	/**
	 * Bound to the looper of the thread that creates the service; PollMusic reschedules itself
	 * through it.
	 */
	private Handler handler = new Handler();

	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	private static final String BCAST_SCREEN_ON = "android.intent.action.SCREEN_ON";
	private static final String BCAST_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	/**
	 * Written on the handler's thread and read again by SetSpeakers on its background thread.
	 */
	boolean isMusicOn = false;
	boolean isDisplayOn = true;


	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter intentFilter = new IntentFilter();
		context = this;
		intentFilter.addAction(BCAST_CONFIGCHANGED);
		intentFilter.addAction(BCAST_SCREEN_ON);
		intentFilter.addAction(BCAST_SCREEN_OFF);
		context.registerReceiver(mBroadcastReceiver, intentFilter);
		handler.postDelayed(PollMusic, 1000);
	}

	@Override
	public void onDestroy() {
		// Removing the pending poll stops the self-rescheduling loop, so no poll runs after the
		// service is destroyed.
		handler.removeCallbacks(PollMusic);
		context.unregisterReceiver(mBroadcastReceiver);
	}

	// Polls once a second; sets the speakers when music starts playing
	private Runnable PollMusic = new Runnable() {
		public void run() {
			boolean n_isMusicOn = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
			// Only a change from not playing to playing applies the speakers; music playing across
			// three polls triggers one call.
			if (!n_isMusicOn) {
				isMusicOn = false;
			} else if (!isMusicOn) {
				isMusicOn = true;
				SetSpeakersFromScreen();
			}
			// Removing first keeps at most one pending copy of the task queued.
			handler.removeCallbacks(PollMusic);
			handler.postDelayed(PollMusic, 1000);
		}
	};

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {


				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (action.equals(BCAST_SCREEN_ON)) {
						isDisplayOn = true;
					} else if (action.equals(BCAST_SCREEN_OFF)) {
						isDisplayOn = false;
					} else {
						// Any other action, here only the configuration change such as a rotation,
						// re-applies the mode for the current screen.
						SetSpeakersFromScreen();
					}

				}
	};

	// Picks the speaker setting that matches the current screen rotation
	private void SetSpeakersFromScreen() {
		if (isDisplayOn && isMusicOn) {
			int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getRotation();
			// Each rotation maps to one mode; for example ROTATION_90 sends 1 and ROTATION_0 sends
			// 2.
			switch (rotation) {
			case Surface.ROTATION_90:
				new SetSpeakers().execute(1);
				break;
			case Surface.ROTATION_180:
				new SetSpeakers().execute(3);
				break;
			case Surface.ROTATION_270:
				new SetSpeakers().execute(0);
				break;
			case Surface.ROTATION_0:
				new SetSpeakers().execute(2);
				break;
			}
		}
	}

	// Sends the ioctl calls to the speaker amplifier through a root shell
	private class SetSpeakers extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... mode) {

		// The flags are checked again because they may change between scheduling and running this
		// task.
		if (isDisplayOn && isMusicOn) {
			Process process = null;
			try {
				process = Runtime.getRuntime().exec("su");
				DataOutputStream STDIN = new DataOutputStream(
					process.getOutputStream());
				BufferedReader STDOUT = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
				BufferedReader STDERR = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));
				String line;

				// The echoed marker line lets the loop below read the command's output until it
				// ends before sending the next command.
				STDIN.writeBytes("ioctl -a1 /dev/lm48901 0x40014c07 1;echo;echo zzz\n");
				STDIN.flush();
				while ((line = STDOUT.readLine()) != null && !line.equals("zzz"))
					Thread.sleep(50);
				STDIN.writeBytes("ioctl -a1 /dev/lm48901 0x40014c06 " + 
											mode[0] + ";echo;echo zzz\n");
				STDIN.flush();
				while ((line = STDOUT.readLine()) != null && !line.equals("zzz"))
					Thread.sleep(50);

				STDIN.writeBytes("exit\n");
				STDIN.flush();

				// Draining stderr until the shell exits lets waitFor return instead of blocking.
				while ((STDERR.readLine() != null)) {
					Thread.sleep(50);
				}

				process.waitFor();
					
				STDIN.close();
				STDOUT.close();
				STDERR.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Destroying in finally ends the shell even when an exception stops the sequence.
				if (process != null)
					process.destroy();
			}
		}
		return null;

		}
	}
}
