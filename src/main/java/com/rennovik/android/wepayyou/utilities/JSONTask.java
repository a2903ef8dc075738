/*
 * Runs one API request off the main thread behind a progress dialog and passes the JSON reply to a
 * JSONTaskListener. onPreExecute shows a cancelable dialog with the chosen message. doInBackground
 * hands the reference and parameters to WizardJSONAPI, and onPostExecute dismisses the dialog and
 * calls the listener. Set the listener before execute(), since onPostExecute calls it directly.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.TreeMap;

import org.json.JSONObject;

public class JSONTask extends AsyncTask<Void, Integer, JSONObject> {

	public static final String PROGMSG_FETCH = "Fetching data...";
	public static final String PROGMSG_MAGIC = "Magic happening now!";
	public static final String PROGMSG_WORK = "Working...";

	private Context mContext;
	private String strRef;
	private TreeMap<String, String> mData;
	private ProgressDialog dProgress;
	private String strProgressMessage;
	JSONTaskListener mListen;
	
	public JSONTask(Context context, ProgressDialog pd, String ref, TreeMap<String, String> data) {
		// Uses PROGMSG_MAGIC as the default dialog text.
		this(context, pd, ref, data, PROGMSG_MAGIC);
	}
	
	public JSONTask(Context context, ProgressDialog pd, String ref, TreeMap<String, String> data, String strMsg) {
		mContext = context;
		strRef = ref;
		dProgress = pd;
		mData = data;
		strProgressMessage = strMsg;
		mListen = null;
	}
	
	public void setTaskListener(JSONTaskListener listener) {
		mListen = listener;
	}
	
	@Override
	protected void onPreExecute() {
		// Replaces any dialog given to the constructor; the last argument lets the back key cancel
		// it.
		dProgress = ProgressDialog.show(mContext, "", strProgressMessage, true, true);
	}
	
	@Override
	protected JSONObject doInBackground(Void... saArgs) {
		WizardJSONAPI mAPI = new WizardJSONAPI(mContext, strRef, mData);
		return mAPI.getResponse();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// If the user cancelled the dialog, it is no longer showing, and the result is dropped
		// without calling the listener.
		if (dProgress.isShowing()) {
			dProgress.dismiss();
			mListen.onResponseReceived(result);
		}
	}
	
	@Override
	protected void onCancelled(JSONObject result) {
		if (dProgress.isShowing()) {
			dProgress.dismiss();
		}
	}
}
