/*
 * Collects registration details, checks them on the device and sends a createPrepayUser request
 * through JSONTask. doJoin runs validateTheForm first and sends only when it returns an empty
 * message; otherwise the message is shown in a popup. The reply goes to handleRegisterResponse. On
 * success it shows a message, and cancelling that message closes the activity; on failure it shows
 * the server's error text or a default.
 */
package com.rennovik.android.wepayyou;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends ActionBarActivity {
	private EditText etLastName;
	private EditText etFirstName;
	private EditText etEmail;
	private EditText etEmailConfirm;
	private EditText etPassword;
	private EditText etPasswordConfirm;
	private EditText etPhone;
	private ProgressDialog progressDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_register);
        
        etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmailConfirm = (EditText) findViewById(R.id.etEmailConfirm);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPasswordConfirm = (EditText) findViewById(R.id.etPasswordConfirm);
        etPhone = (EditText) findViewById(R.id.etPhone);
        
        Button btnJoin = (Button) findViewById(R.id.btnJoin);
		btnJoin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doJoin();
			}
		});

	}
	
	protected void doJoin() {
		String errorMsg = validateTheForm();
		// validateTheForm as written returns "" when every check passes and never returns null;
		// both cases are treated as success.
		if (errorMsg == null || errorMsg.isEmpty()) {
			
			TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			mParams.put("method","createPrepayUser");
			mParams.put("identifier", Constants.getPhoneID(this));
			// Every text value is trimmed before sending, the password included.
			mParams.put("firstName", etFirstName.getText().toString().trim());
			mParams.put("lastName", etLastName.getText().toString().trim());
			mParams.put("email", etEmail.getText().toString().trim());
			mParams.put("password", etPassword.getText().toString().trim());
			mParams.put("phone", etPhone.getText().toString().trim());
			
			// These four address values are fixed and sent with every registration; the form has
			// no address fields.
			mParams.put("addressLine1", "1 Example Street");
			mParams.put("town", "Exampletown");
			mParams.put("postcode", "AB12CD");
			mParams.put("countryCode", "GB");
			
			JSONTask jTask = new JSONTask(this, progressDialog, "", mParams);
			jTask.setTaskListener(new JSONTaskListener() {
				@Override
				public void onResponseReceived(JSONObject data) {
					// A null reply becomes an empty object. Its missing status then reads as
					// "ERROR", and the default error text is shown.
					if (data == null) {
						data = new JSONObject();
					}
					try {
						handleRegisterResponse(data);
					} catch (JSONException e) {
						MessagePopup.popupErrorMessage(
							etEmail.getContext()
						,	"Unable to parse response.  Please check your data connection and try again in a few minutes.");
					}
				}
			});
			jTask.execute();
		}
		else {
			MessagePopup.popupErrorMessage(this, errorMsg);
		}
	}

	protected void handleRegisterResponse(JSONObject joResponse) throws JSONException {
		String status = joResponse.optString("status", "ERROR");
		if ("OK".equals(status)) {
			// Report the success
			MessagePopup.popupSuccessMessage(
				etEmail.getContext()
				,	"You will need to validate your email before you can use your Wizard Account.  Please check your email account for a verification email to complete your registration."
				,	new MessagePopup.DialogCancelledListener() {
						// The activity finishes only when the popup is cancelled, so the screen
						// stays open until the user has dismissed the message.
						@Override
						public void dialogCancelled() {
							UserRegisterActivity.this.finish();									
						}
					}
			);
		} else {
			// Report the error
			String error = joResponse.optString("error", "A blank response was received.  Please check your data connection or try again later.");
			// Uses the server's "error" text when present, and otherwise the blank-response
			// message.
			MessagePopup.popupErrorMessage(etEmail.getContext(), error);
		}
		
	}

	/**
	 * Checks fields in order and stops at the first failure, focusing that field and returning its
	 * message. The empty string means every check passed.
	 */
	protected String validateTheForm(){
		
		String validationMessage = "";
		
		if (etFirstName.getText().toString().trim().length() == 0){
			etFirstName.requestFocus();
			validationMessage = "Please enter a first name.";
		}
		else if (etLastName.getText().toString().trim().length() == 0){
			etLastName.requestFocus();
			validationMessage = "Please enter a last name.";
		}
		else if (! Validator.isValidEmail(etEmail.getText().toString().trim())){
			etEmail.requestFocus();
			validationMessage = "Please enter a valid email address.";
		}
		else if (! etEmail.getText().toString().trim().equals(etEmailConfirm.getText().toString().trim())){
			etEmailConfirm.requestFocus();
			validationMessage = "Please confirm your email address.";
		}
		else if (etPassword.getText().toString().length() == 0){
			etPassword.requestFocus();
			validationMessage = "Please enter a etPassword.";
		}
		else if (! Validator.isValidMinimumLength(etPassword.getText().toString(), Validator.PasswordLengthMinimum)){
			etPassword.requestFocus();
			validationMessage = "Your password is too short.";
		}
		else if (! etPassword.getText().toString().trim().equals(etPasswordConfirm.getText().toString().trim())){
			etPasswordConfirm.requestFocus();
			validationMessage = "Your passwords do not match.";
		}
		else {
			// Phone checks run in order: empty, shorter than Validator.PhoneLengthMinimum, longer
			// than PhoneLengthMaximum, general format, then the 07 prefix. The most basic failure
			// is reported first.
			String phone = etPhone.getText().toString().trim();
			if (phone.length() == 0){
				etPhone.requestFocus();
				validationMessage = "Please enter a phone number.";
			}
			else if (! Validator.isValidMinimumLength(phone, Validator.PhoneLengthMinimum)){
				etPhone.requestFocus();
				validationMessage = "Your phone number is too short.";
			}
			else if (phone.length() > Validator.PhoneLengthMaximum){
				etPhone.requestFocus();
				validationMessage = "Your phone number is too long.";
			}	
			else if (! Validator.isValidPhone(phone)){
				etPhone.requestFocus();
				validationMessage = "Please provide a valid phone number.";
			}
			else if (! Validator.isValidUKMobile(phone)){
				etPhone.requestFocus();
				validationMessage = "Phone number must begin 07";
			}
		}
		
		
		
		return validationMessage;
	}
	
}
