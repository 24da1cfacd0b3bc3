/*
 * Logs elapsed times under a name. setStart and setStop log one interval, and repeated tickAvg
 * calls log each gap with a running average until stopAvg resets it.
 */
package talking.crazy.le;

import android.util.Log;

public class TimeDetector {
	private final String LOG_TAG = "time";

	private long last = 0, dif = 0, now = 0, avg = 0, sum = 0;
	private int count = 0;

	private long start = 0, stop = 0;
	private String name;
	
	public TimeDetector(String name){
		this.name  = name;
	}
	
	public void setStart() {
		start = System.currentTimeMillis();
	}

	public void setStop() {
		
		stop = System.currentTimeMillis();
		
		out("" + (stop - start));
		
		start = 0;
		stop = 0;
	}

	public void tickAvg() {
		if (count == 0) {
			last = System.currentTimeMillis();
			count++;
		} else {
			now = System.currentTimeMillis();
			dif = now - last;
			last = now;
			sum += dif;
			// count is the number of gaps including this one, so sum / count++ averages them all;
			// gaps of 10 and 20 ms log 10, then 30/2 = 15.
			avg = sum / count++;
			out("dif = " + dif + " avg = " + avg);
		}
	}

	/**
	 * The next tick starts a new baseline, and the sum is cleared for a new average.
	 */
	public void stopAvg() {
		count = 0;
		sum = 0;
	}
	
	private void out(String s){
		Log.i(LOG_TAG, name + ": " + s);
	}
	
}
