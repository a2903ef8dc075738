/*
 * Shows an info screen: a list whose header holds rate text, a link and a share button, with rows
 * of other apps below, all cached through WizardDbAdapter. onCreate shows the cached rows at once.
 * If the rate text is missing, or Validator reports its timestamp older than a day, it calls
 * updateStats; otherwise it shows the cached text and calls updateOtherAppsList. Each refresh
 * sends a request through JSONTask, and its listener passes the reply to handleStatsResponse or
 * handleAppsResponse, which rewrite the database tables and then redisplay. Every successful path
 * ends in updateOtherAppsList, which also decides whether the apps cache needs a refresh.
 */
package com.rennovik.android.wepayyou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.OtherAppsAdapter;
import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends ActionBarActivity {
	
	/**
	 * Opened and closed around each batch of reads or writes rather than held open for the
	 * activity's lifetime.
	 */
	private WizardDbAdapter mDbHelper;
	private ProgressDialog progressDialog;
	private TextView tvRateText;
	private TextView tvListLabel;
	private ListView lvApps;
	/**
	 * Each row is a map whose "destination" entry the click handler parses as a URI and opens.
	 */
	private ArrayList<HashMap<String,String>> otherApps;
	
	@SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_info);
        
        mDbHelper = new WizardDbAdapter(this);
		mDbHelper.open();
		String rateText = mDbHelper.applicationSettingFetch("rateText");
		String lastUpdatedStats = mDbHelper.applicationSettingFetch("lastUpdatedStats");
		// Read here so the list can be shown from cache straight away, before any network refresh.
		otherApps = mDbHelper.appsFetch();
		mDbHelper.close();
		
		Button btnTutorial = (Button) findViewById(R.id.btnTutorial);
		btnTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this,
						TutorialActivity.class);
				intent.putExtra("fromPage", "info");
		        startActivity(intent);
			}
		});
		
		// Inflated with a null parent because it is attached as a list header below rather than
		// added to a layout directly.
		View listHeader = getLayoutInflater().inflate(R.layout.apps_header, null);
		tvRateText = (TextView) listHeader.findViewById(R.id.tvAccrueText);
		tvListLabel = (TextView) listHeader.findViewById(R.id.tvOtherAppsListLabel);
		// Hidden until updateOtherAppsList finds at least one app row.
		tvListLabel.setVisibility(View.GONE);
		TextView tvLink = (TextView) listHeader.findViewById(R.id.tvLink);
		// Lets links in this text respond to taps instead of showing as plain styled text.
		tvLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btnShare = (Button) listHeader.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						"I've earned call credit using the 0800 We Pay You app.  Check it out: http://www.apps.example/share");
				// The chooser lets the user pick the target app each time.
				startActivity(Intent.createChooser(sendIntent, "Share via..."));
			}
		});
		
        lvApps = (ListView) findViewById(R.id.lvOtherApps);
        // The header takes list position 0, which moves every app row down by one.
        lvApps.addHeaderView(listHeader);
        
        lvApps.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Subtracts one for the header. Tapping the first app gives position 1 and
					// index 0, while tapping the header gives index -1, which throws and is only
					// logged below.
					HashMap<String,String> app = otherApps.get( (position-1) );
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(app.get("destination")));
					startActivity(i);
				} catch (Exception e) {
					Log.d(Constants.LOG_TAG, "List click failed at " + position + " with message " + e.getMessage());
				}	
			}	
		});
        
        // Shows the cached rows at once; updateOtherAppsList later replaces this adapter.
        OtherAppsAdapter adapter = new OtherAppsAdapter(this, R.layout.apps_row, otherApps);
        lvApps.setAdapter(adapter);
        
        //Refresh the call stats when older than a day
        if (rateText == null) {
        	updateStats();
        }
        else {
        	if (Validator.isOlderThanDays(lastUpdatedStats, 1)) {
        		updateStats();
        	} else {
        		updateInfoText(rateText);
    			updateOtherAppsList();
        	}
        }       
	}
	
	private void updateOtherAppsList() {
        mDbHelper.open();
        String lastUpdatedApps = mDbHelper.applicationSettingFetch("lastUpdatedApps");
        mDbHelper.close();
        // A missing timestamp counts as stale, so the first visit always asks for the list. After
        // that the request is repeated only when Validator reports the stored time older than
        // seven days.
        if (lastUpdatedApps == null || Validator.isOlderThanDays(lastUpdatedApps, 7)) {
			
			// Keys are compared ignoring case, so parameter names that differ only in case map to
			// one entry.
			TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			mParams.put("method","wizardAppsGet");
			mParams.put("companyID", "1");
			mParams.put("platform", "android");
			mParams.put("lastChecked", "0"); // We are checking what has been added/updated since 0
			mParams.put("identifier", Constants.getPhoneID(this));
			
			JSONTask jTask = new JSONTask(this, progressDialog, "", mParams);
			jTask.setTaskListener(new JSONTaskListener() {
				@Override
				public void onResponseReceived(JSONObject data) {
					// A null reply becomes an empty object. Its missing status then reads as
					// "ERROR" in handleAppsResponse, which shows the default error text.
					if (data == null) {
						data = new JSONObject();
					}
					try {
						handleAppsResponse(data);
					} catch (JSONException e) {
						MessagePopup.popupErrorMessage(
							lvApps.getContext()
						,	"Unable to parse response.  Please check your data connection and try again in a few minutes.");
					}
				}
			});
			jTask.execute();
			
        }
        
        // Update view with populated list
        mDbHelper.open();
        // The click handler reads this field, so it must hold the list the new adapter shows.
        otherApps = mDbHelper.appsFetch();
        mDbHelper.close();
        
        // This read does not wait for the request above. The reply handler calls this method again
        // to show the rows it has just stored.
        OtherAppsAdapter adapter = new OtherAppsAdapter(this, R.layout.apps_row, otherApps);
        lvApps.setAdapter(adapter);
        // An empty list leaves the label hidden, so only the header shows.
        if (otherApps.size() > 0) {
        	tvListLabel.setVisibility(View.VISIBLE);
        }
    	
	}

	protected void handleAppsResponse(JSONObject joResponse) throws JSONException {
		// A missing status defaults to "ERROR", so only an explicit "OK" changes the cache.
		String status = joResponse.optString("status", "ERROR");
		if ("OK".equals(status)) {
			// Read before the database is opened, so a missing "response" object throws to the
			// listener's catch without leaving the database open.
			JSONObject joResults = joResponse.getJSONObject("response");
			mDbHelper.open();
			// The table is cleared first and then rebuilt from both the "add" and "update" arrays,
			// so apps absent from the reply drop out of the cache.
			mDbHelper.appsRemoveAll();
			JSONArray joAdd = joResults.optJSONArray("add");
			if ( joAdd != null ) {
				for (int i = 0; i < joAdd.length(); i++) {
					// Missing fields are stored as empty strings, the default of optString.
					JSONObject app = joAdd.optJSONObject(i);
					mDbHelper.appAdd(
							app.optString("name"), 
							app.optString("iconPath"), 
							app.optString("appStoreURL")
					);
				}
			}
			
			JSONArray joUpdate = joResults.optJSONArray("update");
			if ( joUpdate != null ) {
				for (int i = 0; i < joUpdate.length(); i++) {
					JSONObject app = joUpdate.optJSONObject(i);
					mDbHelper.appAdd(
							app.optString("name"), 
							app.optString("iconPath"), 
							app.optString("appStoreURL")
					);
				}
			}
			
			// Stored as "yyyy-MM-dd HH:mm:ss", the string that updateOtherAppsList later passes to
			// Validator.isOlderThanDays.
			mDbHelper.applicationSettingSet("lastUpdatedApps", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
			mDbHelper.close();
			// The timestamp was written just before this call, so the age check there runs against
			// the current time, and the rebuilt rows are then shown.
			updateOtherAppsList();
			
		} else {
			// Report the error
			String error = joResponse.optString("error", "Unable to parse response.  Please check your data connection and try again in a few minutes.");
			MessagePopup.popupErrorMessage(lvApps.getContext(), error);
		}
	}

	/**
	 * A failure while setting the text is only logged, not rethrown.
	 */
	private void updateInfoText(String rateText) {
		try {
			tvRateText.setText(rateText);
		} catch (Exception e) {
			Log.d(Constants.LOG_TAG, "Failed setting rate text with message " + e.getMessage());
		}
	}

	private void updateStats() {
		
		//Check if the user is logged in
		mDbHelper.open();
		// Login state decides whether user identifiers are sent, and with them the request for
		// totals in pounds.
		boolean isLoggedIn = mDbHelper.isUserLoggedIn();
		HashMap<String, String> user = mDbHelper.userDataFetchAll();
		mDbHelper.close();
		
		TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		mParams.put("method","prefixAndCallStatsGet");
		mParams.put("identifier", Constants.getPhoneID(this));
		if (isLoggedIn){
        	mParams.put("cli", user.get("userCLI"));
        	mParams.put("userID", user.get("userId"));
        	mParams.put("returnTotalsInPounds", "1");
        }
		
		JSONTask jTask = new JSONTask(this, progressDialog, "", mParams);
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject data) {
				if (data == null) {
					data = new JSONObject();
				}
				try {
					handleStatsResponse(data);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(
						lvApps.getContext()
					,	"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
			
		});
		jTask.execute();
		
	}
	
	protected void handleStatsResponse(JSONObject joResponse) throws JSONException {
		String status = joResponse.optString("status", "ERROR");
		if ("OK".equals(status)) {
			// Both objects are read before the database is opened. If either is missing, a
			// JSONException is thrown, and the listener turns it into an error popup.
			JSONObject joResults = joResponse.getJSONObject("response");
			JSONObject prefixes = joResults.getJSONObject("prefixes");
			mDbHelper.open();
			JSONObject userStats = joResults.optJSONObject("userStats");
			// When the reply has no user stats, the stored accrued balance is left as it was.
			if (userStats != null) { 
				mDbHelper.userDataUpdate(
					"balanceAccruedTotal"
				,	userStats.optString("accrueTotal", "0.00")
				);
			}
			
			//Delete old prefix values
			mDbHelper.ratesRemoveAll();
			
			// Old rates were just deleted, so the table is rebuilt with one rateAdd call per
			// prefix key in this reply; a null value is stored as "0.00".
			Iterator<String> keys = prefixes.keys();
			
			while( keys.hasNext() ) {
			    String key = keys.next();
			    String value = prefixes.optString(key, "0.00");
			    mDbHelper.rateAdd(key, value);
			}
			
			mDbHelper.applicationSettingSet("lastUpdatedStats", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
			
			// The helper derives the best rate from the rows just added. The sentence built from
			// it is both cached as "rateText" and displayed.
			String bestRate = mDbHelper.ratesBestFetch();
			bestRate = "Signed in users will earn up to " + bestRate + " when calling freephone numbers.  This will be added to your Wizard Account.";
			mDbHelper.applicationSettingSet("rateText", bestRate);										
			mDbHelper.close();
			
			updateInfoText(bestRate);
			// Reached on every successful stats reply, so the apps list check also runs when
			// onCreate took the updateStats path.
			updateOtherAppsList();
		} else {
			// Report the error
			String error = joResponse.optString("error", "Unable to parse response.  Please check your data connection and try again in a few minutes.");
			MessagePopup.popupErrorMessage(lvApps.getContext(), error);
		}
	}
	
	
}
