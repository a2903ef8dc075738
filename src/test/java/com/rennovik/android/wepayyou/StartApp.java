package com.rennovik.android.wepayyou;

import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ContactsProviderStub;

/**
 * The app's start in its host: the API stand-in and the contacts stand-in come up, then the
 * launcher's MainActivity, and what its first screen shows is printed. Not a test; the README's
 * start command runs it by name.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		MainActivity activity = launch().get();
		ActionBar bar = activity.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
					.append(i == bar.getSelectedNavigationIndex() ? "]" : "");
		}
		System.out.println("API stand-in: " + api.apiUrl());
		System.out.println(activity.getTitle() + " tabs:" + tabs);
		System.out.println("Dialler shows: \"" + ((TextView) activity.findViewById(R.id.digits)).getText()
				+ "\" and the keys 1-9, *, 0, #, Dial, Delete");
	}
}
