/*
 * Robolectric tests of the asset-check screen on each path it can take: an already unpacked
 * folder, unpacking a stub obb, a file that is not a zip, a zip entry that escapes the folder, a
 * missing obb handed to the downloader service, and the alarm receiver restarting that service.
 * The fields locate the obb folder and file in Robolectric's external storage and open the default
 * preferences that the screen writes. Unpacking finishes on a background thread with results
 * posted to the main looper, so waitFor pumps that looper until the expected outcome appears.
 */
package talking.crazy.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CheckAssetsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	final File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/talking.crazy.le");
	final File obb = new File(obbFolder, "main.1.talking.crazy.le.obb");

	/** Runs the main looper while a background task works, until the condition holds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 2000 rounds, each advancing looper time by 10 ms and sleeping 5 ms of real time,
		// so a condition that never holds fails after at least 10 s.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void unpackedAssetsAreStoredAsPresentAndTheScreenCloses() {
		new File(obbFolder, "assets").mkdirs();
		// With the flag set and the assets folder present, the test expects the screen to close at
		// once and only mark the assets present.
		preferences.edit().putBoolean("alreadyUnzipped", true).commit();
		checkAssets activity = Robolectric.buildActivity(checkAssets.class).setup().get();
		assertTrue(activity.isFinishing());
		assertTrue(preferences.getBoolean("isAssetsExist", false));
	}

	@Test
	public void theObbIsUnpackedWithAProgressDialogThenTheScreenCloses() throws Exception {
		obbFolder.mkdirs();
		// The stub path is relative to the working directory, the project root under a normal test
		// run.
		Files.copy(Paths.get("stubs/main.1.talking.crazy.le.obb"), obb.toPath());
		checkAssets activity = Robolectric.buildActivity(checkAssets.class).setup().get();
		assertTrue(waitFor(activity::isFinishing));
		ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog must be dismissed by the time the screen finishes.
		assertFalse(shown.isShowing());
		// The stub holds 100 shake frames ending in .adf.
		assertEquals(100, new File(obbFolder, "assets/animShake1").list((d, n) -> n.endsWith(".adf")).length);
		assertTrue(new File(obbFolder, "assets/animDanceA/dance.sou").isFile());
		assertTrue(preferences.getBoolean("alreadyUnzipped", false));
		assertTrue(preferences.getBoolean("isAssetsExist", false));
	}

	@Test
	public void aBrokenObbIsReportedAsFailureAndEndsTheApp() throws Exception {
		obbFolder.mkdirs();
		Files.write(obb.toPath(), "not a zip".getBytes());
		Robolectric.buildActivity(checkAssets.class).setup();
		// A failed unpack ends the process instead of closing the screen, and the unzipped flag
		// stays false.
		assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertFalse(preferences.getBoolean("alreadyUnzipped", false));
	}

	@Test
	public void anEntryOutsideTheObbFolderIsNotWrittenAndReportedAsFailure() throws Exception {
		obbFolder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("assets/"));
			// The name "../outside.adf" resolves to the obb folder's parent, where the last
			// assertion checks nothing was written.
			zip.putNextEntry(new ZipEntry("../outside.adf"));
			zip.write(1);
		}
		checkAssets activity = Robolectric.buildActivity(checkAssets.class).setup().get();
		// Waiting for either outcome keeps a wrongly finished screen from holding the test for the
		// full wait; the next line then requires the kill.
		assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid()) || activity.isFinishing()));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(new File(obbFolder.getParentFile(), "outside.adf").exists());
	}

	@Test
	public void aMissingObbIsDownloadedByTheServiceWhichReportsUnlicensed() throws Exception {
		ExpansionFileDownloaderService service = Robolectric.buildService(ExpansionFileDownloaderService.class).create().get();
		Intent bind = new Intent(app, ExpansionFileDownloaderService.class);
		// Robolectric does not bind services by itself, so the service's binder is registered for
		// its intent and the screen's bind reaches this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ExpansionFileDownloaderService.class), service.onBind(bind));

		Robolectric.buildActivity(checkAssets.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionFileDownloaderService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records the start request, so the command is delivered by hand with the
		// recorded intent.
		service.onStartCommand(start, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(ShadowLog.getLogsForTag("onServiceConnected").size() > 0);
		assertTrue(ShadowLog.getLogsForTag("onDownloadStateChanged").stream()
				.anyMatch(log -> log.msg.equals("newState: 15")));
		assertFalse(obb.exists());
	}

	@Test
	public void theAlarmStartsTheDownloadServiceAgain() {
		// An empty intent is enough for the receiver to start the service.
		new ExpansionFileAlarmReceiver().onReceive(app, new Intent());
		assertEquals(ExpansionFileDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
