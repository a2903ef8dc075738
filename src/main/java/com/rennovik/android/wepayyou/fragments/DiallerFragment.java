/*
 * A phone keypad fragment builds a number in a text view and copies each change into a Bundle
 * shared through the host activity. Dialling validates the number and checks the login state in a
 * local database, then either warns the user or asks an APIRequestHandler to dial. Replies come
 * back on a Handler: an ad reply opens AdActivity and an overlay reply places the call directly.
 * The host must implement DataSharingInterface, and onAttach must run before onCreateView because
 * mContext is handed to the request handler there. On resume, or on becoming visible, the number
 * is reloaded from the Bundle, and a fromContacts flag dials it once.
 */
package com.rennovik.android.wepayyou.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennovik.android.wepayyou.AdActivity;
import com.rennovik.android.wepayyou.MainActivity;
import com.rennovik.android.wepayyou.R;
import com.rennovik.android.wepayyou.utilities.APIRequestHandler;
import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.CopyPasteListener;
import com.rennovik.android.wepayyou.utilities.DataSharingInterface;
import com.rennovik.android.wepayyou.utilities.MessagePopup;
import com.rennovik.android.wepayyou.utilities.OldStyleCopyPasteListener;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.HashMap;

public class DiallerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	private Context mContext;
	private ImageButton mDialButton;
	private TextView mDigits;
	private View mDelete;
	/**
	 * MIN_NUMBER_LENGTH is checked only when dialling, while MAX_NUMBER_LENGTH is enforced as
	 * digits are typed, so an over-long number never reaches validation.
	 */
	public static final int MIN_NUMBER_LENGTH = 8;
	public static final int MAX_NUMBER_LENGTH = 11;	
	/**
	 * Holds the number from the last dial press and is reused later by the logged-out callback and
	 * by the ad reply as "originalNumber".
	 */
	private String strNumber;
	private String callNumber;
	APIRequestHandler m_arh;
	private WizardDbAdapter mDbHelper;	
	/**
	 * The handler is created when the fragment is constructed and dispatches API replies by the
	 * message's what field. Other values are ignored.
	 */
	@SuppressLint("HandlerLeak")	
	private final Handler mAPIReponseHandler = new Handler() {
        public void handleMessage(Message inputMessage) {	        	
			// The object is cast to String before the switch, so every message sent here must
			// carry a String or null.
			String strResponse = (String)inputMessage.obj;			    
			switch(inputMessage.what) {
			    case APIRequestHandler.RESPONSE_AD:	
					handleAPIAdResponse(strResponse);
					break;
			    case APIRequestHandler.RESPONSE_OVERLAY:	
				    handleAPIResponse(strResponse);
				    break;	
			}										     
		}
	};	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	Log.d(Constants.LOG_TAG, "DiallerFragment onCreate called");
        View fragmentView = inflater.inflate(R.layout.fragment_dialler, container, false);
    	mDigits = (TextView) fragmentView.findViewById(R.id.digits);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		mDigits.setOnLongClickListener(new OldStyleCopyPasteListener());    	
    	} else {
    		mDigits.setOnLongClickListener(new CopyPasteListener());    		
    	}
    	mDelete = fragmentView.findViewById(R.id.deleteButton);
		if (mDelete != null) {
			mDelete.setOnClickListener(this);
			mDelete.setOnLongClickListener(this);
		}
		mDialButton = (ImageButton) fragmentView.findViewById(R.id.dialButton);
		mDialButton.setOnClickListener(this);		
        setupKeypad(fragmentView);
        // mContext was set in onAttach, which the fragment lifecycle runs before onCreateView.
        m_arh = new APIRequestHandler(mContext, mAPIReponseHandler);
        return fragmentView;
    }
	    
    @Override
    public boolean onLongClick(View view) { 	
    	boolean result = false;
      	switch (view.getId()) {
      	    case R.id.deleteButton: {
    		    mDigits.setText("");
    	        mDelete.setPressed(false);		
    	        updateSavedCallNumber();	
    	        // Returning true consumes the long press, so onClick does not also delete one more
    	        // digit.
    	        result = true;
    	        break;
      	    }
      	}
      	return result;
    }   
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }    
        
    @Override
    public void onResume(){
    	Log.d(Constants.LOG_TAG, "DiallerFragment onResume called");
    	super.onResume();
    	handleBeingPassedANumber();
    }      
    
    private void handleBeingPassedANumber() {
    	// The cast requires the host activity to implement DataSharingInterface; otherwise this
    	// throws.
    	Bundle appBundle = ((DataSharingInterface) mContext).getData();
    	callNumber = appBundle.getString("callNumber");
    	boolean fromContacts = appBundle.getBoolean("fromContacts", false);    	
        if (callNumber != null) {
            mDigits.setText(callNumber);
            if (fromContacts) {
            	// The flag is cleared and written back before the click so that a later resume or
            	// visibility change does not dial again.
            	fromContacts = false;
            	appBundle.putBoolean("fromContacts", fromContacts);
            	((DataSharingInterface) mContext).setData(appBundle); 
            	Log.i("INTERCEPT", "fromContacts - performClick");
            	// performClick goes through onClick to dialButtonPressed, so an auto-dial gets the
            	// same validation and login check as a tap.
            	mDialButton.performClick();
        	}
        } else { 
    		mDigits.setText("");    		
    	}       
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);    
        Log.d(Constants.LOG_TAG, "DiallerFragment annouced visible hint as " + (isVisibleToUser ? "true" : "false"));    
        if (isVisibleToUser) {
        	// The visibility hint can arrive before onCreateView, when mDigits is still null, so
        	// the reload is skipped until the view exists.
        	if (mDigits != null) {
        		handleBeingPassedANumber();
        	}
        }
    }
    
    /**
     * Appends with the same length limit as addDigit, and it is public so callers outside the
     * keypad can add characters.
     */
    public void addDigitToDisplay(String digit) {
	    //	Add a character to the display only if within size limit
	    if (mDigits.getText().toString().length() < MAX_NUMBER_LENGTH) {
	    	mDigits.append(digit);
	        updateSavedCallNumber();	
	    }		
    }
    
    private void updateSavedCallNumber() {
    	Bundle appBundle = ((DataSharingInterface) mContext).getData();	
        // The whole current display replaces "callNumber", so the Bundle always mirrors what is
        // shown.
        appBundle.putString("callNumber", mDigits.getText().toString());
    	((DataSharingInterface) mContext).setData(appBundle);	
    }

	public void onClick(View view) {
		switch (view.getId()) {			
			case R.id.deleteButton: {			    
				String digits = mDigits.getText().toString();
	        	if (digits.length() > 0) {
	        		// Drops the last character, for example "0800" becomes "080"; an empty display
	        		// is left unchanged.
	        		mDigits.setText(digits.substring(0, digits.length() - 1));
	        		updateSavedCallNumber();
                }
	        	break;
			}
            // The star and pound buttons are registered in setupKeypad but match no case here, so
            // clicking them adds nothing.
            case R.id.one:
                addDigit("1");
                break;
            case R.id.two:
                addDigit("2");
                break;
            case R.id.three:
                addDigit("3");
                break;
            case R.id.four:
            	addDigit("4");
                break;
            case R.id.five:
            	addDigit("5");
                break;
            case R.id.six:
            	addDigit("6");
                break;
            case R.id.seven:
            	addDigit("7");
                break;
            case R.id.eight:
            	addDigit("8");
                break;
            case R.id.nine:
            	addDigit("9");
                break;
            case R.id.zero:
            	addDigit("0");
                break;
            case R.id.dialButton:
                dialButtonPressed();			
                break;				
		}
	}
	
	private void addDigit(String digit) {		 
    	String curNum = mDigits.getText().toString();
    	// At 11 characters the digit is ignored, so "08001234567" stays as it is.
    	if (curNum.length() < MAX_NUMBER_LENGTH) {
    		mDigits.setText(mDigits.getText().toString() + digit);
    		updateSavedCallNumber();
    	}		
	}	
	
	private void dialButtonPressed() {
        strNumber = mDigits.getText().toString();
        String errorMessage = validateNumber(strNumber);
        if (errorMessage.length() > 0) {
        	MessagePopup.popupErrorMessage(getActivity(), errorMessage);	            	
        } else { 
        	// A new adapter is opened on each press and closed on both branches before dialling or
        	// showing the warning.
        	mDbHelper = new WizardDbAdapter(getActivity());
        	mDbHelper.open();
    	    boolean isLoggedIn = mDbHelper.isUserLoggedIn();
    	    if(!isLoggedIn) {    	    	
        	    mDbHelper.close();
        	    showLoggedOutWarning();        	    
        	} else {
        		HashMap<String, String> userData = mDbHelper.userDataFetchAll();
            	mDbHelper.close();  
            	// The third argument is true on both this path and the logged-out path.
            	m_arh.dialNumber(strNumber, userData, true);
    		}
    	}
	}	
	
	private void showLoggedOutWarning() {
	    // The logged-out path dials with null user data, which the later ad and overlay replies
	    // handle the same way as a logged-in call.
	    final MessagePopup.DialogActivatedListener callbackActivated = new MessagePopup.DialogActivatedListener() {
	        @Override
	        public void dialogActivated() {              	
	        	// Called only if user clicks CALL ANYWAY
	        	m_arh.dialNumber(strNumber, null, true);
	        }
	    };
	    final MessagePopup.DialogCancelledListener callbackCancelled = new MessagePopup.DialogCancelledListener() {
	        @Override
	        public void dialogCancelled() {              	
	        	// Any exception from the MainActivity cast or the call is swallowed, so a cancel
	        	// on another host simply does nothing.
	        	try { 
	        		// Show the log in / register / options page for the Main Activity i.e. my Account Screen
                    ((MainActivity)getActivity()).showAccountScreen();
				} catch (Exception e) {
				}	        	
	        }
	    }; 	    
	    MessagePopup.popupOkCancelMessage("Warning!", "CALL ANYWAY", "LOG IN/REGISTER", getActivity(), 
						  "Calling this number without being logged in will not earn anything for your Wizard Account.", 
						  callbackActivated, callbackCancelled);
	}	
	

	private String validateNumber(String number) {
		String validationFailure = ""; 
		// Any number shorter than 8 characters fails here, which includes the empty display.
		if (number.length() < MIN_NUMBER_LENGTH) {
			validationFailure = "The phone number should be between 8 and 11 digits.";
		} else {
			// The substring is safe because this branch is reached only with at least 8
			// characters; "08001234567" gives "0800" and passes, while "01234567" gives "0123" and
			// fails.
			String strDialCode = number.substring(0, 4);   
			if (!strDialCode.equals("0800") && !strDialCode.equals("0808") && !strDialCode.equals("0500") ) {
				validationFailure = getActivity().getResources().getString(R.string.msg_not0800); 
			}				
		}
		// An empty string means the number is valid, which is why dialButtonPressed checks its
		// length.
		return validationFailure;
	}

    private void setupKeypad(View fragmentView) {
    	// Add all the listeners to keypad numbers
    	int[] buttonIds = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, 
    			R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound};
    	for (int buttonId : buttonIds) {
    	    // Each id must exist in the inflated layout as an ImageButton, or this cast or the
    	    // next line fails.
    	    ImageButton thisButton = (ImageButton) fragmentView.findViewById(buttonId);
    	    thisButton.setOnClickListener(this);
    	}    	
    }	
    
    private void handleAPIResponse(String strOverlaidNumber) {
    	// ACTION_CALL places the call straight away rather than opening the dialler, so the app
    	// needs the CALL_PHONE permission.
    	Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strOverlaidNumber));
    	mContext.startActivity(dialIntent);			
    }     
    
    private void handleAPIAdResponse(String strResponse) {
	    // The reply must contain a comma: the text before the first comma is the ad URL, and the
	    // text after it, up to any next comma, is the overlaid number.
	    String [] arrStrResponse = strResponse.split(","); 
	    String strAdURL 		 = arrStrResponse[0]; 
	    String strOverlaidNumber = arrStrResponse[1];
        Intent intent = new Intent(mContext, AdActivity.class);                
        intent.putExtra("adURL", strAdURL);
        // strNumber is the number from the last dial press, so AdActivity receives both the typed
        // number and its replacement.
        intent.putExtra("originalNumber", strNumber);
        intent.putExtra("overlaidNumber", strOverlaidNumber);
        mContext.startActivity(intent);				
    }       

}
