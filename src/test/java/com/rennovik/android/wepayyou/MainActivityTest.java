/*
 * Checks MainActivity's tab bar: four tabs in a fixed order, the Dialler tab selected on first
 * launch with the pager on the same page, and the chosen tab kept across pause and resume.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

	@Test
	public void opensOnDiallerWithFourTabsAndRemembersTheLastTab() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		ActionBar bar = activity.getSupportActionBar();
		String[] titles = { "History", "Dialler", "Contacts", "Settings" };
		assertEquals(4, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
		// Index 1 is the Dialler tab, and the pager's current page is expected to equal the
		// selected tab index.
		assertEquals(1, bar.getSelectedNavigationIndex());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		selectTab(activity, 2);
		controller.pause().resume();
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertEquals(2, pager.getCurrentItem());
	}
}
