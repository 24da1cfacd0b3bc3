/*
 * Extracts a zip archive into a storage folder on a background thread and shows progress in a
 * horizontal dialog. The constructor creates the target folder. setListener builds and shows the
 * dialog and must run before the task executes, since progress updates write to it. When the task
 * ends, onPostExecute dismisses the dialog, and its dismiss listener passes the success flag to
 * the listener.
 */
package talking.crazy.le;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Unzips a zip file into a target directory, showing progress in a dialog.
 *
 */

class Decompress extends AsyncTask<Void, Integer, Integer> {
	ZipInputStream zin;
	String _zipFile;
	String _location;
	ProgressDialog dialog;
	/**
	 * Counts only file entries, not directories, as they are written.
	 */
	int unzippedFiles = 0;
	ZippingFinishListener zfl = null;
	/**
	 * Becomes true only when every entry was read without an exception, and is reported on dialog
	 * dismissal.
	 */
	boolean finishedUnzipping = false;
	int totalEntries = 0;
	 
	public Decompress(String zipFile, String storagePath) {
		// Entry names are appended to this path directly, so storagePath must end with a
		// separator.
		_zipFile = zipFile;
		_location = storagePath;
		_dirChecker("");
	}
	 
	public void setListener(ZippingFinishListener listener, Context context) {
		zfl = listener;	
		dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.unzipping_files);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  
			@Override  
			public void onDismiss(DialogInterface arg0) {  
				zfl.ZippingFinishCallback(finishedUnzipping);
			}  
		}); 
	}
 
	@Override
	protected Integer doInBackground(Void ... inp) {
		try  {
			ZipFile zip = new ZipFile(_zipFile);
			// This counts directory entries too, so the bar can end below its maximum when the
			// archive holds folders.
			totalEntries = zip.size();
			zip.close();

			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			// For the entry "../x" the canonical path leaves the folder, the IOException is caught
			// below, and finishedUnzipping stays false.
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());
				// An entry may only land inside the target folder.
				if (!new File(_location + ze.getName()).getCanonicalPath()
						.startsWith(new File(_location).getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside the target folder: " + ze.getName());
				}
				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					unzippedFiles++;
					publishProgress(unzippedFiles);
					byte[] buffer = new byte[2048];
					FileOutputStream outStream = new FileOutputStream(_location + ze.getName());
					BufferedOutputStream bufferOut = new BufferedOutputStream(outStream , buffer.length);
					int size = 0;
					while ( (size = zin.read(buffer, 0, buffer.length)) != -1 ) {
						bufferOut.write(buffer, 0, size);
					}
					bufferOut.flush();
					bufferOut.close();
					zin.closeEntry();
				}
			}
			finishedUnzipping = true;
		}
		catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		}
		// The result is the entry count, not a byte size.
		return totalEntries;
	}

	@Override 
	protected void onProgressUpdate(Integer ... progress) {
		Log.e("progress", "progress: " + String.valueOf(unzippedFiles));
		// The maximum is set on each update because totalEntries is only known once the background
		// work has started.
		dialog.setMax(totalEntries);
		dialog.setProgress(unzippedFiles);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
	 
	@Override
	protected void onPostExecute(Integer totalSize) {
		super.onPostExecute(totalSize);
		Log.e("Completed.", "Total size!");
		try {
			if (zin != null)
				zin.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			dialog.dismiss();
			dialog = null;
		}
		catch (Exception e) {

		}
	}    
}
