/*
 * Builds a signed HTTPS GET request from a parameter map, sends it, and hands back the reply as a
 * JSONObject. The constructor adds app, OS, version, device and format entries to the caller's
 * map. getResponse then builds the URL, with an MD5 signature over the map's values, and reads a
 * possibly gzip-compressed body. It turns failures into objects with status ERROR or CANCELLED.
 * cancel() may be called from another thread while a request runs, and friendlyErrorMessage maps
 * the resulting error text to user-facing wording.
 */
package com.rennovik.android.wepayyou.utilities;

import android.content.Context;
import android.util.Log;

import com.rennovik.android.wepayyou.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * WizardJSONAPI.java - Interface to wepayyou JSON API.
*/

public class WizardJSONAPI {
	
	/**
	 * Placed only between consecutive values in the signature input, never before the first or
	 * after the last.
	 */
	private static final String API_SALT = "YOUR_API_SALT";
	// The system property "wepayyou.apiUrl" points runs and tests at another server.
	private static final String API_URL = System.getProperty("wepayyou.apiUrl", "https://api.example/wizard/API/");

	private static final String API_APPID = "YOUR_APP_ID";

	/**
	 * The constructor replaces this map, so the key order of the caller's map decides both the
	 * signature order and the query parameter order.
	 */
	private TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * Volatile so that a cancel() call on another thread is seen by getResponse; nothing sets it
	 * back to true.
	 */
	private volatile boolean keepRunning = true;
	
	// Basic constructor to make the class up, from the calling activity.
	WizardJSONAPI(Context mContext, String strRef, TreeMap<String, String> mParams) {		
		// The caller's map object is stored and then modified here, and these puts overwrite any
		// caller entries with the same keys.
		this.mParams = mParams;

		// Set some additional parameters.
		this.mParams.put("appID", API_APPID);
		this.mParams.put("os", Integer.toString(android.os.Build.VERSION.SDK_INT));
		
		
		this.mParams.put("appversion", mContext.getString(R.string.app_version));
		String strManufacturer = android.os.Build.MANUFACTURER;
		if (strManufacturer == null) {
			strManufacturer = "";
		}
		String strModel = android.os.Build.MODEL;
		if (strModel == null) {
			strModel = "";
		}
		// If the model already starts with the manufacturer name, don't print it again.
		if (strModel.startsWith(strManufacturer)) {
			this.mParams.put("device", strModel);
		}
		else {
			this.mParams.put("device", strManufacturer + " " + strModel);
		}
		this.mParams.put("API_FORMAT", "json");
		
	}
	
	public static boolean isStag() {
		return API_URL.contains("_stag");
	}
	
	public static String getAppId() {
		return API_APPID;
	}
	
	/**
	 * Hashes only the values, not the keys, in map iteration order; values a, b, c hash "a" + salt
	 * + "b" + salt + "c".
	 */
	private String md5Signature() {
		StringBuilder sbSig = new StringBuilder();
		Collection<String> mpValues = this.mParams.values();
		
		int nTotalValues = mpValues.size();
		int nCurrentValue = 0;
		
		for (String strValue : mpValues) {
			sbSig.append(strValue);
			nCurrentValue++;
			if (nCurrentValue != nTotalValues) {
				sbSig.append(API_SALT);
			}
		}
		
		return md5(sbSig.toString());
	}

