/*
 * Holds app-wide constants: a debug flag, the notification endpoint and site host used by
 * BackgroundService, and ad unit identifiers.
 */
package com.app.constant;

public class AppConstant {

	public final static boolean is_debugging = false;
	
	public final static String WEB_SERVICES = "https://notify-host.example/get_voucher_notification.php";
	public final static String BASED_URL = "main-site.example";
		
	//----------------------- Admob / FB Ads configuration ----------------
	public final static String admobAppID = "ca-app-pub-0000000000000000/"; 
	
	public final static String bannerAds = "0000000000";
	public final static String interstitialAds = "0000000000";
	
	// format IDAppAfBA_IDInterstitialAdsfB
	public final static String fbInterstitialAds = "0000000000000000_0000000000000000";
	
}
