package com.rennovik.android.wepayyou;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennovik.android.wepayyou.utilities.APIRequestHandler;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.HashMap;

public class CallSummary extends ActionBarActivity implements View.OnClickListener{

	private WizardDbAdapter mDbHelper;
	
	private TextView tvOrigNum;		// Text view for original number
	private TextView tvFinalNum;	// Text view for final dialled number
	private TextView tvStartTime;	// Text view for date/time call was entered
	private ImageButton redialButton;
	private TextView tvRedial;
	
	private Long mRowId;	// Used for fetching data from SQLite
	private Context mContext;
	
	private APIRequestHandler m_arh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = getApplicationContext();
		setContentView(R.layout.call_summary);
		mDbHelper = new WizardDbAdapter(this);
		
		// Find the text views etc
		tvOrigNum = (TextView) findViewById(R.id.OrigNum);
		tvFinalNum = (TextView) findViewById(R.id.FinalNum);
		tvStartTime = (TextView) findViewById(R.id.StartTime);
		tvRedial = (TextView) findViewById(R.id.redialText);
		redialButton = (ImageButton) findViewById(R.id.redialButton);
		
		// Add listeners to redial button
		tvRedial.setOnClickListener(this);
		redialButton.setOnClickListener(this);
		
		// Get the data
		mRowId = (savedInstanceState == null) ? null
				: savedInstanceState.getLong("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id")
					: null;
		}
		
		m_arh = new APIRequestHandler(this,mAPIReponseHandler);

	} // End onCreate()
	
	private void displayData() {
		// Were we passed a record ID?
		if (mRowId != null) {
			// Work with the Database
			mDbHelper.open();
			// Fetch the data
			HashMap<String, String> curCall = mDbHelper
					.fetchRecentCall(mRowId);
			// Put it onto the screen
			tvOrigNum.setText(curCall.get("orignum"));
			tvFinalNum.setText(Validator.censorNumber(curCall
					.get("finalnum")));
			tvStartTime.setText(curCall.get("startdt"));
			// Database is no longer needed
			mDbHelper.close();
		} // End if
	} // End displayData()
	
	/*
	 * If the user is logged on, forward the original number and their user
	 * data to the request handler so that the call can be overlaid.  Otherwise
	 * warn them first.
	 */
	public void dialNumber() {
		// Safety first.  If they aren't logged on then tell them
		mDbHelper.open();
		boolean isLoggedIn = mDbHelper.isUserLoggedIn();
		if(!isLoggedIn){
			mDbHelper.close();
			showLoggedOutWarning();
		}else{		
			// We are logged in
			HashMap<String, String> userData = mDbHelper.userDataFetchAll();
			mDbHelper.close();
			
			m_arh.dialNumber(tvOrigNum.getText().toString(), userData, true);

		} // end if
	} // End dialNumber()
	
	private void showLoggedOutWarning(){
		MessagePopup.popupOkCancelMessage("Warning!", "OK", "Cancel", 
				tvOrigNum.getContext(), 
				"Calling this number without being logged in will not earn " +
						"anything for your Wizard Account.", 
						new MessagePopup.DialogActivatedListener(){
						@Override
						public void dialogActivated() {
							m_arh.dialNumber(tvOrigNum.getText().toString(), null, true);
						} }, null);
	}//end showLoggedOutWarning
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", mRowId);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		displayData();
	}

	@Override
	public void onClick(View v) {
		dialNumber();
	} // End onClick()
	
	// Need to handle user pressing home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    finish();
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	    return true;
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	private void handleAPIResponse(String strOverlaidNumber) {
		Intent dialIntent = new Intent(Intent.ACTION_CALL, 
				Uri.parse("tel:" + strOverlaidNumber));
		startActivity(dialIntent);
	} // end handleAPIResponse()
	
	private void handleAPIAdResponse(String strResponse) {
		// response incoming will be in format
		// adURL,overlaidNum
	
		String[] arrStrResponse = strResponse.split(",");
		String strAdURL = arrStrResponse[0];
		String strOverlaidNumber = arrStrResponse[1];
		
		Intent intent = new Intent(mContext, AdActivity.class);
		intent.putExtra("adURL", strAdURL);
		intent.putExtra("originalNumber", tvOrigNum.getText().toString());
		intent.putExtra("overlaidNumber", strOverlaidNumber);
		startActivity(intent);
	} // end handleAPIAdResponse()
	
    @SuppressLint("HandlerLeak")
	private final Handler mAPIReponseHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                String strResponse = (String) inputMessage.obj;
                switch (inputMessage.what) {
                    case APIRequestHandler.RESPONSE_OVERLAY:
                    	// Regular request, so dial the response provided by the server
                    	handleAPIResponse(strResponse);
                        break;
                    case APIRequestHandler.RESPONSE_AD:
                    	// If ad request, show the advert before dialling
                    	handleAPIAdResponse(strResponse);
                    	break;
                    default:
                        break;
                }
            }
    }; // end mAPIReponseHandler
	
} // End CallSummary.java
