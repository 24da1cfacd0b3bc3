/*
 * An end-to-end test of the main screen: the stub obb is put in place, media players are faked and
 * recorded, and the microphone follows a script. The main activity is started, the asset-check
 * intent it issues is run to completion, and resuming the main activity then builds the surface
 * view. A shake tap is checked to load all frames and finish on the last one, and a spoken script
 * is checked to be played back from the cached WAV, end on the closed mouth, toast a known phrase
 * and return the recorder to listening.
 */
package talking.crazy.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	@Test
	public void theMainScreenPlaysAnimationsAndRepeatsWhatIsSaidThenAPhrase() throws Exception {
		File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/talking.crazy.le");
		obbFolder.mkdirs();
		Files.copy(Paths.get("stubs/main.1.talking.crazy.le.obb"), new File(obbFolder, "main.1.talking.crazy.le.obb").toPath());
		// Every source reports a 100 ms duration with no preparation delay, so MediaPlayer.create
		// succeeds for the cached WAV.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(100, 0));
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Each created player is recorded so the test can find the one that played the voice.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		List<Integer> script = new CopyOnWriteArrayList<Integer>();
		VoiceRecorderTest.hear(script);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing main mirrors the host when another screen opens; its next started activity is
		// the check intent from onCreate.
		Intent check = shadowOf(main.pause().get()).getNextStartedActivity();
		checkAssets checker = Robolectric.buildActivity(checkAssets.class, check).setup().get();
		assertTrue(CheckAssetsTest.waitFor(checker::isFinishing));
		// This resume reads the flag the checker stored and adds the surface view as the layout's
		// first child.
		main.resume();

		MainActivity activity = main.get();
		MySurfaceView view = (MySurfaceView) ((LinearLayout) activity.findViewById(R.id.ll_mainLayout)).getChildAt(0);
		activity.findViewById(R.id.iv_Shake).performClick();
		assertEquals(100, view.frameBytes.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// An empty animation name means the shake has ended within one second of looper time.
		assertEquals("", view.currentAnimName);
		int lastFrame = BitmapFactory.decodeStream(new FileInputStream(obbFolder + "/assets/animShake1/f099.adf")).getPixel(240, 420);
		assertEquals(lastFrame, view.bitMap.getPixel(240, 420));

		// Two loud reads of sample 10000, then silence, make one short recording.
		script.addAll(List.of(10000, 10000));
		assertTrue(CheckAssetsTest.waitFor(() -> ShadowToast.getLatestToast() != null));
		DataSource voice = DataSource.toDataSource(activity, Uri.parse(activity.getCacheDir() + "/voice.wav"));
		assertTrue(players.stream().anyMatch(player -> voice.equals(shadowOf(player).getDataSource())));
		int sp0 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sp0).getPixel(240, 420);
		// The trailing quiet volume steps give level 0, whose mouth frame is sp0.
		assertEquals(sp0, view.bitMap.getPixel(240, 420));
		String phrase = ShadowToast.getTextOfLatestToast();
		assertTrue(Phrases.posArr.contains(phrase) || Phrases.neutArr.contains(phrase) || Phrases.negArr.contains(phrase));
		// After the phrase the recorder is started again and sits listening.
		assertEquals(State.MONITORING, activity.recorder.getState());
		main.pause();
	}
}
