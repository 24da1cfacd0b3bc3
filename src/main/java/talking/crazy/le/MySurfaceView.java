/*
 * Draws one bitmap, bitMap, from a background thread that loops while running is true, locking the
 * surface canvas on each pass and scaling the 480x800 image when w is not 480. playAnim loads an
 * animation's sorted frame files and sound files from a folder under assetPath. showFrame then
 * walks those frames one timer tick at a time, decoding each into bitMapTemp and swapping it into
 * bitMap on the following tick. playTalk instead replaces bitMap with one of five speaking frames,
 * alternating on each call. The draw thread reads bitMap while timer callbacks and playTalk
 * replace it, and onPauseMySurfaceView joins the thread before recycling the bitmap.
 */
package talking.crazy.le;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class MySurfaceView extends SurfaceView implements Runnable {
	SurfaceHolder surfaceHolder;
	Bitmap bitMap, bitMapTemp;
	/**
	 * Surface width used for scaling; at 480 the frame is drawn unscaled at the origin.
	 */
	int w = 480;
	int h = 800;
	Thread thread = null;
	/**
	 * volatile so the draw thread sees the pause request written from another thread and leaves
	 * its loop.
	 */
	volatile boolean running = false;
	/**
	 * Encoded frame images of the current animation, in sorted file order, decoded one at a time
	 * by showFrame.
	 */
	ArrayList<byte[]> frameBytes = new ArrayList<byte[]>();
	/**
	 * Encoded speaking frames sp0 to sp4, indexed 0 to 4 by speakFrame1 and speakFrame2.
	 */
	ArrayList<byte[]> speakFrameBytes = new ArrayList<byte[]>();

	int speakFrame1 = 0;
	int speakFrame2 = 0;
	/**
	 * Flipped by every playTalk call to pick speakFrame1 or speakFrame2.
	 */
	boolean plusFrame = true;

	Context context;
	AssetManager assetManager;
	/**
	 * Concatenated directly with the animation name, with no separator added.
	 */
	String assetPath;
	double masterFps = 0;
	/**
	 * Empty when no animation runs; showFrame chains compare their own name against it to know
	 * whether they are still current.
	 */
	String currentAnimName = "";

	long timeLastFrSys = System.currentTimeMillis();
	long timeLastFrTime = 0;
	long timeTotal = 0;
	int frames = 0;

	SoundPool sp;
	MediaPlayer mpDance;
	/**
	 * Maps a frame number taken from a .sou file name, e.g. 12.sou to key 12, to its SoundPool
	 * sample id.
	 */
	HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();

	public MySurfaceView(Context context) {
		super(context);
		this.context = context;
		surfaceHolder = getHolder();

		bitMap = BitmapFactory.decodeByteArray(
				getBytesFromResource(R.drawable.standmaster), 0,
				getBytesFromResource(R.drawable.standmaster).length);

		speakFrameBytes.add(getBytesFromResource(R.drawable.sp0));
		speakFrameBytes.add(getBytesFromResource(R.drawable.sp1));
		speakFrameBytes.add(getBytesFromResource(R.drawable.sp2));
		speakFrameBytes.add(getBytesFromResource(R.drawable.sp3));
		speakFrameBytes.add(getBytesFromResource(R.drawable.sp4));

		// The draw thread starts at once; run skips passes until the surface is valid.
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {

		Canvas canvas;
		while (running) {

			if (surfaceHolder.getSurface().isValid()) {
				canvas = surfaceHolder.lockCanvas();
				// A null canvas skips the pass without posting.
				if (canvas == null) {
					Log.e("null", "n");
					continue;
				}

				canvas.drawColor(Color.GRAY);

				if (w == 480) {
					canvas.drawBitmap(bitMap, 0, 0, null);
				} else {
					// scale the 480x800 frame to the actual surface size
					float scaleWidth = ((float) w) / 480;
					float scaleHeight = ((float) h) / 800;
					
					Paint px = new Paint();
					px.setFilterBitmap(true);
					
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					canvas.drawBitmap(bitMap, matrix, px);

				}

				// Posting releases the canvas lock taken above.
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void onResumeMySurfaceView() {
		// Reloads the base pose only after a pause has recycled the bitmap.
		if (bitMap == null) {
			bitMap = BitmapFactory.decodeByteArray(
					getBytesFromResource(R.drawable.standmaster), 0,
					getBytesFromResource(R.drawable.standmaster).length);
		}
		running = true;
		// A new Thread each time, since a finished thread cannot be started again.
		thread = new Thread(this);
		thread.start();
	}

	public void onPauseMySurfaceView() {
		boolean retry = true;
		running = false;
		while (retry) {
			try {
				// An interrupt only logs and waits again, so the method returns only after the
				// draw thread has ended.
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.e("error 6", e.toString());
			}
		}
		// Recycled only once the draw thread has ended; a resume loads the base pose again.
		bitMap.recycle();
		bitMap = null;

	}

	public void playAnim(String s) {
		currentAnimName = s;

		timeLastFrSys = System.currentTimeMillis();
		timeLastFrTime = 0;
		timeTotal = 0;

		File mfile = new File(assetPath + s);
		// listFiles returns null when the folder is missing or unreadable, which leads to the
		// close dialog below.
		File[] list = mfile.listFiles();
		if (sp != null)
			sp.release();
		// The music of an animation cut short is released too.
		if (mpDance != null) {
			mpDance.release();
			mpDance = null;
		}
		// A fresh pool per animation; the sample ids of the old pool are gone, so the map is
		// cleared next.
		sp = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);

		soundPoolMap.clear();

		frameBytes.clear();
		if (list != null) {
			// Frames come out in order only if their names sort in frame order, e.g. 000.adf
			// before 001.adf.
			Arrays.sort(list);
			for (File f : list) {
				Log.e("trying to load", f.getAbsolutePath());

				// contains, not endsWith: any name holding .adf counts as a frame.
				if (f.getName().contains(".adf")) {
					
					FileInputStream in;
					byte[] buf = null;
					try {
						in = new FileInputStream(f.getAbsoluteFile());
						// available() is taken as the whole file size; a failed or short read
						// still adds a null entry, so later frames keep their index.
						buf = new byte[in.available()];
						if (in.read(buf, 0, buf.length) != buf.length)
							buf = null;
						in.close();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					frameBytes.add(buf);

				}

				else if (f.getName().contains(".sou")) {
					try {

						// Only one MediaPlayer is kept: a dance file plays at once, while a
						// shake95 file is only prepared and started by showFrame at frame 95.
						if (f.getName().contains("dance")) {

							mpDance = MediaPlayer.create(
									 getContext(), 
			                           Uri.parse(f.getAbsolutePath()));
							// create() returns a prepared player, so the music starts here.
							mpDance.start();
						}

						else if (f.getName().contains("shake95")) {

							mpDance = MediaPlayer.create(
									 getContext(), 
			                           Uri.parse(f.getAbsolutePath()));
						}

						else {
							// Loading Sound
							int nr;
							// A non-numeric name throws here and is only logged, so that sound is
							// skipped.
							nr = Integer.valueOf(f.getName().replace(".sou",
									""));
							soundPoolMap.put(nr,
									sp.load(f.getAbsolutePath(), 1));
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			Log.e("ARRAY", "x " + String.valueOf(frameBytes.size()));
			// Starts the chain at frame 0 after 1 ms.
			showFrame(0, 1, currentAnimName);
		}

		else {
			showCloseDialog("No access to SD memory.");
		}

	}

	public void showCloseDialog(String st) {
		Log.e("PSY", "NO ACCESS TO SD!");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(st)
				.setTitle(context.getResources().getString(R.string.app_name));
		builder.setPositiveButton(context.getResources().getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing the dialog ends the whole process.
						Process.killProcess(Process.myPid());
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows frame i, then schedules i+1 after a delay in milliseconds. Each step checks animName
	 * against currentAnimName, so starting a new animation stops the old chain.
	 */
	public void showFrame(int i, int time, final String animName) {

		// Interval equals length, so onTick does nothing useful and onFinish runs once after time
		// ms.
		new CountDownTimer(time, time) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				try {

					// Frame i-1, decoded on the previous tick, becomes visible now, so each frame
					// shows one tick after it is decoded.
					if (bitMapTemp != null) {
						bitMap = bitMapTemp;
					}

					if (animName.equals(currentAnimName)) {
						Log.e("i = " + String.valueOf(i), " arrSize = "
								+ String.valueOf(frameBytes.size()));
						// An index past the list, e.g. frame 0 of an empty folder, is reported as
						// missing files.
						if (i < frameBytes.size()) {
							bitMapTemp = BitmapFactory.decodeByteArray(
									frameBytes.get(i), 0, frameBytes.get(i).length);
						} else {
							showCloseDialog("Additional files not found, please reinstall app.");
						}
					}

					// Key i-1 matches the frame made visible on this tick, so sound n plays
					// together with frame n.
					if (soundPoolMap.containsKey(i - 1)) {

						sp.play(soundPoolMap.get(i - 1), 100, 100, 1, 0,
								1);
					}

					if (i == 95 && currentAnimName == "animShake1") {
						mpDance.start();
					}

					// Measures real time between ticks, which includes decoding, not just the 1 ms
					// delay.
					timeLastFrTime = System.currentTimeMillis()
							- timeLastFrSys;
					timeLastFrSys = System.currentTimeMillis();
					timeTotal += timeLastFrTime;

					Log.e("current frame ms", String.valueOf(timeLastFrTime));

					int cutPoint = 30;
					if (currentAnimName == "animShake1")
						cutPoint = 90;
					
					// fade the music out over the last cutPoint frames
					if (mpDance != null && mpDance.isPlaying()) {
						if (i > frameBytes.size() - cutPoint) {
							// With 200 frames and cutPoint 30, fading starts at i = 171 with
							// volume 29/30 and reaches 1/30 at i = 199.
							float sz = (float) (frameBytes.size() - i) / cutPoint;
							mpDance.setVolume(sz, sz);
							Log.e(" i " + String.valueOf(i),
									" sz " + String.valueOf(sz));
						}
					}

					if (i < frameBytes.size() - 1) {
						if (animName.equals(currentAnimName)) {
							showFrame(i + 1, 1, animName);
						}
					} else if (animName.equals(currentAnimName)) {
						// Last tick: shows the final decoded frame, clears the animation name and
						// frees the music player. A chain cut short by another animation leaves
						// them to that one.
						if (bitMapTemp != null) {
							bitMap = bitMapTemp;
						}
						// Cleared so the first tick of a later chain does not swap in this old
						// frame.
						bitMapTemp = null;

						currentAnimName = "";
						Log.i("TM", "animEnd");
						
						if (mpDance != null) {
							mpDance.release();
							mpDance = null;
						}
					}
				} catch (Exception x) {
					// Any error in a tick, such as a null frame entry, shows its message and ends
					// this chain.
					showCloseDialog(x.toString());
				}
			}
		}.start();

	}

	/**
	 * Level v from 0 to 4 selects a pair of adjacent speaking frames, shown alternately; e.g. v =
	 * 2 alternates sp1 and sp2, v = 0 always shows sp0, and other values keep the last pair.
	 */
	public void playTalk(int v) {

		if (v == 0) {
			speakFrame1 = 0;
			speakFrame2 = 0;
		}

		if (v == 1) {
			speakFrame1 = 0;
			speakFrame2 = 1;
		}

		if (v == 2) {
			speakFrame1 = 1;
			speakFrame2 = 2;
		}

		if (v == 3) {
			speakFrame1 = 2;
			speakFrame2 = 3;
		}

		if (v == 4) {
			speakFrame1 = 3;
			speakFrame2 = 4;
		}

		if (plusFrame) {
			bitMap = BitmapFactory.decodeByteArray(
					speakFrameBytes.get(speakFrame1), 0,
					speakFrameBytes.get(speakFrame1).length);
		} else {
			bitMap = BitmapFactory.decodeByteArray(
					speakFrameBytes.get(speakFrame2), 0,
					speakFrameBytes.get(speakFrame2).length);
		}

		plusFrame = !plusFrame;

	}

	/**
	 * Reads a raw resource fully into memory with available() as its size; returns null when
	 * reading fails or comes up short.
	 */
	byte[] getBytesFromResource(int res) {
		InputStream in = null;
		byte[] buf = null;
		try {
			in = getResources().openRawResource(res);
			buf = new byte[in.available()];
			if (in.read(buf, 0, buf.length) != buf.length)
				buf = null;
		} catch (IOException e) {
			buf = null;
		} finally {
			// A close failure is ignored, since the bytes are already read.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return buf;
	}
}
