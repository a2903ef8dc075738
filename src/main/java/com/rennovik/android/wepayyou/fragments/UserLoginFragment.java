/*
 * Handles user login: it checks the email, password and phone fields locally, then sends a
 * prepayUserLogin request through JSONTask and acts on the reply. A tap on the login button runs
 * validateInputs. Any messages are shown together; otherwise doLogin builds the request and
 * handleLoginResponse reads the returned status. An OK reply saves the user row through
 * WizardDbAdapter and casts the host to MainActivity to reload its tabs, so the fragment must live
 * in MainActivity. A LOGINFAILED reply for an inactive account offers a second request that
 * resends the activation email, reading the email field again at that moment.
 */
package com.rennovik.android.wepayyou.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennovik.android.wepayyou.ForgottenPasswordActivity;
import com.rennovik.android.wepayyou.MainActivity;
import com.rennovik.android.wepayyou.R;
import com.rennovik.android.wepayyou.UserRegisterActivity;
import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginFragment extends Fragment {

	private EditText etEmail;
	private EditText etPassword;
	private EditText etPhone;
	
	/**
	 * Passed to each JSONTask, whose onPreExecute creates and shows its own dialog in place of
	 * this value.
	 */
	private ProgressDialog dADNOSProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(Constants.LOG_TAG, "UserLoginFragment onCreateView called");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
		
		Button bLogin = (Button) fragmentView.findViewById(R.id.btnLogin);
		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateInputs adds at most one message per field, so an empty list means every
				// check passed.
				List<String> errors = validateInputs();
				if (errors.size()!=0) {
					showValidationError(errors);
				} else {
					doLogin();
				}
			}
		});

		Button bForgotten = (Button) fragmentView.findViewById(R.id.btnFogotten);
		bForgotten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ForgottenPasswordActivity.class));
			}
		});

		TextView tvAppsLink = (TextView) fragmentView.findViewById(R.id.tvAppsLink);
		// The ClickableSpan only receives taps with LinkMovementMethod set; without it the text
		// shows but does not react.
		tvAppsLink.setMovementMethod(LinkMovementMethod.getInstance());
		tvAppsLink.setText(getLinkText(), TextView.BufferType.SPANNABLE);
		
		TextView tvRegister = (TextView) fragmentView.findViewById(R.id.tvRegister);
		tvRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UserRegisterActivity.class));
			}
		});
		
		// These lookups come after the listeners are attached; that works because the listeners
		// read the fields only when clicked, after this method has returned.
		etEmail = (EditText) fragmentView.findViewById(R.id.etEmail);
		etPassword = (EditText) fragmentView.findViewById(R.id.etPassword);
		etPhone = (EditText) fragmentView.findViewById(R.id.etPhone);
		
		return fragmentView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only logs the change; no state here depends on visibility.
		Log.d(Constants.LOG_TAG, "UserLoginFragment annouced visible hint as "+(isVisibleToUser?"true":"false"));
	}

	private SpannableStringBuilder getLinkText() {
		String strApps = getActivity().getString(R.string.label_know_more);
		SpannableStringBuilder ssb = new SpannableStringBuilder(strApps);
		// The span covers the first occurrence of the fixed phrase. The phrase is 11 characters,
		// so a match at index 16 gives a span from 16 to 27.
		int iClickStart = strApps.indexOf("Wizard Apps");
		int iClickEnd = iClickStart + "Wizard Apps".length();
		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent browseIntent = new Intent(Intent.ACTION_VIEW);
				// The URL comes from a string resource and opens in whatever app handles
				// ACTION_VIEW.
				browseIntent.setData(Uri.parse(getActivity().getString(R.string.url_wizard_apps)));
				startActivity(browseIntent);
			}
		}, iClickStart, iClickEnd, 0);
		return ssb;
	}

	protected void doLogin() {
		
		// Keys compare case-insensitively, so "Method" and "method" would be one entry.
		TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		mParams.put("method", "prepayUserLogin");
		mParams.put("identifier", Constants.getPhoneID(getActivity()));
		mParams.put("username", etEmail.getText().toString().trim());
		mParams.put("password", etPassword.getText().toString().trim());
		// The phone goes under "cli", trimmed the same way validateInputs checked it.
		mParams.put("cli", etPhone.getText().toString().trim());

		JSONTask jTask = new JSONTask(getActivity(), dADNOSProgress, "", mParams);
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject data) {
				// A null reply becomes an empty object, whose missing status defaults to
				// STATUS_ERROR, so the user sees "Login Failed".
				JSONObject joResponse = (data==null?new JSONObject():data);
				try {
					handleLoginResponse(joResponse);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(getActivity(), Constants.DEFAULT_ERROR);
				}
				
			}
		});
		// JSONTask calls the listener only while its dialog is still showing, so a reply that
		// arrives after the user cancels the dialog is dropped.
		jTask.execute();
		
	}
	
	protected void handleLoginResponse(JSONObject joResponse) throws JSONException {
		// A missing status counts as STATUS_ERROR and falls to the failure popup.
		String status = joResponse.optString("status", Constants.STATUS_ERROR);
		if (Constants.STATUS_LOGINFAILED.equals(status)) {
			JSONObject joResults = joResponse.optJSONObject("response");
			if (joResults==null) {
				joResults = new JSONObject();
			}

			// A userID of "0", or none at all, means no account matched the credentials.
			String userID = joResults.optString("userID", "0");
			if ("0".equals(userID)) {
				MessagePopup.popupErrorMessage(getActivity(), "Login Failed.  Please try again.");
			} else {
				// A known user with a non-"0" active flag does not match a LOGINFAILED reply, so a
				// generic error is shown. An active flag of "0" or a missing one leads to the
				// resend offer.
				String active = joResults.optString("active", "0");
				if (!"0".equals(active)) {
					MessagePopup.popupErrorMessage(getActivity(), "The server returned an unexpected response.  Please check your data connection and try again in a few minutes.");
				} else {
					// Account is not active, need to resend email.
					MessagePopup.popupOkCancelMessage("Account Not Active", "Resend Email", "Cancel", 
							getActivity(), "You must activate your account before logging in.  Please check your junk folder for an activation email.",
							new MessagePopup.DialogActivatedListener() {
						
						@Override
						public void dialogActivated() {
							// Runs only from the dialog's "Resend Email" button.
							resendActivationEmail();
						}
					}, null);
				}
			}
		} else {
			// Constants.OK holds the same value as STATUS_SUCCESS.
			if (!Constants.OK.equals(status)) {
				MessagePopup.popupErrorMessage(getActivity(), "Login Failed.  Please try again.");
			} else {
				// Store to database.  Then have the activity reload its tab content.
				JSONObject joResults = joResponse.optJSONObject("response");
				// The adapter is opened and closed around the single write.
				WizardDbAdapter mDbHelper = new WizardDbAdapter(getActivity());
				mDbHelper.open();
				// The phone stored is the one typed in the field, not one from the reply. The
				// balance passes through Validator.convertToPounds before it is stored.
				mDbHelper.userDataSet(joResults.optString("userID", "0"), etPhone.getText().toString().trim(), "0.00", "0.00", Validator.convertToPounds(joResults.optString("balance", "0.00")), "Y");
				mDbHelper.close();
				((MainActivity)getActivity()).reloadTabContent();
			}
		}
	}
	
	protected void resendActivationEmail() {
		TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		mParams.put("method", "userActivationSend");
		mParams.put("identifier", Constants.getPhoneID(getActivity()));
		// The email is read when the resend is requested, so an edit made after the login attempt
		// is what gets sent.
		mParams.put("email", etEmail.getText().toString().trim());
	
		JSONTask jTask = new JSONTask(getActivity(), dADNOSProgress, "", mParams);
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject data) {
				JSONObject joResponse = (data==null?new JSONObject():data);
				try {
					handleResendResponse(joResponse);
				} catch (JSONException e) {
					MessagePopup.popupErrorMessage(getActivity(), Constants.DEFAULT_ERROR);
				}
				
			}
		});
		jTask.execute();
	}
	
	protected void handleResendResponse(JSONObject joResponse) throws JSONException {
		String status = joResponse.optString("status", Constants.STATUS_ERROR);
		if (!Constants.OK.equals(status)) {
			// The server's own error text is shown when present; otherwise a fixed connection
			// message is used.
			String errorMessage = joResponse.optString("error", "Failed to send activation.  Please check your connection and try again.");
			MessagePopup.popupErrorMessage(getActivity(), errorMessage);
		} else {
			MessagePopup.popupSuccessMessage(getActivity(), "Your account activation email has been resent.");
		}
	}

	protected void showValidationError(List<String> errors) {
		// Messages are joined with two trailing spaces each: ["A.", "B."] becomes "A.  B.  ".
		StringBuilder errorMessage = new StringBuilder();
		for(String error:errors) {
			errorMessage.append(error);
			errorMessage.append("  ");
		}
		MessagePopup.popupErrorMessage(getActivity(), errorMessage.toString());
	}

	protected List<String> validateInputs() {
		List<String> errors = new ArrayList<String>();
		
		// Length is checked before format, so a short email reports only the first message.
		String email = etEmail.getText().toString().trim();
		if (!Validator.isValidMinimumLength(email, 5)) {
			errors.add("Please enter an email address.");
		} else if (!Validator.isValidEmail(email)) {
			errors.add("Please enter a valid email address.");
		}
		
		String password = etPassword.getText().toString().trim();
		if (!Validator.isValidMinimumLength(password, 5)) {
			errors.add("Please enter your password.");
		}
		
		String phone = etPhone.getText().toString().trim();
		// The phone checks run in order: empty, too short, too long, format, then the UK mobile
		// prefix. Only the first one that fails adds a message.
		if (phone.length()==0) {
			errors.add("Please enter a phone number.");
		} else if (!Validator.isValidMinimumLength(phone, Validator.PhoneLengthMinimum)) {
			errors.add("Your phone number is too short.");
		} else if (!Validator.isValidMaximumLength(phone, Validator.PhoneLengthMaximum)) {
			errors.add("Your phone number is too long.");
		} else if (!Validator.isValidPhone(phone)) {
			errors.add("Please enter a valid phone number.");
		} else if (!Validator.isValidUKMobile(phone)) {
			errors.add("Phone number must begin '07'.");
		}
		
		return errors;
	}
	
}
