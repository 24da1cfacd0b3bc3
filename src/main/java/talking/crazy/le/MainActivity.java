/*
 * Sets up the main screen: each animation button asks the surface view to play a named animation
 * folder, and the shared recorder's finished recordings are played back while the mouth follows
 * the recorded volume steps, after which a random phrase is toasted and listening resumes.
 * onCreate launches the asset-check screen, and the surface view is built only in a later onResume
 * once the "isAssetsExist" preference is true, so until then the buttons and talk steps skip the
 * view. onResume and onPause start and stop both the recorder and the view's drawing.
 */
package talking.crazy.le;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Random;

/**
 * Main screen: the character, the animation buttons and the voice that it repeats.
 */
public class MainActivity extends Activity {

	MySurfaceView mySurfaceView;
	VoiceRecorder recorder;
	SharedPreferences preferences;
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		new Phrases().fillArrays(this);

		playOnClick(R.id.iv_danceA, "animDanceA");
		playOnClick(R.id.iv_danceB, "animDanceB");
		playOnClick(R.id.iv_danceC, "animDanceC");
		playOnClick(R.id.iv_Glass, "animGlass");
		playOnClick(R.id.iv_Shake, "animShake1");

		recorder = VoiceRecorder.getInstance();
		// The recorder is a single shared instance, so its output file and finish listener are set
		// only while it is still initializing; a recreated activity reuses the first setup.
		if (recorder.getState() == State.INITIALIZING) {
			recorder.setOutputFile(getCacheDir().getPath() + "/voice.wav");
			recorder.setOnRecordingFinishListener(new OnRecordingFinishListener() {
				@Override
				public void onEvent(final RecordData recordData) {
					// Playback and the talk chain run on the main thread, where the handler posts
					// and the views live.
					runOnUiThread(new Runnable() {
						public void run() {
							replay(recordData);
						}
					});
				}
			});
		}

		// The check screen writes "isAssetsExist", which the onResume that runs when it closes
		// reads.
		startActivity(new Intent(this, checkAssets.class));
	}

	private void playOnClick(int id, final String anim) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mySurfaceView != null) {
					mySurfaceView.playAnim(anim);
				}
			}
		});
	}

	private void replay(RecordData recordData) {
		Log.i("replay", recordData.getOutputFilePath() + ", "
				+ recordData.getRecordLengthInMilliseconds() + " ms");
		MediaPlayer mp = MediaPlayer.create(this, Uri.parse(recordData.getOutputFilePath()));
		// create returns null when the file can't be played; the mouth still moves and the phrase
		// still follows.
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					// Each replay's player frees itself when done, so repeated replies don't pile
					// up players.
					player.release();
				}
			});
			mp.start();
		}
		talk(recordData, 0);
	}

	/** Moves the mouth with each volume step (peak 0..32767 as level 0..4), then says a phrase. */
	private void talk(final RecordData recordData, final int step) {
		if (step < recordData.getVolume().length) {
			if (mySurfaceView != null) {
				// Integer division maps a peak to 0..4: 10000 gives 50000 / 32768 = 1, and 32767
				// gives 163835 / 32768 = 4.
				mySurfaceView.playTalk(recordData.getVolume()[step] * 5 / 32768);
			}
			// Each step schedules the next one after the recording's step length, so the mouth
			// runs for about volume length times step milliseconds.
			handler.postDelayed(new Runnable() {
				public void run() {
					talk(recordData, step + 1);
				}
			}, recordData.getStepInMilliseconds());
		} else {
			// nextInt(3) gives 0, 1 or 2, the kind of phrase to pick from.
			Toast.makeText(this, Phrases.getPhrase(new Random().nextInt(3)), Toast.LENGTH_LONG).show();
			// Listening restarts only after the last volume step, so the character does not hear
			// its own playback.
			recorder.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mySurfaceView != null) {
			mySurfaceView.onResumeMySurfaceView();
		} else if (preferences.getBoolean("isAssetsExist", false)) {
			mySurfaceView = new MySurfaceView(this);
			mySurfaceView.assetPath = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/obb/" + getPackageName() + "/assets/";
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mySurfaceView.w = dm.widthPixels;
			mySurfaceView.h = dm.heightPixels;
			((LinearLayout) findViewById(R.id.ll_mainLayout)).addView(mySurfaceView);
		}
		recorder.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mySurfaceView != null) {
			mySurfaceView.onPauseMySurfaceView();
		}
		// Stopping the recorder on pause releases the microphone while the screen is hidden.
		recorder.stop();
	}
}
