package com.rennovik.android.wepayyou.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.CallSummary;
import com.rennovik.android.wepayyou.R;
import com.rennovik.android.wepayyou.utilities.CallHistoryAdapter;
import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.JSONTask;
import com.rennovik.android.wepayyou.utilities.JSONTaskListener;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CallHistoryFragment is responsible for showing the list of recent calls.
 * 
 */
public class CallHistoryFragment extends ListFragment
{
	/*
	 * Some class members relating to the progress dialog if the user updates the stats, and the JSONTask object in which the asynchronous update is done.
	 */
	
	private ProgressDialog progressDialog;
	/**
	 * Kept so the task can be cancelled in setUserVisibleHint when the fragment leaves view.
	 */
	private JSONTask jsonTask;
	
	/**
	 * Set when a stats update is requested before the views have been set up.  It is checked in onResume, which calls startUpdatingStats
	 * and then resets the flag to false.
	 */
	private boolean startUpdatingStatsOnResume;
	
	private LinearLayout llStatsBlock;
	private TextView tvTotalAccrued, tvTotalCalls, tvTotalMinutes;
	private TextView tvRateText;
	private EditText etUserCLI;
	private Button btnUpdate;
	
	/*
	 * Some class members relating to the recents list.
	 */
	
	private static final int DELETE_ID = Menu.FIRST + 2;
	
	/**
	 * Stays null until onCreateView runs. setUserVisibleHint uses that null to tell whether the
	 * views exist yet.
	 */
	private WizardDbAdapter mDbHelper;
    private ArrayList<HashMap<String, String>> calls;
	
	/*
	 * Various member variables required.
	 */
	
    private HashMap<String, String> userData;
	/**
	 * Set by fillStatsPanelData. startUpdatingStats reads its own local value instead.
	 */
	private boolean isLoggedIn;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(Constants.LOG_TAG, "CallHistoryFragment onCreateView called");
		/*
		 * Inflate the layout for this fragment and get references to objects that might be updated later on.
		 */
		
        View historyView = inflater.inflate(R.layout.fragment_history, container, false);
        this.llStatsBlock = (LinearLayout) historyView.findViewById(R.id.llStatsSummaryBlock);        
        this.etUserCLI = (EditText) historyView.findViewById(R.id.etUserCLI);
        this.tvTotalAccrued = (TextView) historyView.findViewById(R.id.tvTotalAccrued);
        this.tvTotalCalls = (TextView) historyView.findViewById(R.id.tvTotalCalls);
        this.tvTotalMinutes = (TextView) historyView.findViewById(R.id.tvTotalMinutes);
        this.tvRateText = (TextView) historyView.findViewById(R.id.tvAccrueLabel);

        /*
         * If there is a rate text (the best accruing rate) stored in the database, use it.
         */
        
		mDbHelper = new WizardDbAdapter(this.getActivity());
		// The helper is opened and closed around every group of reads or writes in this class,
		// never left open between calls.
		mDbHelper.open();
        String rateText = mDbHelper.applicationSettingFetch("rateText");
		mDbHelper.close();
		
		if (rateText != null)
		{
			this.tvRateText.setText(rateText);
		}
        
        /*
		 * Set an click handler for the Update button.
		 */
		
