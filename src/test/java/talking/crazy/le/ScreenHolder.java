/*
 * A SurfaceHolder whose canvas paints into one bitmap, letting tests and RunApp see what a view's
 * draw thread drew and count its frames. Callbacks are ignored, so a view using it must be paused
 * and resumed by hand after the swap.
 */
package talking.crazy.le;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for a device's screen (Robolectric's SurfaceHolder has no Surface): a holder whose
 * canvas draws into a bitmap, at most one frame every 5 ms.
 */
class ScreenHolder implements SurfaceHolder {
	final Bitmap screen;
	/**
	 * The Surface always reports itself valid, so a drawing loop that checks validity goes on
	 * drawing.
	 */
	final Surface surface = new Surface(new SurfaceTexture(0)) {
		@Override
		public boolean isValid() {
			return true;
		}
	};
	/**
	 * Written by the drawing thread and read by the test thread, hence volatile.
	 */
	volatile int frames = 0;

	ScreenHolder(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Canvas lockCanvas() {
		// Every lock returns a new canvas on the same bitmap, so each frame paints over the last.
		return new Canvas(screen);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public void unlockCanvasAndPost(Canvas canvas) {
		frames++;
		try {
			// The 5 ms pause after each post limits drawing to one frame every 5 ms; an interrupt
			// just ends the pause early.
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}

	public Surface getSurface() {
		return surface;
	}

	public Rect getSurfaceFrame() {
		return new Rect(0, 0, screen.getWidth(), screen.getHeight());
	}

	public void addCallback(Callback callback) {
	}

	public void removeCallback(Callback callback) {
	}

	public boolean isCreating() {
		return false;
	}

	public void setType(int type) {
	}

	public void setFixedSize(int width, int height) {
	}

	public void setSizeFromLayout() {
	}

	public void setFormat(int format) {
	}

	public void setKeepScreenOn(boolean screenOn) {
	}
}
