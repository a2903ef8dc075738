/*
 * Asks the server for an overlay number for a dialled number and reports the outcome to a Handler
 * supplied by the caller. dialNumber shows a progress dialog and runs the request on a new thread.
 * It stores the reply in joResponse and posts mADNOSReponseHandler through mHandler, so
 * handleADNOSResponse runs on the thread that built this object. A success becomes a RESPONSE_AD
 * message, or a RESPONSE_OVERLAY message after the call is saved to recent calls. Failures open a
 * popup or an alert. The fields hold one request at a time, so a second dialNumber before the
 * first reply overwrites strMethod, joResponse and the dialled number.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rennovik.android.wepayyou.AdActivity;
import com.rennovik.android.wepayyou.R;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class APIRequestHandler {
	
	/**
	 * Values for Message.what sent to mAPIResponseHandler.
	 */
	public static final int RESPONSE_AD = 0;
	public static final int RESPONSE_OVERLAY = 1;
	
	protected static final String METHOD_PREPAY = "adnosPrepay";
	protected static final String METHOD_ADNOS = "adnos";
	
	/**
	 * Set on the worker thread and read in handleADNOSResponse to choose how the reply is parsed.
	 */
	protected String strMethod;
	
	private Context mContext;
	private ProgressDialog dADNOSProgress;
	private Handler mAPIResponseHandler;
	private JSONObject joResponse = new JSONObject();
	private String mStrDialledNumber;
	/**
	 * Bound to the Looper of the thread that constructs this object, so construction must happen
	 * on a Looper thread, normally the main one, for the dialogs in handleADNOSResponse.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mADNOSReponseHandler = new Runnable() {
		public void run() {
			handleADNOSResponse();
		}
	};
	
	public APIRequestHandler(Context context, Handler apiResponseHandler) {
		mContext = context;
		mAPIResponseHandler = apiResponseHandler;
	}
	
	// RELEVANT FOR PREPAY FUNCTION
	// userData:
	// 			'userId'
	//			'userCLI'
	public void dialNumber(final String strDialledNumber, final HashMap<String, String> userData, final boolean doNotOverlay) {
		mStrDialledNumber = strDialledNumber;
		String strMessage;
		// Inside AdActivity the progress text is the shorter working message.
		if (mContext instanceof AdActivity) {
			strMessage = JSONTask.PROGMSG_WORK;
		} else {
			strMessage = JSONTask.PROGMSG_MAGIC;
		}
		// handleADNOSResponse sets the field to null after dismissing, so a fresh dialog is
		// normally created here.
		if (dADNOSProgress!=null) {
			dADNOSProgress.show();
		} else {
			dADNOSProgress = ProgressDialog.show(mContext, "", strMessage, true);
		}
		Thread t = new Thread() {
			public void run() {
				// Create the data object required by the API.
				TreeMap<String, String> mData = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				// Check for prepay.
				if (userData!=null) {
					if (doNotOverlay) {
						mData.put("doNotOverlayIfAdvert", "1");
					}
					mData.put("userID", userData.get("userId"));
					mData.put("userCLI", userData.get("userCLI"));
					strMethod = METHOD_PREPAY;
				} else {
					strMethod = METHOD_ADNOS;
				}
				mData.put("method", strMethod);
				mData.put("identifier", Constants.getPhoneID(mContext));
				mData.put("number", strDialledNumber);
				// Pass the object to the API.
				WizardJSONAPI oWiz = new WizardJSONAPI(mContext, strDialledNumber, mData);
				// Written on the worker thread; the post below hands it to the handler thread
				// after the write.
				joResponse = oWiz.getResponse();
				mHandler.post(mADNOSReponseHandler);
			}
		};
		t.start();
	}
	
	private void handleADNOSResponse() {

		if (dADNOSProgress!=null) {
			dADNOSProgress.dismiss();
			dADNOSProgress = null;
		}
		
		// A missing status reads as an empty string and takes the error branch.
		if (joResponse.optString("status").equals("OK")){
			JSONObject joOverlay;
			if (METHOD_ADNOS.equals(strMethod)) {
				// The plain method returns an array and uses its first element; the prepay method
				// nests the data under response.results and names the number "dni" instead of
				// "overlayNumber".
				joOverlay = joResponse.optJSONArray("response").optJSONObject(0);
			} else {
				joOverlay = joResponse.optJSONObject("response").optJSONObject("results");
			}
			String strOverlaidNumber = joOverlay.optString(METHOD_ADNOS.equals(strMethod)?"overlayNumber":"dni");
			final String adURL = joResponse.optString("adURL");
			
			Message adMessage;
			// The advert path is skipped inside AdActivity, so there the overlay number is saved
			// and returned directly.
			if (!adURL.isEmpty() && !(mContext instanceof AdActivity)) {
				// We have an advert URL - pass the advert URL and overlaid number to the Handler.
				adMessage = mAPIResponseHandler.obtainMessage(RESPONSE_AD, adURL+","+strOverlaidNumber);
			} else {
				// We have the overlaid number, so store the call and send it to the Handler.
				WizardDbAdapter mDbHelper = new WizardDbAdapter(mContext);
				mDbHelper.open();
				mDbHelper.createRecentCall(mStrDialledNumber, strOverlaidNumber);
				mDbHelper.close();
				// RESPONSE_OVERLAY carries only the number; RESPONSE_AD carries the URL and the
				// number joined by one comma.
				adMessage = mAPIResponseHandler.obtainMessage(RESPONSE_OVERLAY, strOverlaidNumber);
			}
			adMessage.sendToTarget();
		}
		else{
			String error = joResponse.optString("error");
			// Matched as a substring of the server's error text.
			if(error.contains("Pot is already locked")){
				MessagePopup.popupErrorMessage(mContext, "Last call incomplete.  Please try again in 30 seconds.");
			} else {
				// An empty error falls back to the default resource text; any other error is
				// reworded by WizardJSONAPI.friendlyErrorMessage.
				if(error.isEmpty()){
					error = mContext.getString(R.string.msg_defaultError);
				} else {
					error = WizardJSONAPI.friendlyErrorMessage(error);
				}
				showAlertMessage(error);
			}
		}
	}
	
	private void showAlertMessage(final String alertMessage) {
		AlertDialog.Builder alertErrorResponse = new AlertDialog.Builder(mContext);
		alertErrorResponse.setTitle(Constants.ERROR);
		alertErrorResponse.setMessage(alertMessage+"\n\n"+mContext.getString(R.string.msg_callOnError));
		alertErrorResponse.setPositiveButton(Constants.CANCEL, null);
		// The Call button places the originally dialled number directly with ACTION_CALL, which
		// needs the call-phone permission.
		alertErrorResponse.setNegativeButton("Call",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mStrDialledNumber));
				mContext.startActivity(dialIntent);
			}
		});
		alertErrorResponse.show();
	}	

}
