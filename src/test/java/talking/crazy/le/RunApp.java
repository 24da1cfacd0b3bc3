/*
 * Runs the whole app under Robolectric with the test acting as the host. run copies the given obb
 * into place, loads a WAV's samples for the microphone, creates every service the manifest lists
 * and registers its binder, then pushes MainActivity and steps until the main screen is up; after
 * the taps it turns on the microphone and runs the given number of seconds, then prints shown
 * dialogs and saves the last frame. step is the host loop that each phase repeats: it advances the
 * main looper 10 ms, starts requested activities on a stack and pops finished ones, delivers
 * started services, swaps in a ScreenHolder once the surface view exists, and prints new toasts.
 */
package talking.crazy.le;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric, doing the host's part: the launcher, activities, services, a
 * microphone, a screen and taps. Run with the README's start command; `mvn test` skips it.
 * Properties: obb (expansion file to put in place), mic (16-bit mono WAV to speak after the taps),
 * tap (view ids, comma-separated), seconds (to run after the taps), screen (PNG of the last frame).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class RunApp {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The top of the stack is the foreground activity; the bottom is always the MainActivity
	 * pushed first.
	 */
	final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	byte[] mic = new byte[0];
	/**
	 * The audio thread reads this while the test thread sets it; Integer.MAX_VALUE keeps the
	 * microphone silent until the taps are done.
	 */
	volatile int micAt = Integer.MAX_VALUE;
	Toast lastToast;
	ScreenHolder screen;

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String obb = System.getProperty("obb", "");
		if (!obb.isEmpty()) {
			File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
			folder.mkdirs();
			Files.copy(Paths.get(obb), new File(folder, "main.1." + app.getPackageName() + ".obb").toPath());
		}
		String wav = System.getProperty("mic", "");
		if (!wav.isEmpty()) {
			byte[] file = Files.readAllBytes(Paths.get(wav));
			// Skipping the 44-byte canonical WAV header leaves the raw samples.
			mic = Arrays.copyOfRange(file, 44, file.length);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read is zero-filled first and always reports the full size, so before the
				// clip starts and after it ends the app hears silence.
				Arrays.fill(data, offset, offset + size, (byte) 0);
				if (micAt < mic.length) {
					int n = Math.min(size, mic.length - micAt);
					System.arraycopy(mic, micAt, data, offset, n);
					micAt += n;
				}
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			ServiceController<? extends Service> service = Robolectric
					.buildService((Class<? extends Service>) Class.forName(info.name)).create();
			// Services are keyed by class name, the key step uses to deliver start intents.
			services.put(info.name, service);
			Intent bind = new Intent().setClassName(app, info.name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, info.name), service.get().onBind(bind));
		}

		activities.push(Robolectric.buildActivity(MainActivity.class).setup());
		// 3000 steps give the app up to 30 s of looper time to check or unpack its assets.
		for (int i = 0; i < 3000 && !mainScreenUp(); i++) {
			step();
		}
		if (mainScreenUp()) {
			MainActivity main = (MainActivity) activities.peek().get();
			for (String tap : System.getProperty("tap", "").split(",")) {
				if (!tap.isEmpty()) {
					System.out.println("RunApp: tap " + tap);
					// Each tap name is looked up as an id resource of the app.
					main.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
					// 200 steps give each tap 2 s to play before the next one.
					for (int i = 0; i < 200; i++) {
						step();
					}
				}
			}
			System.out.println("RunApp: the microphone hears " + wav);
			micAt = 0;
		}
		// The default of 20 seconds is 2000 steps.
		for (int i = 0; i < Integer.getInteger("seconds", 20) * 100; i++) {
			step();
		}

		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
			System.out.println("RunApp: dialog " + shadowOf(dialog).getTitle() + (message != null && message.length() > 0 ? ": " + message : ""));
		}
		String png = System.getProperty("screen", "");
		if (screen != null && !png.isEmpty()) {
			((MainActivity) activities.getLast().get()).mySurfaceView.onPauseMySurfaceView();
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("RunApp: screen saved to " + png);
		}
	}

	boolean mainScreenUp() {
		// One activity on the stack means nothing covers MainActivity, and a non-null view means
		// its assets were found.
		return activities.size() == 1 && ((MainActivity) activities.peek().get()).mySurfaceView != null;
	}

	/** Ten milliseconds of the app's time: the host starts what the app asked for. */
	void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// The real sleep gives background threads such as unpacking and recording time to run.
		Thread.sleep(1);
		if (ShadowProcess.wasKilled(Process.myPid())) {
			throw new IllegalStateException("the app ended its process");
		}
		Intent started = shadowOf(activities.peek().get()).getNextStartedActivity();
		if (started != null) {
			// The current activity is paused before the new one is built, as on a device.
			activities.peek().pause();
			activities.push(Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
		} else if (activities.size() > 1 && activities.peek().get().isFinishing()) {
			// Resuming the activity beneath is what lets MainActivity build its surface view once
			// the check screen is gone.
			activities.pop().pause().stop().destroy();
			activities.peek().resume();
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			services.get(service.getComponent().getClassName()).withIntent(service).startCommand(0, 1);
		}
		MainActivity main = (MainActivity) activities.getLast().get();
		if (screen == null && main.mySurfaceView != null) {
			// The holder takes the view's width and height from the display metrics, so the saved
			// PNG matches the screen.
			screen = new ScreenHolder(main.mySurfaceView.w, main.mySurfaceView.h);
			main.mySurfaceView.onPauseMySurfaceView();
			main.mySurfaceView.surfaceHolder = screen;
			main.mySurfaceView.onResumeMySurfaceView();
		}
		// A different Toast object means a new toast was shown since the last step.
		if (ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("RunApp: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
	}
}