	/**
	 * The signature comes first, computed from the same map that is appended after it. Keys go in
	 * unencoded and values are UTF-8 URL-encoded, e.g. "?signature=<hex>&a=1&b=x%20y".
	 */
	private String buildUrlString() throws UnsupportedEncodingException {
		StringBuilder sbURL = new StringBuilder(API_URL);
		
		sbURL.append("?signature=");
		sbURL.append(URLEncoder.encode(md5Signature(), "UTF-8"));
		
		for (Map.Entry<String, String> param : this.mParams.entrySet()) {
			sbURL.append("&");
			sbURL.append(param.getKey());
			sbURL.append("=");
			sbURL.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		
		return sbURL.toString();
	}
	
	public JSONObject getResponse() {
		
		String strData;
		JSONObject jObject = null;
		HttpsURLConnection conn = null;
		
		try {
			// Sets a process-wide property, so keep-alive is turned off for every HTTP connection
			// in the app, not just this one.
			System.setProperty("http.keepAlive", "false");
			
			URL url = new URL(buildUrlString());
			Log.d(Constants.LOG_TAG, url.toExternalForm());


			conn = (HttpsURLConnection) url.openConnection();
			
			// Because gzip is requested explicitly, decompression is done below whenever the
			// response reports gzip content encoding.
			conn.setRequestProperty( "Accept-Encoding", "gzip" );
			
			// Cancellation is checked only between steps; a connect or read already blocking runs
			// until it returns.
			if (!keepRunning) { return cancelledError(); }


			InputStream instream = conn.getInputStream();
			
			String strEncoding = conn.getContentEncoding();
			if ( strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			
			if (!keepRunning) { return cancelledError(); }

			// Uses the platform default charset, and readLine drops line breaks, so the body is
			// joined into one line.
			BufferedReader r = new BufferedReader(new InputStreamReader(instream));
			StringBuilder sbData = new StringBuilder();
			
			String line;
			while ( (line = r.readLine()) != null) {
				sbData.append(line);
			}
			
			if (!keepRunning) { return cancelledError(); }

			strData = sbData.toString();
		}
		catch (MalformedURLException e) {
			// Quotes are stripped so the hand-built JSON still parses, and String.valueOf turns a
			// null message into "null". friendlyErrorMessage matches the "MUEE"/"IOEE" prefix.
			strData = "{\"status\":\"ERROR\",\"error\":\"MUEE: " + String.valueOf(e.getMessage()).replace("\"","") + "\"}";
		}
		catch (IOException e) {
			strData = "{\"status\":\"ERROR\",\"error\":\"IOEE: " + String.valueOf(e.getMessage()).replace("\"","") + "\"}";
		}
		finally {
			// Closes the stream and releases the connection, on the cancelled returns too.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		// A body that isn't JSON, such as an HTML error page, becomes an ERROR object prefixed
		// "JSON: ", so every normal return is a non-null object.
		try {
			jObject = new JSONObject(strData);
		}
		catch (JSONException e) {
			jObject = new JSONObject();
			try {
				jObject.put("status", "ERROR");
				jObject.put("error", "JSON: " + e.getMessage());
			}
			catch (JSONException e2) {
				Log.d("08WIZARD", "Failed to add error \"JSON: " + e.getMessage().replace("\"","") + "\" with error " + e2.getMessage());
			}
		}
	
		return jObject;
		
	}
	    
    private JSONObject cancelledError() {
		JSONObject jObject = new JSONObject();
		
		try {
			jObject.put("status", "CANCELLED");
			jObject.put("error", "The request was cancelled before it could complete.");	
		}
		catch (JSONException e) {
			Log.d("08WIZARD", "Failed to create cancelled error.");
		}
		
		return jObject;
    }
    
	/**
	 * Only inputs longer than four characters get a prefix, so "IOEE: timeout" yields the
	 * data-connection message while a bare "IOEE" falls through to the generic text. A null input
	 * yields "", and an attached debugger appends the raw input in parentheses.
	 */
	public static String friendlyErrorMessage(String strIn) {
		
		Log.d("WIZARD08", "Called friendlyErrorMessage with " + strIn);
		
		String strOut;
		
		if (strIn == null) {
			return "";
		}
		
		String strStart = "";
		if (strIn.length() > 4) {
			strStart = strIn.substring(0, 4);
		}
		
		String strFullError = "";
		if (android.os.Debug.isDebuggerConnected()) {
			strFullError = " ("+strIn+")";
		}
		
		// Anything involving a client-side exception.
		if (strStart.equals("MUEE")) {
			strOut = "The request was malformed.  Please check and try again." + strFullError;
		}
		else if (strStart.equals("IOEE")) {
			strOut = "Please check you have a working data connection." + strFullError;
		}
		// Anything classified as an allocation error.
		else if (strIn.equals("alloc.pool.depleted") || strIn.equals("alloc.fail")) {
			strOut = "The overlay number could not be generated at this time. Please try again later." + strFullError;
		}
		// Anything classified as relating to the target DDI.
		else if (strIn.equals("ddi.missing") || strIn.equals("ddi.dis") || strIn.equals("ddi.invalid")) {
			strOut = "The number you're trying to call appears to be an invalid number. Please check and try again." + strFullError;
		}
		// Anything classified as being tied to the App configuration.
		else if (strIn.equals("ref.missing") || strIn.equals("ref.toolong") || strIn.equals("class.missing") ||
				strIn.equals("ref.dup") || strIn.equals("class.chargecode.missing") || strIn.equals("class.dialcode.missing") ||
				strIn.equals("class.invalid")) {
			strOut = "There seemed to be a problem with this App." + strFullError;
		}
		else {
			strOut = "There was an unexpected error.  Please try again in a few minutes." + strFullError;
		}
		
		return strOut;
	
		
	}
		
	/**
	 * Returns 32 lowercase hex characters, or a fixed marker string if MD5 or UTF-8 is
	 * unavailable, and that marker is then sent as the signature.
	 */
	private String md5(String s) {
		String digest = "NOMD5AVAILABLE";
		byte[] aMessageDigest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			aMessageDigest = md.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return digest;
		} catch (UnsupportedEncodingException e) {
			return "NOUTF8AVAILABLE";
		}
		StringBuilder sb = new StringBuilder(aMessageDigest.length * 2);
		for (byte b : aMessageDigest) {
			// Convert the byte to a hex string.
			int i = (b & 0xFF);
			if (i < 0x10) {
			    sb.append("0");
			}
			sb.append(Integer.toHexString(i));
		}
		
		digest = sb.toString();
		return digest;
	}
	
	/**
	 * Takes effect at getResponse's next check, and leaves this instance cancelled for any later
	 * call.
	 */
	public void cancel() {
		this.keepRunning = false;
	}
}
