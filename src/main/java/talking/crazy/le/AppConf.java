package talking.crazy.le;

/**
 * this class holds all unique settings for the current app
 *
 */
public class AppConf {

	// Base64-encoded RSA public key
	public static final String GooglePublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	
	// this identifies the current app when opening the google play market using market:// so we can leave a review about the app  
	public static final String AppMarketUrl = "market://details?id=talking.crazy.le"; 
	
	// rate dialog: opens before the first prompt
	public static final int firstRateAfter = 15;
	
	// rate dialog: opens between subsequent prompts
	public static final int nextRateIncrement = 15;
	
	/** PushWoosh data
	 */
	public static final String PushWooshAppId = "YOUR_PUSHWOOSH_APP_ID";
	/**
	 * Sender id paired with the app id above for Pushwoosh registration.
	 */
	public static final String PushWooshSenderId = "YOUR_PUSHWOOSH_SENDER_ID";  

	/** Mat SDK data
	 */
	public static final String MatAppKey = "YOUR_MAT_APP_KEY";
	/**
	 * Advertiser id and app key are used together for the Mat SDK.
	 */
	public static final String MatAdvertiserId = "YOUR_MAT_ADVERTISER_ID";
	
	/**
	 * Mocean campaign settings
	 */
	public static final int MoceanSiteId = 0; // Mocean site id
	/**
	 * The banner zone belongs to the site id above.
	 */
	public static final int MoceanMainBannerZoneId = 0; // Mocean main banner zone id

	public static final String flurryId = "YOUR_FLURRY_ID";

	public static final String ChartboostAppId = "YOUR_CHARTBOOST_APP_ID";
	/**
	 * The signature pairs with the Chartboost app id above.
	 */
	public static final String ChartboostAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";	
}
