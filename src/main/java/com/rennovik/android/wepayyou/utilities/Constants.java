/*
 * Holds shared strings for server statuses, reply keys and dialog labels, plus a device identifier
 * cached for the process. getPhoneID builds the identifier once from WizardJSONAPI.getAppId and
 * the device's ANDROID_ID, using a fixed suffix when that setting is null. Later calls return the
 * cached value whatever Context they pass. Requests in this code send it under the key
 * "identifier".
 */
package com.rennovik.android.wepayyou.utilities;

import android.content.Context;
import android.provider.Settings;

public class Constants {
		
	public static final String LOG_TAG = "WEPAYYOU";

	/********************************************************************************************
	 * Response status messages recognised by the app
	 ********************************************************************************************/ 
	public static final String STATUS_SUCCESS = "OK";
	/**
	 * The login reply status whose details UserLoginFragment inspects further to tell a wrong
	 * login from an inactive account.
	 */
	public static final String STATUS_LOGINFAILED = "LOGINFAILED";
	public static final String STATUS_WARNING = "WARNING";
	public static final String STATUS_ERROR = "ERROR";
	
	/********************************************************************************************
	 * Response sections and elements used by the app.
	 ********************************************************************************************/ 
	public static final String RESPONSE_RESPONSE = "response";
	public static final String RESPONSE_RESULTS = "results";
	public static final String RESPONSE_ERROR_MESGAGE= "error";
	
	/********************************************************************************************
	 * Alert dialog titles/message parts
	 ********************************************************************************************/
	public static final String ERROR = "ERROR!";
	/**
	 * Same value as STATUS_SUCCESS; the status checks shown compare against this constant.
	 */
	public static final String OK = "OK";
	public static final String CANCEL = "Cancel";
	
	/********************************************************************************************
	 * Default Alert Messages
	 ********************************************************************************************/
	public static final String DEFAULT_ERROR = "Unable to parse response.  Please check your data connection and try again in a few minutes.";
	public static final String SUPPORT_EMAIL = "support@app-support.example";
	
	/********************************************************************************************
	 * Unique phone ID used within the API.  Do not change!
	 ********************************************************************************************/ 
	private static String PHONE_ID = null;
	
	/**
	 * The static cache lasts as long as the process, so the identifier is built at most once per
	 * process unless it is cleared.
	 */
	public static String getPhoneID(Context mContext) {
		if (PHONE_ID!=null) {
			return PHONE_ID;
		}
		// ANDROID_ID is read through the Context's content resolver, which is why a Context is
		// required on the first call.
		String strAndroidID = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
		if(strAndroidID == null){
			// Used when the device reports no ANDROID_ID, so the result is never built from a
			// null.
			PHONE_ID = WizardJSONAPI.getAppId()+"0xcb6c2d37bb68e04eL";
		}
		else{
			PHONE_ID = WizardJSONAPI.getAppId()+strAndroidID;
		}
		
		return PHONE_ID;
	}
	
}
