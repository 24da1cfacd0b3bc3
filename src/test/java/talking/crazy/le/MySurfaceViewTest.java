/*
 * Tests of MySurfaceView drawn into a ScreenHolder: setUp pauses the view, swaps in the holder and
 * resumes it, so its draw thread paints into a bitmap the test can read. The asset path points at
 * a temporary folder, where folder() writes tiny PNG frames whose red channel is 10 plus the frame
 * index, so a pixel tells which frame is shown. tick advances the main looper by 1 ms, which
 * drives animation frames, sounds and the mouth frames chosen by playTalk.
 */
package talking.crazy.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySurfaceViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MySurfaceView view;
	/**
	 * A 960 by 1600 screen is larger than the 480-wide frame, which lets the first test tell
	 * unscaled from scaled drawing.
	 */
	ScreenHolder holder = new ScreenHolder(960, 1600);

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new MySurfaceView(activity);
		// Pausing first stops the draw thread that resume started on the view's own holder, so the
		// swap takes effect on the next resume.
		view.onPauseMySurfaceView();
		view.surfaceHolder = holder;
		view.onResumeMySurfaceView();
		view.assetPath = tmp.getRoot().getPath() + "/";
	}

	int colourOf(int drawable) {
		return BitmapFactory.decodeResource(view.getResources(), drawable).getPixel(240, 420);
	}

	/** Waits for a few frames, then pauses the view. */
	void drawSomeFrames() throws InterruptedException {
		// Waiting for three more frames, bounded by 1000 sleeps of 5 ms, means at least one whole
		// frame was drawn after any change.
		int target = holder.frames + 3;
		for (int i = 0; i < 1000 && holder.frames < target; i++) {
			Thread.sleep(5);
		}
		view.onPauseMySurfaceView();
	}

	@Test
	public void runDrawsTheFrameAsIsAt480AndScaledOtherwise() throws Exception {
		drawSomeFrames();
		int stand = colourOf(R.drawable.standmaster);
		assertEquals(stand, holder.screen.getPixel(240, 420));
		// Outside the unscaled frame, the screen shows the gray background.
		assertEquals(Color.GRAY, holder.screen.getPixel(480, 840));

		view.w = 960;
		view.h = 1600;
		view.onResumeMySurfaceView();
		drawSomeFrames();
		assertEquals(stand, holder.screen.getPixel(480, 840));
	}

	@Test
	public void pauseStopsTheDrawThreadAndResumeDrawsAgain() throws Exception {
		drawSomeFrames();
		assertFalse(view.thread.isAlive());
		int drawn = holder.frames;
		// A running thread would post several 5 ms frames in 30 ms, so an unchanged count shows
		// the pause stopped drawing.
		Thread.sleep(30);
		assertEquals(drawn, holder.frames);

		holder.screen.eraseColor(Color.BLACK);
		view.onResumeMySurfaceView();
		drawSomeFrames();
		assertEquals(colourOf(R.drawable.standmaster), holder.screen.getPixel(240, 420));
	}

	@Test
	public void playTalkAlternatesThePairOfMouthFramesOfItsLevel() {
		int[] sp = { colourOf(R.drawable.sp0), colourOf(R.drawable.sp1), colourOf(R.drawable.sp2),
				colourOf(R.drawable.sp3), colourOf(R.drawable.sp4) };
		// Level n alternates sp[n-1] and sp[n], and level 0 stays on sp0; setting plusFrame before
		// each level makes it start on the first of its pair, so level 3 shows sp2 then sp3.
		int[][] pairs = { { 0, 0 }, { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 } };
		for (int level = 4; level >= 0; level--) {
			view.plusFrame = true;
			view.playTalk(level);
			assertEquals(sp[pairs[level][0]], view.bitMap.getPixel(240, 420));
			view.playTalk(level);
			assertEquals(sp[pairs[level][1]], view.bitMap.getPixel(240, 420));
		}
	}

	File folder(String name, int frames, String... sounds) throws IOException {
		File dir = tmp.newFolder(name);
		for (int i = 0; i < frames; i++) {
			Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			// Frame 0 is red 10 and frame 3 is red 13.
			frame.eraseColor(Color.rgb(10 + i, 100, 200));
			try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("f%03d.adf", i)))) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		for (String sound : sounds) {
			new File(dir, sound).createNewFile();
		}
		return dir;
	}

	void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	@Test
	public void playAnimShowsFramesInNameOrderWithSoundsAtTheirFrameAndFadingDanceMusic() throws Exception {
		// "1.sou" belongs to frame 1, so it must have played once a frame with red 11 or more is
		// shown; "dance.sou" is the music.
		File dir = folder("animDanceA", 4, "1.sou", "dance.sou");
		view.playAnim("animDanceA");
		MediaPlayer music = view.mpDance;
		assertTrue(music.isPlaying());
		ShadowSoundPool pool = shadowOf(view.sp);
		String sound = new File(dir, "1.sou").getAbsolutePath();

		List<Integer> shown = new ArrayList<Integer>();
		shown.add(Color.red(view.bitMap.getPixel(0, 0)));
		for (int i = 0; i < 10; i++) {
			tick();
			int red = Color.red(view.bitMap.getPixel(0, 0));
			// Only changes are recorded, so each shown frame is listed once.
			if (shown.get(shown.size() - 1) != red) {
				shown.add(red);
				assertEquals(red >= 11, pool.wasPathPlayed(sound));
			}
		}
		List<Integer> frames = shown.subList(1, shown.size());
		assertEquals(frames.stream().sorted().toList(), frames);
		// Four frames in name order give reds 10 to 13.
		assertEquals(List.of(10, 13), List.of(frames.get(0), frames.get(frames.size() - 1)));
		// A left volume below 1 shows that the music faded out.
		assertTrue(shadowOf(music).getLeftVolume() < 1);
		assertEquals("", view.currentAnimName);
	}

	@Test
	public void shakeStartsItsSoundAtFrame95() throws Exception {
		folder("animShake1", 97, "shake95.sou");
		view.playAnim("animShake1");
		MediaPlayer sound = view.mpDance;
		// The check runs before each tick, so the sound must still be silent after 95 ticks and
		// playing after 96.
		for (int i = 0; i <= 95; i++) {
			assertFalse(sound.isPlaying());
			tick();
		}
		assertTrue(sound.isPlaying());
	}

	@Test
	public void anAnimationTappedDuringALongerOnePlaysToItsEnd() throws Exception {
		folder("animShake1", 20);
		folder("animDanceA", 4);
		view.playAnim("animShake1");
		for (int i = 0; i < 10; i++) {
			tick();
		}
		view.playAnim("animDanceA");
		for (int i = 0; i < 10; i++) {
			tick();
		}
		// Red 13 is the last of the dance's four frames, whereas the shake's frames go up to red
		// 29.
		assertEquals(13, Color.red(view.bitMap.getPixel(0, 0)));
	}

	@Test
	public void aMissingFolderSaysThereIsNoAccess() {
		// No animGlass folder is created in the temporary root.
		view.playAnim("animGlass");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No access to SD memory.", shadowOf(dialog).getMessage().toString());
	}
}
