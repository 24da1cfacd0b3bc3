package talking.crazy.le;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/** Restarts the download service when the downloader's alarm fires and the obb is still missing.
 *
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The library decides from the intent whether the obb is still missing; this receiver
			// only names the service to start.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, ExpansionFileDownloaderService.class);
		} catch (NameNotFoundException e) {
			// A NameNotFoundException is printed and the alarm is otherwise dropped.
			e.printStackTrace();
		}
	}
}
