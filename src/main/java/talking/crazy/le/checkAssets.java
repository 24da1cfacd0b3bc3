/*
 * Makes sure the unpacked expansion assets exist before finishing. If a saved flag says they were
 * unzipped and the assets folder under the package's obb directory exists, it sets isAssetsExist
 * and finishes. Otherwise it unzips the main obb file when present, or starts the expansion
 * downloader with a progress dialog when not. A successful unzip and a completed download both
 * lead back to checkMyAssets, so the flow repeats until the folder check passes. The downloader
 * stub is connected in download and onStart and disconnected in onStop.
 */
package talking.crazy.le;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

public class checkAssets extends Activity implements IDownloaderClient {

	/**
	 * These stay empty if the package lookup in onCreate fails, and every path below is built from
	 * them.
	 */
	private String path = "";
	private String packageName = "";
	private String versionCode = "";
	ProgressDialog dialog;
	SharedPreferences preferences;
	IStub mDownloaderClientStub;
	IDownloaderService mRemoteService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.check);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			path = Environment.getExternalStorageDirectory().getPath();
			packageName = getPackageManager().getPackageInfo(getPackageName(),
					0).packageName;
			versionCode = String.valueOf(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("onCreate","Exception");
			e.printStackTrace();
		}
		checkMyAssets();
	}

	public void checkMyAssets() {
		Log.e("checkUnzipped","checkUnzipped");
		String fileStr = path + "/Android/obb/" + packageName+"/assets";
		File file = new File(fileStr);

		// Both the flag and the folder are needed; a flag left over after the folder was removed
		// leads to checkObb again.
		if (preferences.getBoolean("alreadyUnzipped", false) && file.exists()) {
			Log.e("checkMyAssets","runMain");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isAssetsExist", true);
			editor.commit();
			// Finishes without starting another activity.
			finish();
		} else {
			Log.e("checkMyAssets","checkObb");
			checkObb();
		}
	}

	@SuppressWarnings("unused")
	private void deleteOldAssets() {
		String assetsPath = path + "/Android/obb/" + packageName + "/assets";
		File assetsFolder = new File(assetsPath);
		if (assetsFolder.exists()) {
			deleteInternalFiles(assetsFolder.getPath());
		}
	}

	/**
	 * Recurses into every subfolder and deletes only files whose names contain "Copy"; the folders
	 * themselves are kept. The path must name a readable folder, since the listFiles result is
	 * iterated without a null check.
	 */
	private void deleteInternalFiles(String path) {
		File file = new File(path);
		File[] listOfFiles = file.listFiles();
		for (File f : listOfFiles) {
			if (f.isFile()) {
				if (f.getName().contains("Copy")) {
					f.delete();
				}
			} else {
				deleteInternalFiles(f.getPath());
			}
		}
	}

	@SuppressWarnings("unused")
	private void deleteObb() {
		// Expansion file name: main.<versionCode>.<packageName>.obb inside the package's obb
		// folder.
		String fileStr = path + "/Android/obb/" + packageName + "/main."
				+ versionCode + "." + packageName + ".obb";
		File file = new File(fileStr);

		if (file.exists()) {
			Log.e("deleteObb","delete");
			file.delete();
		}
	}

	public void checkObb() {
		Log.e("checkObb","checkObb");
		String fileStr = path + "/Android/obb/" + packageName + "/main."
				+ versionCode + "." + packageName + ".obb";
		File file = new File(fileStr);
		if (file.exists()) {
			Log.e("checkObb","unZipp");
			unzip();
		} else {
			Log.e("checkObb","download");
			download();
		}
	}

	public void unzip() {
		Log.e("unZipp","unZipp");
		String zipFilename = path + "/Android/obb/" + packageName + "/main."
				+ versionCode + "." + packageName + ".obb";
		// Unpacks into the package's obb folder, where checkMyAssets then looks for the assets
		// subfolder.
		String unzipLocation = path + "/Android/obb/" + packageName + "/";

		ZippingFinishListener zippingFinishListener = new ZippingFinishListener() {

			@Override
			public void ZippingFinishCallback(boolean zipSuccessful) {
				// The flag is saved before the recheck, so later launches go straight to the
				// folder test.
				if (zipSuccessful) {
					Log.e("unZipp finished","unZipp finished");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("alreadyUnzipped", true);
					editor.commit();
					checkMyAssets();
				} else {
					Log.e("unZipp canceled","unZipp canceled");
					// A failed unzip ends the whole process.
					android.os.Process
					.killProcess(android.os.Process.myPid());
				}
			};

		};

		Decompress d = new Decompress(zipFilename, unzipLocation);
		d.setListener(zippingFinishListener, this);
		d.execute();
	}

	public void download() {
		Log.e("download","download");
		dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.downloading_files);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		Intent launcher = getIntent();
		// Intent for the download notification: it reopens this activity with the launcher's
		// action and categories, clearing any activities above an existing instance.
		Intent fromNotification = new Intent(this, getClass());
		fromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		fromNotification.setAction(launcher.getAction());

		if (launcher.getCategories() != null) {
			for (String cat : launcher.getCategories()) {
				fromNotification.addCategory(cat);
			}
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				fromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			// The stub is created and connected whatever this call reports, and any exception
			// skips showing the dialog.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
					pendingIntent, ExpansionFileDownloaderService.class);
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
					ExpansionFileDownloaderService.class);
			mDownloaderClientStub.connect(this);
			dialog.show();

		} catch (Exception e1) {
			Log.e("apk-expansion-files",
					"NameNotFoundException occurred. " + e1.getMessage(), e1);
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.e("onServiceConnected","onServiceConnected");
		// Passes the stub's messenger to the service so state and progress callbacks reach this
		// activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.e("onDownloadStateChanged","newState: "+String.valueOf(newState));
		// The finished download closes the dialog and checks the assets again.
		if (newState == STATE_COMPLETED) {
			dialog.dismiss();
			checkMyAssets();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		Log.e("onStart","onStart");
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
	}

	@Override
	protected void onStop() {
		// Disconnects while the activity is away; onStart connects again.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Both values are shifted right by 8 (divided by 256) so byte counts fit an int while
		// their ratio stays the same; for example, 104857600 bytes become 409600.
		dialog.setMax((int) (progress.mOverallTotal >> 8));
		dialog.setProgress((int) (progress.mOverallProgress >> 8));
	}
}
