/*
 * Shows the user's accrued and current balances and contact number, and lets the user request a
 * withdrawal. onCreateView fills the views from a snapshot of stored user data, with no network
 * use. When the tab becomes visible, updateBalances sends a request through JSONTask;
 * handleBalanceResponse writes the returned values to the database, reloads userData and redraws
 * the views. The withdraw button opens an email dialog, which can lead to a phone dialog; either
 * one calls startWithdrawAccrue, and handleWithdrawResponse then triggers a fresh balance update.
 * userData, jTask and mDbHelper are shared by every step, and the database is opened and closed
 * around each use.
 */
package com.rennovik.android.wepayyou.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennovik.android.wepayyou.MainActivity;
import com.rennovik.android.wepayyou.R;
import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceFragment extends Fragment {
	private TextView tvAccruedTotal;
	private TextView tvAccruedCurrent;
	private TextView tvBalance;
	private TextView tvUserCLI;
	private TextView tvRequired;
	private EditText etEditCLI;
	private LinearLayout llEditCLI;
	private Button btnWithdraw;

	/**
	 * Each access pairs open() with close(), so no method should expect this adapter to be open
	 * when it starts.
	 */
	private WizardDbAdapter mDbHelper;

	/**
	 * Replaces the current accrued amount whenever a withdrawal is pending; the newline splits it
	 * over two lines.
	 */
	private static final String A_WITHDRAWAL_IS_PENDING = "Withdrawal\nRequested";

	// Preloaded data
	private HashMap<String, String> userData;
	/**
	 * Holds only the most recent request, because updateBalances and startWithdrawAccrue each
	 * replace it, so cancelling on hide reaches only the latest task.
	 */
	private JSONTask jTask;
	/**
	 * Handed to every JSONTask, and dismissed in setUserVisibleHint if it is showing when the tab
	 * is hidden.
	 */
	private ProgressDialog progressDialog; 
	/**
	 * Set when the tab becomes visible before onCreateView has loaded userData; onResume reads it
	 * and clears it.
	 */
	private boolean startUpdatingBalancesOnResume;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Constants.LOG_TAG, "UserBalanceFragment onCreateView called");
		View fragmentView = inflater.inflate(R.layout.fragment_balance,
				container, false);

		// Open DB
		mDbHelper = new WizardDbAdapter(getActivity());
		mDbHelper.open();

		// Every later method reads this snapshot; updateBalances needs its "userId", so it must be
		// loaded before any refresh runs.
		userData = mDbHelper.userDataFetchAll();

		// Close DB
		mDbHelper.close();

		// Get the edit mobile field and it's holder
		llEditCLI = (LinearLayout) fragmentView.findViewById(R.id.llEditCLI);
		etEditCLI = (EditText) fragmentView.findViewById(R.id.etEditUserCLI);
		Button btnUpdateCLI = (Button) fragmentView
				.findViewById(R.id.btnUpdateCLI);
		btnUpdateCLI.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid number leaves the edit box open and stores nothing.
				if (!Validator.isValidContactNumber(etEditCLI.getText()
						.toString())) {
					// Notify the user
					MessagePopup.popupErrorMessage(getActivity(),
							"Please enter a valid UK phone number.");
				} else {
					// Open DB
					mDbHelper.open();

					// Save user details
					mDbHelper.userDataUpdate("userCLI", etEditCLI.getText()
							.toString());
					// Reloaded so that hideCLIEditBox, which reads userData, shows the number just
					// saved rather than the old one.
					userData = mDbHelper.userDataFetchAll();

					// Close DB
					mDbHelper.close();

					// Hide the edit box
					hideCLIEditBox();

					// Refresh balances
					updateBalances();
				}
			}
		});

		// Display the stored CLI
		tvUserCLI = (TextView) fragmentView.findViewById(R.id.tvUserCLI);
		// A missing "userCLI" key shows a placeholder instead of an empty field.
		tvUserCLI.setText(userData.containsKey("userCLI") ? userData
				.get("userCLI") : "No number provided.");
		tvUserCLI.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the edit box
				showCLIEditBox();
			}
		});

		// Here the stored strings are shown as they are behind a "£"; handleBalanceResponse passes
		// them through Validator.convertToPounds instead. With no stored key the result is
		// "£0.00".
		String strBalance = "£";
		tvAccruedTotal = (TextView) fragmentView
				.findViewById(R.id.tvUserAccrued);
		strBalance += userData.containsKey("balanceAccruedTotal") ? userData
				.get("balanceAccruedTotal") : "0.00";
		tvAccruedTotal.setText(strBalance);

		strBalance = "£";
		tvAccruedCurrent = (TextView) fragmentView
				.findViewById(R.id.tvUserAccruedCurrent);
		strBalance += userData.containsKey("balanceAccruedCurrent") ? userData
				.get("balanceAccruedCurrent") : "0.00";
		tvAccruedCurrent.setText(strBalance);

		strBalance = "£";
		tvBalance = (TextView) fragmentView.findViewById(R.id.tvUserBalance);
		strBalance += userData.containsKey("balanceTotal") ? userData
				.get("balanceTotal") : "0.00";
		tvBalance.setText(strBalance);

		// Logging out wipes the stored user data and asks the host to reload its tabs; the cast
		// requires the host activity to be a MainActivity.
		Button btnLogOut = (Button) fragmentView.findViewById(R.id.btnLogOut);
		btnLogOut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open DB
				mDbHelper.open();

				// Wipe storage
				mDbHelper.userDataRemove();

				// Close DB
				mDbHelper.close();

				// Reload the view
				((MainActivity) getActivity()).reloadTabContent();
			}
		});

		btnWithdraw = (Button) fragmentView.findViewById(R.id.btnWithdraw);
		btnWithdraw.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the popup prompting for email
				showEmailEntryPopup();
			}
		});
		// Hidden until a balance response stores userCanWithdraw as "1".
		btnWithdraw.setVisibility(Button.GONE);

		// tvRequired is shown or hidden by the same userCanWithdraw flag as the withdraw button.
		tvRequired = (TextView) fragmentView.findViewById(R.id.tvRequired);

		return fragmentView;
	}

	/**
	 * The pager can call this before onCreateView has run, while userData is still null; in that
	 * case the refresh is deferred to onResume through the flag.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(Constants.LOG_TAG,
				"UserBalanceFragment annouced visible hint as "
						+ (isVisibleToUser ? "true" : "false"));

		// The visible path refreshes or defers. The hidden path clears any pending deferral, so a
		// tab swiped past before resuming doesn't fetch.
		if (isVisibleToUser) {
			// Refresh the user account details
			if (userData==null) {
				// Request an update on the balance once the fragment resumes
				startUpdatingBalancesOnResume = true;
			} else {
				updateBalances();
			}
		} else {
			// Set auto-update balance to false
			startUpdatingBalancesOnResume = false;			

			// Discard the progress dialog
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// Stop the task
			if (jTask != null) {
				// Asks the latest task to cancel, allowing it to be interrupted.
				jTask.cancel(true);
			}
		}
	}

	/**
	 * Copies the displayed text, so with no stored number the placeholder "No number provided." is
	 * copied into the edit field too.
	 */
	protected void showCLIEditBox() {
		etEditCLI.setText(tvUserCLI.getText().toString());

		etEditCLI.requestFocus();
		// Show the keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(etEditCLI,
				InputMethodManager.SHOW_IMPLICIT);

		llEditCLI.setVisibility(View.VISIBLE);
		tvUserCLI.setVisibility(View.GONE);
	}

	/**
	 * Restores the stored value, so edits that were not saved are discarded.
	 */
	protected void hideCLIEditBox() {
		// Reset the text to the original stored value
		tvUserCLI.setText(userData.get("userCLI"));

		tvUserCLI.setVisibility(View.VISIBLE);
		tvUserCLI.requestFocus();
		// Hide the keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the edit field's window token because that field owned the keyboard shown in
		// showCLIEditBox.
		inputMethodManager.hideSoftInputFromWindow(etEditCLI.getWindowToken(),
		        0);

		llEditCLI.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is reset after use, so later resumes don't fetch again unless the tab is shown
		// anew.
		if (startUpdatingBalancesOnResume) {
			updateBalances();
			startUpdatingBalancesOnResume = false;
		}
	}

	/**
	 * Sends a request for balance history, totals and accrued amounts. It needs userData to be
	 * loaded, and its response is passed to handleBalanceResponse.
	 */
	private void updateBalances() {
		// Sort the parameters
		TreeMap<String, String> mParams = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		mParams.put("method", "prepayHistoryGet");
		mParams.put("identifier", Constants.getPhoneID(getActivity()));
		mParams.put("returnTotalsInPounds", "1");
		mParams.put("returnBalance", "1");
		mParams.put("returnAccrue", "1");
		// Comes from the stored snapshot; if the key is absent, the value put here is null.
		mParams.put("userID", userData.get("userId"));

		// Prepare the JSONTask
		this.jTask = new JSONTask(getActivity(), progressDialog, "", mParams,
				"Updating balance...");

		// Specify a task listener
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject data) {
				// Create a blank object if a null object was provided
				if (data == null) {
					// Turning null into an empty object lets the handler run normally. With no
					// "status", optString gives "ERROR", so the user sees the failure popup
					// instead of a crash.
					data = new JSONObject();
				}

				// Handle the responses
				try {
					// Inside the handler, a JSONException can only come from
					// getJSONObject("response"), when the status is OK but "response" is missing
					// or is not an object.
					handleBalanceResponse(data);
				} catch (JSONException e) {
					MessagePopup
							.popupErrorMessage(
									getActivity(),
									"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});

		// Execute the task
		this.jTask.execute();
	}

	/**
	 * The name/value pair carries the contact channel: "paypalEmailAddress" from the email dialog
	 * or "contactPhoneNumber" from the phone dialog.
	 */
	protected void startWithdrawAccrue(String name, String value) {
		// Sort the parameters
		TreeMap<String, String> mParams = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		mParams.put("method", "prepayUserWithdrawAccrued");
		mParams.put("identifier", Constants.getPhoneID(getActivity()));
		mParams.put("userID", userData.get("userId"));
		mParams.put(name, value);

		// Prepare the JSONTask
		this.jTask = new JSONTask(getActivity(), progressDialog, "", mParams,
				"Requesting balance withdrawal.");

		// Specify a task listener
		jTask.setTaskListener(new JSONTaskListener() {
			@Override
			public void onResponseReceived(JSONObject data) {
				// Create a blank object if a null object was provided
				if (data == null) {
					// As in updateBalances, an empty object makes a missing status read as
					// "ERROR".
					data = new JSONObject();
				}

				// Handle the responses
				try {
					handleWithdrawResponse(data);
				} catch (JSONException e) {
					MessagePopup
							.popupErrorMessage(
									getActivity(),
									"Unable to parse response.  Please check your data connection and try again in a few minutes.");
				}
			}
		});

		// Execute the task
		this.jTask.execute();
	}

	/**
	 * Only a status of exactly "OK" updates storage and views; anything else, including a missing
	 * status, shows an error popup and leaves the views unchanged.
	 */
	protected void handleBalanceResponse(JSONObject joResponse)
			throws JSONException {
		// Interpret response
		String status = joResponse.optString("status", "ERROR");
		if ("OK".equals(status)) {
			// Response extraction
			JSONObject joResults = joResponse.getJSONObject("response");

			String accrueTotal = joResults.optString("accrueTotal", "0.00");
			// Only a single leading minus is removed, so "-12.50" is stored as "12.50".
			if (accrueTotal.startsWith("-")) {
				accrueTotal = accrueTotal.substring(1);
			}
			String accrueCurrent = joResults.optString("accrueCurrent", "0.00");
			if (accrueCurrent.startsWith("-")) {
				accrueCurrent = accrueCurrent.substring(1);
			}

			// Open DB
			mDbHelper.open();

			// Update user balances
			mDbHelper.userDataUpdate("balanceAccruedTotal", accrueTotal);
			mDbHelper.userDataUpdate("balanceAccruedCurrent", accrueCurrent);
			// currentBalance is stored with its sign kept, unlike the two accrued values.
			mDbHelper.userDataUpdate("balanceTotal",
					joResults.optString("currentBalance", "0.00"));

			// Withdrawing balances
			mDbHelper.userDataUpdate("userCanWithdraw",
					joResults.optString("userCanWithdraw", "0"));
			// With no default given, optString returns "" when the key is missing. An empty string
			// is what the check below treats as no pending withdrawal.
			mDbHelper.userDataUpdate("pendingWithdrawal",
					joResults.optString("pendingWithdrawal"));

			// Update stored userdData values
			userData = mDbHelper.userDataFetchAll();

			// Close the DB
			mDbHelper.close();

			// Display the stored CLI
			tvUserCLI.setText(userData.containsKey("userCLI") ? userData
					.get("userCLI") : "No number provided.");

			// The accrued values shown here were read back from userData, not taken directly from
			// the response.
			tvAccruedTotal.setText("£"
					+ Validator.convertToPounds(userData
							.containsKey("balanceAccruedTotal") ? userData
							.get("balanceAccruedTotal") : "0.00"));

			tvAccruedCurrent.setText("£"
					+ Validator.convertToPounds(userData
							.containsKey("balanceAccruedCurrent") ? userData
							.get("balanceAccruedCurrent") : "0.00"));
			
			// Any non-empty value, such as the "1" written by handleWithdrawResponse, overrides
			// the current accrued amount set just above.
			if (!"".equals(userData.get("pendingWithdrawal"))) {
				tvAccruedCurrent.setText(A_WITHDRAWAL_IS_PENDING);
			}
			
			tvBalance.setText("£"
					+ Validator
							.convertToPounds(userData
									.containsKey("balanceTotal") ? userData
									.get("balanceTotal") : "0.00"));
			
			// Show or hide the withdraw button as required
			btnWithdraw.setVisibility("1".equals(userData.get("userCanWithdraw"))?Button.VISIBLE:Button.GONE);
			// Both the button and tvRequired appear only for exactly "1"; "0", "" or any other
			// value hides them.
			tvRequired.setVisibility("1".equals(userData.get("userCanWithdraw"))?TextView.VISIBLE:TextView.GONE);
		} else {
			// Unsuccessful process, displays errors
			MessagePopup.popupErrorMessage(getActivity(),
					"Unable to update balance.  Please try again.");
		}
	}

	/**
	 * The local flags and views are changed at once so the pending state shows straight away; the
	 * refresh that follows then overwrites both flags with the server's values.
	 */
	protected void handleWithdrawResponse(JSONObject joResponse)
			throws JSONException {
		// Interpret response
		String status = joResponse.optString("status", "ERROR");
		if ("OK".equals(status)) {
			// Open DB
			mDbHelper.open();

			// Update user balances
			mDbHelper.userDataUpdate("userCanWithdraw", "0");
			mDbHelper.userDataUpdate("pendingWithdrawal", "1");

			// Close the DB
			mDbHelper.close();

			// Refresh the page
			btnWithdraw.setVisibility(Button.GONE);
			tvRequired.setVisibility(TextView.GONE);
			tvAccruedCurrent.setText(A_WITHDRAWAL_IS_PENDING);
			
			MessagePopup.popupSuccessMessage(getActivity(), "Thanks, we'll be in touch shortly.");
			
			// Starts a new request, which replaces jTask, so the withdrawal task is no longer the
			// one cancelled on hide.
			updateBalances();
		} else {
			// Unsuccessful process, displays errors
			MessagePopup.popupErrorMessage(getActivity(),
					"Unable to withdraw balance at this time.");
		}
	}

	/**
	 * The builder registers null listeners, and real handlers are attached in onShow, because the
	 * dialog buttons exist only after show(). Attaching them this way lets a bad entry keep the
	 * dialog open. The field is prefilled with the last saved PayPal email.
	 */
	private void showEmailEntryPopup() {
		// Create a new text field
		final EditText edittext = new EditText(getActivity());

		// Init the storage
		mDbHelper.open();
		
		// Set the default contents
		edittext.setText(mDbHelper.applicationSettingOptFetch("userPayPalEmail", ""));

		// Close the storage
		mDbHelper.close();

		// Prepare the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setView(edittext).setTitle("Withdraw balance?")
		.setMessage("To withdraw your balance, please enter your PayPal account.")
		.setPositiveButton("Request", null).setNegativeButton("No PayPal?", null)
		.setNeutralButton("Cancel", null);

		// Make the dialog and override listeners
		final AlertDialog alert = builder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// The email is trimmed before checking. It is saved for next time only once valid,
				// and it is saved before the request starts.
				Button btnPos = alert.getButton(AlertDialog.BUTTON_POSITIVE); 
				btnPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Extract the email address
						String email = edittext.getText().toString().trim();

						// Validate the address
						if (!Validator.isValidEmail(email)) {
							// setError keeps the dialog open so the user can correct the address.
							edittext.setError("Enter a valid email address.");
						} else {
							// Open storage
							mDbHelper.open();

							// Set the email
							mDbHelper.applicationSettingSet("userPayPalEmail", email);

							// Close storage
							mDbHelper.close();
							
							// Hide the dialog
							alert.dismiss();
							
							// Initiate the withdrawal
							startWithdrawAccrue("paypalEmailAddress", email);
						}
					}
				});
				// The neutral button only closes the dialog.
				Button btnNeu = alert.getButton(AlertDialog.BUTTON_NEUTRAL); 
				btnNeu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
						}
				});
				// The negative "No PayPal?" button swaps to the phone dialog instead of ending the
				// flow.
				Button btnNeg = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
				btnNeg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hide the email dialog
						alert.dismiss();
						
						// Show the phone number dialog
						showPhoneEntryPopup();
						}
				});
			}
		});

		// Show the dialog
		alert.show();
	}

	/**
	 * The field is prefilled from the stored userCLI. Unlike the email, the phone number entered
	 * here is not written back to storage.
	 */
	private void showPhoneEntryPopup() {
		// Create a new text field
		final EditText edittext = new EditText(getActivity());

		// Init the storage
		mDbHelper.open();
		
		// Set the default contents
		edittext.setText(userData.get("userCLI"));

		// Close the storage
		mDbHelper.close();

		// Prepare the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setView(edittext).setTitle("Withdraw balance?")
		.setMessage("Provide a number we can contact you on to arrange payment.")
		.setPositiveButton("Request", null).setNegativeButton("Cancel?", null);

		// Make the dialog and override listeners
		final AlertDialog alert = builder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Button btnPos = alert.getButton(AlertDialog.BUTTON_POSITIVE); 
				btnPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Extract the phone number
						String phone = edittext.getText().toString().trim();

						// Validate the number
						if (!Validator.isValidMinimumLength(phone, Validator.PhoneLengthMinimum)) {
							// The checks run in this order: minimum length, then maximum length,
							// then format. Only the first failing check sets its message, and the
							// dialog stays open.
							edittext.setError("Number too short.");
						} else if (!Validator.isValidMaximumLength(phone, Validator.PhoneLengthMaximum)) {
							edittext.setError("Number too long.");
						} else if (!Validator.isValidPhone(phone)) {
							edittext.setError("Number not valid.");
						} else {
							// Hide the dialog
							alert.dismiss();
							
							// Initiate the withdrawal
							startWithdrawAccrue("contactPhoneNumber", phone);
						}
					}
				});
				// Cancelling just closes the dialog, and no request is sent.
				Button btnNeg = alert.getButton(AlertDialog.BUTTON_NEGATIVE); 
				btnNeg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hide the phone number dialog
						alert.dismiss();
						}
				});
			}
		});

		// Show the dialog
		alert.show();
	}
}
