/*
 * Hosts a four-page swipe pager kept in step with four action bar tabs: History, Dialler, Contacts
 * and Settings. Tapping a tab moves the pager, and swiping the pager selects the tab. The selected
 * index is saved to shared preferences on pause and restored on resume. The activity also holds a
 * small bundle of call state (a number, and whether it came from the phone dialler or contacts)
 * that other code reads and writes through getData and setData. The Settings page shows a login or
 * a balance fragment depending on stored login state, and reloadTabContent restarts the activity
 * so that this choice is made again.
 */
package com.rennovik.android.wepayyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rennovik.android.wepayyou.fragments.CallHistoryFragment;
import com.rennovik.android.wepayyou.fragments.ContactsFragment;
import com.rennovik.android.wepayyou.fragments.DiallerFragment;
import com.rennovik.android.wepayyou.fragments.UserBalanceFragment;
import com.rennovik.android.wepayyou.fragments.UserLoginFragment;
import com.rennovik.android.wepayyou.utilities.DataSharingInterface;
import com.rennovik.android.wepayyou.utilities.OnContactSelectedListener;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;
import com.rennovik.android.wepayyou.utilities.WizardJSONAPI;

public class MainActivity extends ActionBarActivity implements DataSharingInterface, OnContactSelectedListener {
	
	/**
	 * Set by onContactSelected or setData and handed out by getData.
	 */
	private String callNumber = null;
	private boolean fromPhoneDialer = false;
	private boolean fromContacts = false;
	
    // Declare Variables
    ViewPager mViewPager;
    PageAdapter mPageAdapter;
    /**
     * Static so that the static PageAdapter can reach it when building the Settings page.
     */
    private static WizardDbAdapter mDbHelper;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get the view from activity_main.xml
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When isStag returns true the title is replaced, so this build is visible on screen.
        if(WizardJSONAPI.isStag()) {
        	setTitle("STAG! STAG! STAG!");
        }
        final ActionBar actionBar = getSupportActionBar();
        // Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final View view = findViewById(android.R.id.content);
        
        // Locate the ViewPager, set up the page change listener for it 
        // and set up the page adapter
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
			public void onPageSelected(int position) {
        		try{
	        		// Hides the keyboard on every page change. Any failure is ignored so that the
	        		// tab sync below still runs.
	        		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        		}catch(Exception e){
        			//Do nothing
        		}
        		// When swiping between different app sections, select
				// the corresponding tab.
        		actionBar.setSelectedNavigationItem(position);
			}
		});
        
        mPageAdapter = new PageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        
        // Add the tabs to the action bar.
		// For each tab, we use a simple tab listener that is notified
        // when a tab is selected.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			// Together with onPageSelected, this keeps the tab index and the page index equal
			// whichever one the user changes.
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// When the tab is selected, switch to the
				// corresponding page in the ViewPager.
				mViewPager.setCurrentItem(tab.getPosition());
			}
			
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		};
		
		// Make sure the order here matches the order in PageAdapter.getItem()!
		actionBar.addTab(actionBar.newTab().setText("History").setTabListener(tabListener), false);
        // Only the Dialler tab is added as selected, matching the default index 1 used in
        // onResume.
        actionBar.addTab(actionBar.newTab().setText("Dialler").setTabListener(tabListener), true);
        actionBar.addTab(actionBar.newTab().setText("Contacts").setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText("Settings").setTabListener(tabListener), false);
        
        mDbHelper = new WizardDbAdapter(this);
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_info:
			openAboutUs();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Written with commit, which saves synchronously before the activity may be stopped.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("tabState", getSupportActionBar().getSelectedTab().getPosition()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActionBar ab = getSupportActionBar();
		// Defaults to 1, the Dialler tab, when no index has been saved yet, as on first launch.
		ab.setSelectedNavigationItem(PreferenceManager.getDefaultSharedPreferences(this).getInt("tabState", 1));
	}
	
	private void openAboutUs() {
	   Intent intent = new Intent(this,
				InfoActivity.class);
	   startActivity(intent);
	}
	
	/**
	 * Builds a new bundle on each call, so changes a caller makes to it have no effect here until
	 * they are passed to setData.
	 */
	public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromPhoneDialer", fromPhoneDialer);
		bundle.putBoolean("fromContacts", fromContacts);
		bundle.putString("callNumber", callNumber);
		return bundle;
	}

	public void setData(Bundle data) {
		// Missing booleans keep their current values, but a missing "callNumber" sets the number
		// to null.
		fromPhoneDialer = data.getBoolean("fromPhoneDialer", fromPhoneDialer);
		fromContacts = data.getBoolean("fromContacts", fromContacts);
		callNumber = data.getString("callNumber");
	}
	
	@Override
	public void onContactSelected(String number) {
		callNumber = number;
		fromContacts = true;
		
		ActionBar ab = getSupportActionBar();
		// Selecting the tab fires the tab listener, which moves the pager to the Dialler page.
		// That page can then read the number and the fromContacts flag through getData.
		ab.setSelectedNavigationItem(1); // Dialler tab
	}
	
	public void reloadTabContent() {
		
		PagerAdapter adapter = mViewPager.getAdapter();
		adapter.notifyDataSetChanged();
		
		// Starting a fresh copy and finishing this one builds a new PageAdapter. getItem therefore
		// runs again, and the Settings page reads the login state anew.
		startActivity(new Intent(this, MainActivity.class));
        finish();
	}
	
	public void showAccountScreen() {
		
		// Posted rather than run at once, so the page change happens after the current UI event
		// has finished; passing false skips the scroll animation.
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(3, false); //No animation
			}
		}, 1);
	    
	}

	public static class PageAdapter extends FragmentPagerAdapter {
     
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }
     
        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate, since tab and page indexes are used
            // interchangeably.
            return 4;
        }
     
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
     
            switch (position) {
                case 0:
                	fragment = new CallHistoryFragment();
                    break;
                case 2:
                	fragment = new ContactsFragment();
            		break;
                case 3:
            		// Opens the shared helper just for this query. For example, a logged-out user
            		// gets UserLoginFragment and a logged-in user gets UserBalanceFragment.
            		mDbHelper.open();
                	boolean isUserLoggedIn = mDbHelper.isUserLoggedIn();
                	mDbHelper.close();
                	if (!isUserLoggedIn) {
                		fragment = new UserLoginFragment();
                	} else {
                		fragment = new UserBalanceFragment();
                	}
                    break;
                // Position 1 falls through to here and gives the Dialler page.
                default:
                	fragment = new DiallerFragment();
                    break;
            }
            return fragment;
        }
    }
    
}
