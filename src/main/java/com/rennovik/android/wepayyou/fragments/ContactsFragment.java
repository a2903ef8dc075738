package com.rennovik.android.wepayyou.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.R;
import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.OnContactSelectedListener;

/**
 * A ListFragment for the contacts tab, listing contacts whose phone numbers match the selection below.
 * 
 */
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
	/*
	 * If a row in the list is clicked, its normalised phone number is sent to the hosting activity, using the interface method
	 * onContactSelected().
	 */
	
	/*
	 * A CursorAdapter containing contact details, plus various requisite constants and member variables required for the 
	 * LoaderManager and CursorAdapter.
	 */
	
	/**
	 * Define a ListView object
	 */
	ListView mContactsList;

	// Captured so we can decide how to handle selection clicks.
	OnContactSelectedListener mListener;

	// Define variables for the contacts Loader's contents URI and contacts ID.
	Uri mContactUri;
	/**
	 * Only declared here, never read or written in this class.
	 */
	long mContactId;
	String mContactKey;
    
	// The selection argument array for the contacts query.
	private String[]              mSelectionArgs = {};
	// The adapter binding the contacts cursor to the list rows.
	private SimpleCursorAdapter   mCursorAdapter;
	// Define the array of Strings you want to display.
	@SuppressLint("InlinedApi")
	private static final String[] FROM_COLUMNS = {
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CommonDataKinds.Phone.NORMALIZED_NUMBER : CommonDataKinds.Phone.NUMBER,
	};
	// Define a projection returning the ID, lookup key, display name and phone number for each row.
	@SuppressLint("InlinedApi")
	private static final String[] PROJECTION =  {
			Phone._ID, 
			Phone.LOOKUP_KEY,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CommonDataKinds.Phone.NORMALIZED_NUMBER : CommonDataKinds.Phone.NUMBER,
		}; 
	// Define the column that matches the phone number in the PROJECTION.
	private static final int INDEX_PHONE_NUMBER = 3;
	// Define a selection that restricts the rows to those that contain contacts with the phone number criteria.
	@SuppressLint("InlinedApi")
	private static final String SELECTION = 
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN 
		?
			CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE '+4480%' OR " + CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE '+4450%'"
		: 
			CommonDataKinds.Phone.NUMBER + " LIKE '4480%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '+4480%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '+44 80%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '050%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '4450%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '+4450%'" +
				" OR " + CommonDataKinds.Phone.NUMBER + " LIKE '+44 50%'";

	// An array defining the ListView View IDs such that each column in FROM_COLUMNS appears in the view with the matching ID.
	
	private static final int[] TO_IDS = {
		R.id.contactName,
		R.id.contactPhone,
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(Constants.LOG_TAG, "ContactsFragment onCreateView called");
		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}
	
    /*
     * Keeps a reference to the hosting activity as the contact selection listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        /* If the activity has implemented OnContactSelectedListener, sets a reference to the parent activity in mListener. Otherwise, a
         * ClassCastException is thrown. This is used to send an event to the parent activity when an item in the ListView is clicked.
         */
        try {
            mListener = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }
    
    /*
     * Starts the loader and sets up the list view and its adapter.
     */
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		// Initialize the loader for the list of contacts.
		getLoaderManager().initLoader(0, null, this);
	    // Gets a reference to the contacts listview in the layout.
	    mContactsList = getListView();
		
	    // Set up an adapter that binds to the contacts row layout. The data is null in the constructor. 
	    mCursorAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.contacts_row, null, FROM_COLUMNS, TO_IDS,0);

	    mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	    	    // Only the phone column is rewritten. Returning false lets the adapter bind other
	    	    // columns as plain text.
	    	    if (columnIndex == INDEX_PHONE_NUMBER) {
	    	        String number = cursor.getString(columnIndex);
	    	        number = number.replaceAll("[^0-9]", "");
	    	        // Non-digits are stripped first so the leading 44 can be replaced: "+44 800
	    	        // 123" becomes "44800123", then "0800123".
	    	        number = number.replaceAll("^44", "0");
	    	        
	    	        TextView tv = (TextView)view;
	    	        tv.setText(number);
	    	        
	    	        return true;
	    	    }
	    	    
	    	    return false;
	    	}
	    });
	    
	    // Sets the adapter for the ListView
	    mContactsList.setAdapter(mCursorAdapter);
	    
	    // Set the item click listener to be the current fragment.
	    mContactsList.setOnItemClickListener(this);
	 }

	// Pass the selected contact's number to the listener.
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	    Cursor cursor = ((SimpleCursorAdapter) l.getAdapter()).getCursor();
	    // This list has no header, so the adapter position is the cursor row.
	    cursor.moveToPosition(position);
	    String number = cursor.getString(INDEX_PHONE_NUMBER);
	    
        number = number.replaceAll("[^0-9]", "");
        // The same rewrite as the displayed row, so the listener receives the number the user saw.
        number = number.replaceAll("^44", "0");
        
	    mListener.onContactSelected(number.replaceAll("[^0-9]", ""));
	    Log.i("INTERCEPT", "onContactSelected: "+number);
	}
	
	// Initializes the CursorLoader.
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle arguments) {
	    // Returns a new CursorLoader for querying the contacts Data table, sorted by display name.
	    return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI,PROJECTION, SELECTION,mSelectionArgs,Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME );
	}

	// Once the cursor is loaded, display the contact data in the ListView.
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	    // swapCursor does not close the old cursor, since the loader owns it.
	    mCursorAdapter.swapCursor(cursor);
	}

	// Removes the cursor from the adapter when the loader is reset.
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mCursorAdapter.swapCursor(null);
	}
    
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(Constants.LOG_TAG, "ContactsFragment annouced visible hint as " + (isVisibleToUser ? "true" : "false"));
    }
	
	
}
