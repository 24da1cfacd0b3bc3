package talking.crazy.le;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** download service for the obb file (expansion file)
 * 
 *
 */
public class ExpansionFileDownloaderService extends DownloaderService {
	
	 // You must use the public key belonging to your publisher account
	 @Override
	 public String getPublicKey() {
	     return PUBLIC_KEY;
	 }
	 /**
	  * Must match the publisher account key, or licence checks for the download fail.
	  */
	 private static final String PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	 
	 // You should also modify this salt
	 @Override
	 public byte[] getSALT() {
	     return SALT;
	 }
	 /**
	  * Twenty bytes handed to the downloader library through getSALT().
	  */
	 private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	 
	 @Override
	 public String getAlarmReceiverClassName() {
		 // Found by name; the downloader's alarms are delivered to this receiver.
		 return ExpansionFileAlarmReceiver.class.getName();
	 }

}
