package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.fragments.ContactsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ContactsProviderStub;

public class ScreensTest extends AppTestBase {

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void contactsListFreephoneNumbersAndDialTheOneTapped() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		String[][] contacts = { { "Mum", "+447700900123" }, { "Bank", "+448001234567" }, { "Airline", "+448081112223" },
				{ "Old Line", "+445001234567" }, { "Office", "+442071234567" } };
		for (String[] c : contacts) {
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Data.DISPLAY_NAME_PRIMARY, c[0]);
			row.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, c[1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		}
		MainActivity activity = launch().get();
		selectTab(activity, 2);
		ListView list = fragment(activity, ContactsFragment.class).getListView();
		waitFor(() -> list.getAdapter().getCount() == 3);
		String[] shown = { "Airline", "08081112223", "Bank", "08001234567", "Old Line", "05001234567" };
		for (int i = 0; i < 3; i++) {
			assertEquals(shown[2 * i], rowText(list, i, R.id.contactName));
			assertEquals(shown[2 * i + 1], rowText(list, i, R.id.contactPhone));
		}

		shadowOf(list).performItemClick(1);
		idle();
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("08001234567", text(activity, R.id.digits));
		waitForDialog("without being logged in");
	}

	@Test
	public void infoShowsRatesAndOtherAppsFromTheApiThenFromItsCache() throws Exception {
		MainActivity main = launch().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_info));
		Intent intent = waitForStarted(main);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals(MainActivity.class.getName(), info.getSupportParentActivityIntent().getComponent().getClassName());
		ListView apps = (ListView) info.findViewById(R.id.lvOtherApps);
		waitFor(() -> apps.getAdapter().getCount() == 4);
		assertTrue(text(info, R.id.tvAccrueText).startsWith("Signed in users will earn up to"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.tvOtherAppsListLabel).getVisibility());
		assertEquals("Freephone Finder", rowText(apps, 2, R.id.tvDisplayName));
		ImageView placeholder = (ImageView) apps.getAdapter().getView(2, null, apps).findViewById(R.id.ivLogo);
		assertEquals(R.drawable.apps_placeholder, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

		shadowOf(apps).performItemClick(3);
		Intent store = waitForStarted(info);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://store.example/apps/saver", store.getDataString());
		click(info, R.id.btnShare);
		Intent share = waitForStarted(info);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		int dialogs = ShadowDialog.getShownDialogs().size();
		InfoActivity again = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertTrue(text(again, R.id.tvAccrueText).startsWith("Signed in users will earn up to"));
		assertEquals(4, ((ListView) again.findViewById(R.id.lvOtherApps)).getAdapter().getCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertThrows(JSONException.class, () -> again.handleStatsResponse(new JSONObject("{\"status\":\"OK\",\"response\":{}}")));
	}

	@Test
	public void tutorialOpensFromInfoAndUpClosesIt() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		click(info, R.id.btnTutorial);
		Intent intent = waitForStarted(info);
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("info", intent.getStringExtra("fromPage"));
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		assertTrue(shadowOf(tutorial).clickMenuItem(android.R.id.home));
		assertTrue(tutorial.isFinishing());
	}
}