		this.btnUpdate = (Button) historyView.findViewById(R.id.btnUpdate);
		this.btnUpdate.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{					
					// The keyboard is hidden before validation so any error popup appears over the
					// full screen.
					InputMethodManager imm = (InputMethodManager)CallHistoryFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					CallHistoryFragment.this.validateAndUpdate();
				}
			}
		);
        
		return historyView;
	}
    
	@Override
	public void onResume()
	{
		Log.d(Constants.LOG_TAG, "CallHistoryFragment onResume called");
		super.onResume();
		
		// Both fill methods use views and mDbHelper set in onCreateView. The stats panel is filled
		// before any update starts, so an update's response writes over fresh values.
		this.fillStatsPanelData();
		this.fillData();
		
		//If a stats update needs starting, start it now.
		if (this.startUpdatingStatsOnResume)
		{
			this.startUpdatingStats();
			// Cleared after starting, so a deferred update runs once and not on every later
			// resume.
			this.startUpdatingStatsOnResume = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getListView only works once the view exists, which is why this is not done in onCreate.
		this.registerForContextMenu(getListView());
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the clear action never appears.
        setHasOptionsMenu(true);
    }
    
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser)
	{
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(Constants.LOG_TAG, "CallHistoryFragment annouced visible hint as " + (isVisibleToUser ? "true" : "false"));
        
        if (isVisibleToUser)
        {
        	/*
        	 * The fragment is brought into view.  If the database helper object is null, we're not ready to perform the update yet, so we need to
        	 * set the flag startUpdatingStatsOnResume which will be checked during our onResume call.
        	 * 
        	 * This check of null catches the scenario where we haven't yet visited this screen in the current session, which is problematic as we might 
        	 * therefore be in other states such as having the progress dialog showing.
        	 */
        	if (this.mDbHelper == null)
        	{
        		// The update would use mDbHelper and the views before they exist, so it is
        		// deferred to onResume.
        		this.startUpdatingStatsOnResume = true;
        	}
        	else
        	{
        		this.startUpdatingStats();
        	}
        }
        else
        {
            // Drops any pending deferred update, so leaving the tab before it resumes starts
            // nothing.
            this.startUpdatingStatsOnResume = false;
        	
        	/*
        	 * The fragment is no longer in view, if there is a progress dialog showing, dismiss it.
        	 * 
        	 * Perhaps the JSONTask object should be queried instead to see if it is running or not?
        	 */
        	
    		if (this.progressDialog != null && this.progressDialog.isShowing())
    		{
    			this.progressDialog.dismiss();
    		}
    		
    		if (this.jsonTask != null)
    		{
    			// Passing true allows the running task to be interrupted, not just skipped if it
    			// has not started.
    			this.jsonTask.cancel(true);
    		}
        }   
    }
	
	/**
	 * Validate the user's phone number and call startUpdatingStats if successful.
	 */
	
	private void validateAndUpdate()
	{
		// Checks run in order and only the first failure is shown. The number is stored only if
		// every check passes.
		String cli = this.etUserCLI.getText().toString().trim();
		
		if (!Validator.isValidMinimumLength(cli, Validator.PhoneLengthMinimum))
		{
			MessagePopup.popupErrorMessage(getActivity(), "Phone number is too short");
		}
		else
		if (!Validator.isValidMaximumLength(cli, Validator.PhoneLengthMaximum))
		{
			MessagePopup.popupErrorMessage(getActivity(), "Phone number is too long");
		}
		else
		if (Validator.isValidPhone(cli) && Validator.isValidUKMobile(cli))
		{
	        this.mDbHelper.open();
	        // Saved before the update because startUpdatingStats rereads user data from the
	        // database and posts this CLI.
	        this.mDbHelper.userDataUpdate("userCLI", cli);
	        this.mDbHelper.close();
	        
	        this.startUpdatingStats();
		}
		else
		{
			MessagePopup.popupErrorMessage(getActivity(), "Please enter a valid phone number beginning 07.");
		}
	}
	
	/**
	 * Fill the panel with balance and stats information.
	 */
	
	private void fillStatsPanelData()
	{        
        this.mDbHelper.open();
        this.userData = this.mDbHelper.userDataFetchAll();
        this.isLoggedIn = this.mDbHelper.isUserLoggedIn();
        this.mDbHelper.close();

        if (this.isLoggedIn)
        {
        	this.llStatsBlock.setVisibility(View.VISIBLE);
            // The tag holds the last accepted CLI, which the validation popup's Cancel restores.
            // It is only set when empty, so later refreshes keep the accepted number.
            this.etUserCLI.setText(this.userData.get("userCLI"));
            
            if (this.etUserCLI.getTag() == null)
            {
            	this.etUserCLI.setTag(this.userData.get("userCLI"));
            }
            
            // Moves focus off the phone field after it is refilled.
            this.btnUpdate.requestFocus();
            this.tvTotalAccrued.setText("£" + Validator.convertToPounds(this.userData.get("balanceAccruedTotal")));
            this.tvTotalCalls.setText(this.userData.get("callsTotal") + " calls");
            this.tvTotalMinutes.setText(Validator.convertSecondsToMinutesSeconds(this.userData.get("durationTotal")));
        }
        else
        {
        	this.llStatsBlock.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Perform a request to update all prefix rates, and get up-to-date balance and statistics information for the user.  A progress dialog
	 * is shown during the update.
	 */
	
	private void startUpdatingStats()
	{
		/*
		 * The phone ID is always sent with the update request.  If the user is logged in, their CLI and user ID are posted too, and totals
		 * are requested in pounds.
		 */
		
		this.mDbHelper.open();
        this.userData = this.mDbHelper.userDataFetchAll();
        boolean isLoggedIn = this.mDbHelper.isUserLoggedIn();
        this.mDbHelper.close();
		
	    // The keys are case-insensitive, so two parameter names differing only in case collapse
	    // into one entry.
	    TreeMap<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	    mParams.put("method", "prefixAndCallStatsGet");
	    // Always sent. The CLI, user ID and pounds flag are added only when logged in.
	    mParams.put("identifier", Constants.getPhoneID(getActivity()));
	    
	    if (isLoggedIn)
	    {
	    	mParams.put("cli", this.userData.get("userCLI"));
	    	mParams.put("userID", this.userData.get("userId"));
	    	mParams.put("returnTotalsInPounds", "1");
	    }

	    this.jsonTask = new JSONTask(getActivity(), this.progressDialog, "", mParams, "Updating call stats");
        this.jsonTask.setTaskListener
        (
            new JSONTaskListener()
	        {	        	
				@Override
				public void onResponseReceived(JSONObject data)
				{
					/*
					 * Check for a valid response from the server and handle the response into the database etc.
					 */
					
	            	if (data == null)
	            	{
	            		// A null response becomes an empty object. Its missing status then reads
	            		// as "ERROR", giving the "Unable to update balance" popup instead of a
	            		// crash.
	            		data = new JSONObject();
	            	}
	            	
	    			try
	            	{
			        	handleStatsResponse(data);	
	            	}
	            	catch (JSONException e)
	            	{
		            	MessagePopup.popupErrorMessage(getActivity(), "Unable to parse response.  Please check your data connection and try again in a few minutes.");
	            	}
				}
        	}
        );
        
        this.jsonTask.execute();
	}
	
	/**
	 * Handle the update response from the server by saving the prefix rates into the database and updating the user's balance or presenting them with
	 * a popup to enable validation of their phone number.
	 * 
	 * @param joResponse The JSONObject sent back from the server.
	 * @throws JSONException Might happen while reading the data.
	 */
	
	protected void handleStatsResponse(JSONObject joResponse) throws JSONException
	{
   	 	// A missing status counts as an error.
   	 	String status = joResponse.optString("status", "ERROR");
   	 	
   	 	if ("OK".equals(status))
   	 	{
       	 	JSONObject joResults = joResponse.getJSONObject("response");
       	 	JSONObject prefixes = joResults.getJSONObject("prefixes");
       	 	
       	 	this.mDbHelper.open();
       	 	        	
       	 	//Remove all prefix rates.
       	 	this.mDbHelper.ratesRemoveAll();
       	 	
       	 	//Add the new rates to the database.
       	 	for (Iterator<String> iterator = prefixes.keys(); iterator.hasNext();)
       	 	{
       	 		String key = iterator.next();
       	 		String rate = prefixes.optString(key, "0.00");
       	 		this.mDbHelper.rateAdd(key, rate);
       	 	}
       	 	
       	 	//Store the last updated time.
	   	 	String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
	   	 	this.mDbHelper.applicationSettingSet("lastUpdatedStats", currentDateTime);
	   	 	
	   	 	//Update and rate text.
	   	 	String bestRate = this.mDbHelper.ratesBestFetch();
	   	 	final String rateText = "Signed in users will earn up to " + bestRate + " when calling freephone numbers.  This will be added to your Wizard Account.";
	   	 	// Saved so onCreateView can show the text before the next update arrives.
	   	 	this.mDbHelper.applicationSettingSet("rateText", rateText);
	   	 	
       	 	this.mDbHelper.close();
       	 	
       	 	// The rate text is updated even when validation below stops the method early.
       	 	this.tvRateText.setText(rateText);
       	 	
       	 	//If the user is not validated, tell them so and offer to do the validation call.  If not, check for and save any stats and balance.
       	 	JSONObject joValidation = joResults.optJSONObject("userValidation");
       	 	// An unvalidated user returns before the stats block, so balance and totals are not
       	 	// saved for them.
       	 	if (null != joValidation)
            {
       	 		// A missing "validated" field counts as not validated. Only the exact string "1"
       	 		// passes.
       	 		String validated = joValidation.optString("validated", "0");
       	 		
       	 		if (!"1".equals(validated))
       	 		{
       	 			final String callToValidate = joValidation.optString("callToValidate");
       	 			// optString gives "" when the field is absent. No call number means the error
       	 			// popup is shown instead.
       	 			if (!"".equals(callToValidate))
       	 			{
       	 				MessagePopup.popupOkCancelMessage
       	 				(
           	 				"Please validate your mobile number", 
	        	 				"OK", 
	        	 				"Cancel",
	        	 				getActivity(),
	        	 				"A brief phone call is required to verify your mobile number.  The call costs nothing, lasts around 5 seconds and requires no interaction from you.", 
	           	 				
	           	 				new MessagePopup.DialogActivatedListener()
	           	 				{            	 							           	 							            	 							                    	 	
	           	 					public void dialogActivated()
	           	 					{
	           	 						/*
	           	 						 * If the user agrees to the validation call, the current number is kept in the tag, then the phone app is started
	           	 						 * to place the validation call.
	           	 						 */
	           	 						
	           	 						etUserCLI.setTag(etUserCLI.getText().toString());
	           	 						
		                            	// ACTION_CALL dials straight away, without the dialer
		                            	// confirmation, and needs the CALL_PHONE permission.
		                            	Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callToValidate));
		                            	startActivity(i);
	           	 					}            	 					
	           	 				},
	           	 				
	           	 				new MessagePopup.DialogCancelledListener()
	           	 				{            	 							           	 							            	 							                    	 	
	           	 					public void dialogCancelled()
	           	 					{
	           	 						/*
	           	 						 * If the user has decided not to have the validation call, then we revert to the previous valid CLI stored in the tag.
	           	 						 */
       	 								
	           	 						Object originalCLI = etUserCLI.getTag();
	           	 						// With no tag set there is nothing to revert to, so the
	           	 						// field is left as typed.
	           	 						if (originalCLI != null)
	           	 						{
	           	 							etUserCLI.setText((String)originalCLI);
	           	 						}
	           	 					}            	 					
	           	 				}
	           	 			);
       	 				
       	 				/*
       	 				 * Success, we have offered validation so we are finished.
       	 				 */
       	 				
       	 				return;
       	 			}
       	 				
       	 			MessagePopup.popupErrorMessage(getActivity(), "We were unable to validate your number at this time.");
       	 			return;
       	 		}
            }

       	 	JSONObject joStats = joResults.optJSONObject("userStats");
       	 	
       	 	if (null != joStats)
            {
            	/*
            	 * If the user has some stats information, we can transform these into useful numbers before storing them in the database.
            	 */
            	
        	 	String accrueTotal = joStats.optString("accrueTotal", "0.00");
        	 	// Only one leading minus is removed: "-12.50" is stored as "12.50".
        	 	if (accrueTotal.startsWith("-"))
        	 	{
        	 		accrueTotal = accrueTotal.substring(1);
        	 	}
        	 	
        	 	this.mDbHelper.open();
        	 	
        	 	this.mDbHelper.userDataUpdate("balanceAccruedTotal", accrueTotal);
        	 	this.mDbHelper.userDataUpdate("balanceTotal", joStats.optString("currentBalance", "0.00"));
        	 	this.mDbHelper.userDataUpdate("callsTotal", joStats.optString("calls", "0"));
        	 	this.mDbHelper.userDataUpdate("durationTotal", joStats.optString("duration", "0"));
        	 	
        	 	this.mDbHelper.close();
	            
	            // Redraws the panel from the database so it shows the values just written.
	            this.fillStatsPanelData();
            }
   	 	}
   	 	else
   	 	{
        	 MessagePopup.popupErrorMessage(getActivity(), "Unable to update balance.  Please try again.");
   	 	}
	}
	
	@SuppressLint("InflateParams")
	private void fillData()
	{
		this.mDbHelper.open();
        this.calls = this.mDbHelper.fetchAllRecentCalls();
        this.mDbHelper.close();
        
        //Add a header to the list view.
        try
        {
	        // fillData runs on every resume and after each delete. The count check keeps the
	        // header from being added twice.
	        if (this.getListView().getHeaderViewsCount() == 0)
	        {
	        	View v = getActivity().getLayoutInflater().inflate(R.layout.recents_header, null);
	        	// A null data object and false make the header unselectable, so it is not counted
	        	// as a call.
	        	getListView().addHeaderView(v, null, false);
	        }
        }
        catch (IllegalStateException ise)
        {
        	//The list view is not available yet; carry on without the header.
        }
	    
        //Set the list adapter.
        final CallHistoryAdapter callsAdapter = new CallHistoryAdapter(getActivity(), R.layout.recents_row, this.calls);
	    // A new adapter is built each time from the freshly fetched list.
	    this.setListAdapter(callsAdapter);
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.recent, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result;

    	switch (item.getItemId())
        {
	        case R.id.action_clear:
	        {
	          this.promptClear();
	          result = true;
	          break;
	        }
	        
	        default:
	        {
	        	result = super.onOptionsItemSelected(item);
	        	break;
	        }
	    }
    	
    	return result;
    }
    
    /**
     * Prompt whether to clear the entire recents list.
     */
	
	public void promptClear()
	{
		AlertDialog.Builder alertClearAll = new AlertDialog.Builder(getActivity());

		alertClearAll.setTitle("Permanently clear the recent calls list?");		
		alertClearAll.setNegativeButton("Cancel", null);
			
		alertClearAll.setPositiveButton
		(
			"OK", 
			
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mDbHelper.open();
			        mDbHelper.deleteAllRecentCalls();
			        mDbHelper.close();
			        fillData();
				}
			}
		);
	
		alertClearAll.show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
        // DELETE_ID is Menu.FIRST + 2, which is 3. onContextItemSelected matches on it.
        menu.add(0, DELETE_ID, 0, R.string.menu_rcdelete);
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	boolean result;
    	
        switch (item.getItemId())
        {
	        case DELETE_ID:
	        {
        		try
                {
                	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            	
                	// info.id is used as an index into calls, so this relies on the adapter's row
                	// id equalling the list index. Any failure, including a bad "_id", returns
                	// false.
                	long id = Long.valueOf(calls.get((int)info.id).get("_id"));
    	            this.mDbHelper.open();
    	            this.mDbHelper.deleteRecentCall(id);
    	            this.mDbHelper.close();

                    this.fillData();
                    
                    result = true;                	
                }
                catch (Exception e)
                {
                	result = false;                	
                }
                
                break;
	        }
	        
	        default:
            {
                result = super.onContextItemSelected(item);
                break;
            }
	    }
        
        return result;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
        	// Positions count header rows. With one header, a click at position 1 maps to calls
        	// index 0.
        	long rowId = Long.valueOf(calls.get(position - this.getListView().getHeaderViewsCount()).get("_id"));
            Intent i = new Intent(getActivity(), CallSummary.class);
            i.putExtra("_id", rowId);
            this.startActivity(i);
        }
        catch (Exception e)
        {
      	    // A failed lookup or launch is only logged, and the click does nothing.
      	    Log.d(Constants.LOG_TAG, "Call history list click failed with message " + e.getMessage());
        }
    }
}
