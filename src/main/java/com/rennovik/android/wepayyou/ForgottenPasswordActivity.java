/*
 * Lets a user who has forgotten a password ask the server for a reset email, with fallbacks to a
 * list of users tied to this device and then to an email to support. A valid address from the form
 * is sent with the phone identifier as a reset request. Any reply other than "OK" offers to fetch
 * the device's user list, which replaces the form with a list whose tapped row is passed back to
 * resetPassword. A "WARNING" reply to the list request means no users exist, so an email to
 * support is composed instead. Each server call runs through a JSONTask whose listener turns a
 * null reply into an empty object.
 */
package com.rennovik.android.wepayyou;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends ActionBarActivity {
	// Used for showing progress on AsynchTasks
	private ProgressDialog dADNOSProgress;
	
	/**
	 * The list panel and the email form panel are toggled so that only one is visible;
	 * showUsernames swaps them.
	 */
	private LinearLayout llEmailList;
	private LinearLayout llEmailForm;
	private EditText etEmail;
	private ListView lvUsers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_forgotten_password);

		lvUsers = (ListView) findViewById(R.id.lvUsernames);
		
		llEmailList = (LinearLayout) findViewById(R.id.llEmailList);
		// Start on the email form; the list panel only appears once a user list has been fetched.
		llEmailList.setVisibility(View.GONE);
		
		llEmailForm = (LinearLayout) findViewById(R.id.llEmailForm);
		llEmailForm.setVisibility(View.VISIBLE);
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		
		// Set on Click Listener on Button
		Button btnReset = (Button) findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Trimming stops stray leading or trailing spaces from failing email validation.
				resetPassword(etEmail.getText().toString().trim());
			}
		});
		// Tapping the list footer starts an email to support
		TextView tvListFooter = (TextView) findViewById(R.id.tvListFooter);
		tvListFooter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startEmailTask();
			}
		});
		
	} // end onCreate
	
	protected void resetPassword(String email) {
		// An invalid address only shows an error, and no request is sent.
		if(!Validator.isValidEmail(email)){
			MessagePopup.popupErrorMessage(etEmail.getContext(), 
					"Please enter a valid email address.");
		}else{
			// Create the params to pass to the server
			// Using TreeMap to sort the parameters
			TreeMap<String, String> mParams = 
					new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			// The method value picks the server operation, and the identifier ties the request to
			// this device.
			mParams.put("method", "prepayUserPasswordResetRequest");
			mParams.put("identifier", Constants.getPhoneID(etEmail.getContext()));
			mParams.put("email", email);
			
			JSONTask jTask = new JSONTask(etEmail.getContext(), dADNOSProgress, 
					"", mParams);
			
			jTask.setTaskListener(new JSONTaskListener(){

				@Override
				public void onResponseReceived(JSONObject data) {
					// If we didn't get a response back then create a blank
					// object and handleResetResponse will deal with it
			        JSONObject object = (data==null) ? new JSONObject() : data;
					try {
						handleResetResponse(object);
					}catch (JSONException e){
						MessagePopup.popupErrorMessage(etEmail.getContext(), 
								"Unable to parse response.  Please check your " +
										"data connection and try again in a few " +
										"minutes.");
					} // End try/catch
				} // End onResponseReceived()
        	});
        	
        	jTask.execute();
		}//end else
		
	} // end resetPassword
	
	protected void handleResetResponse(JSONObject joResponse) 
			throws JSONException {
		// A missing "status" counts as "ERROR", so the empty object built from a null reply falls
		// into the else branch.
		String status = joResponse.optString("status", "ERROR");
		if("OK".equals(status)){
			MessagePopup.popupSuccessMessage(etEmail.getContext(), 
					"A password reset email has been sent to the address supplied."
					+"  Please follow the instructions in your email to reset your "
					+"password.", new MessagePopup.DialogCancelledListener(){
						@Override
						public void dialogCancelled() {
							// Dismissing the success popup also closes this screen.
							finish();
						}
					});
		}else{
			// Every non-OK status, not only a failed match, leads here; Cancel has no listener, so
			// it just closes the popup.
			MessagePopup.popupOkCancelMessage("Forgotten Password", "List All Users", "Cancel", etEmail.getContext(), 
					"There were no users found matching the supplied email "
					+"address.  Would you like to list all users who have "
					+"previously logged onto this device?", 
					new MessagePopup.DialogActivatedListener(){
						@Override
						public void dialogActivated() {
							fetchUsernames();
						} }, null);
		}
		
	} // end handleResetResponse
	
	protected void fetchUsernames() {
		// Create the params to pass to the server
		// Using TreeMap to sort the parameters
		TreeMap<String, String> mParams = 
				new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		mParams.put("method", "prepayPhoneUserList");
		mParams.put("identifier", Constants.getPhoneID(etEmail.getContext()));
		
		JSONTask jTask = new JSONTask(etEmail.getContext(), dADNOSProgress, 
				"", mParams);
		
		jTask.setTaskListener(new JSONTaskListener(){

			@Override
			public void onResponseReceived(JSONObject data) {
				// If we didn't get a response back then create a blank object and
		        // handleFetchUsersResponse will deal with it
		        JSONObject object = (data==null) ? new JSONObject() : data;
				try {
					handleFetchUsersResponse(object);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(etEmail.getContext(), 
							"Unable to parse response.  Please check your" +
									" data connection and try again in a " +
									"few minutes.");
				} // End try/catch
			} // End onResponseReceived()
    	});
    	
    	jTask.execute();
		
	} // end fetchUsernames
	
	protected void handleFetchUsersResponse(JSONObject joResponse) 
			throws JSONException {
		String status = joResponse.optString("status", "ERROR");
		if("OK".equals(status)){
			// If "response" is missing, getJSONObject throws and the listener shows the parse
			// error. A missing "results" gives null, which parseUsernames turns into an empty
			// list.
			JSONObject jResponse = joResponse.getJSONObject("response");
			JSONArray jaUsernames = jResponse.optJSONArray("results");
			ArrayList<String> parsedUsernames = parseUsernames(jaUsernames);
			showUsernames(parsedUsernames);
		}else if("WARNING".equals(status)){
			// No users for this device/phone number
			// So try start an email
			MessagePopup.popupSuccessMessage(etEmail.getContext(), 
					"No previous users were found for this app.  We will try "
					+"and send an email from your device.  Please enter your "
					+"mobile number into the email.", new MessagePopup.DialogCancelledListener(){
						@Override
						public void dialogCancelled() {
							startEmailTask();
						}
					});
		}else{
			// The server's "error" text is shown when present, and the default message otherwise.
			MessagePopup.popupErrorMessage(etEmail.getContext(), 
					joResponse.optString("error", "A blank response was returned."
							+"  Please check your data connection or try again later."));
		}
	} // end handleFetchUsersResponse
	
	private ArrayList<String> parseUsernames(JSONArray data){
		ArrayList<String> usernames = new ArrayList<String>();
		if(data != null){
			JSONObject username;
			// Entries that are not objects are skipped, and an object without "username" adds an
			// empty row; for example [{"username":"ann"}, 5, {}] gives ["ann", ""].
			for(int i=0; i<data.length(); i++){
				username = data.optJSONObject(i);
				if(username != null){
					usernames.add(username.optString("username", ""));
				}//end if
			}//end for
		}//end if
		
		return usernames;
	} // end parseUsernames
	
	private void showUsernames(ArrayList<String> parsedUsernames){
		llEmailForm.setVisibility(View.GONE);
		llEmailList.setVisibility(View.VISIBLE);
		// The click handler casts each row view to TextView, so the root of the usernames_row
		// layout must be a TextView.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(lvUsers.getContext(), R.layout.usernames_row, parsedUsernames);
		lvUsers.setAdapter(adapter);
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    @Override
		    public void onItemClick(AdapterView<?> a, View v, int i, long l) { 
		    	//Reset password for the username clicked
		    	resetPassword(((TextView) v).getText().toString()); 
		    }}); 
	} // end showUsernames
	
	protected void startEmailTask(){
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the body ends with
		// blank lines where the user types their number.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Forgotten Details - We Pay You Wizard");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "I have forgotten my password and do not " +
				"know my username.\n\nMy mobile number is:\n\n");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	} // end startEmailTask

} // end ForgottenPasswordActivity class
