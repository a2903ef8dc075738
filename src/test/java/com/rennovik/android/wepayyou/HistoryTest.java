/*
 * Checks the History tab and the CallSummary screen: recent-call order, the list's header row,
 * deleting one call and clearing all, and redialling from a summary. It also covers the stats
 * block a signed-in user sees and the checks on changing the number. Calls come from dialling as a
 * signed-in user and ending them on the server, or are written straight into the local database.
 * The list adapter's items are the HashMap rows WizardDbAdapter returns.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import com.rennovik.android.wepayyou.fragments.CallHistoryFragment;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTestBase {

	/**
	 * List items are the database row maps, so the adapter item is cast back to read orignum.
	 */
	private static String orignum(ListAdapter adapter, int position) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> call = (HashMap<String, String>) adapter.getItem(position);
		return call.get("orignum");
	}

	@Test
	public void recentCallsListNewestFirstAndCanBeDeletedOrCleared() throws Exception {
		signIn("07700900600");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// Each number is dialled, its call ended on the server after 60 seconds, and the digits
		// cleared before the next.
		for (String number : new String[] { "08001110001", "08081110002", "08001110003" }) {
			dial(activity, number);
			endCall(waitForStarted(activity).getData().getSchemeSpecificPart(), 60);
			activity.findViewById(R.id.deleteButton).performLongClick();
		}
		// The activity is taken through stop and restart before the list is read, and the list is
		// then expected to hold all three calls.
		controller.pause().stop().restart().start().resume();
		selectTab(activity, 0);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Position 0 is the header, so four items hold three calls, with the newest at 1 and the
		// oldest at 3.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("08001110003", orignum(list.getAdapter(), 1));
		assertEquals("08001110001", orignum(list.getAdapter(), 3));
		TextView date = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.starttime);
		assertTrue(date.getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));

		// Laying out the list creates its child rows so the context menu can open on child 2, the
		// middle call.
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(2);
		assertTrue(list.showContextMenuForChild(row));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu item deletes that call, and the oldest moves up to position 2.
		shadowOf(menu).clickOnItem(0);
		idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("08001110001", orignum(list.getAdapter(), 2));

		// Tapping a call row opens CallSummary.
		shadowOf(list).performItemClick(1);
		Intent summary = waitForStarted(activity);
		assertEquals(CallSummary.class.getName(), summary.getComponent().getClassName());

		// Clearing and confirming leaves only the header row.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void callSummaryShowsTheCallAndRedials() throws Exception {
		// Writes one call straight to the database, so the list shows it at position 1, just below
		// the header.
		WizardDbAdapter db = new WizardDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createRecentCall("08001234567", "03301009876");
		db.close();
		MainActivity main = launch().get();
		selectTab(main, 0);
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
		CallSummary summary = Robolectric.buildActivity(CallSummary.class, waitForStarted(main)).setup().get();
		assertEquals("08001234567", text(summary, R.id.OrigNum));
		// The final number is shown with its last four digits masked.
		assertEquals("0330100XXXX", text(summary, R.id.FinalNum));
		assertTrue(text(summary, R.id.StartTime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// Redialling while signed out goes through the advert. After signIn, the redial button
		// calls directly and records the call as newest.
		click(summary, R.id.redialText);
		press(waitForDialog("without being logged in"), AlertDialog.BUTTON_POSITIVE);
		Intent advert = waitForStarted(summary);
		assertEquals(AdActivity.class.getName(), advert.getComponent().getClassName());
		assertEquals("08001234567", advert.getStringExtra("originalNumber"));

		signIn("07700900601");
		click(summary, R.id.redialButton);
		Intent call = waitForStarted(summary);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(call.getData().getSchemeSpecificPart(), recentCalls(summary).get(0).get("finalnum"));
	}

	@Test
	public void callStatsCheckTheNumberUpdateTotalsAndOfferValidation() throws Exception {
		// One 600-second call is expected to show £0.20, 1 call and 10m 00s.
		signInAfterACall("07700900700", 600);
		MainActivity activity = launch().get();
		selectTab(activity, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llStatsSummaryBlock).getVisibility());
		waitFor(() -> text(activity, R.id.tvTotalAccrued).equals("£0.20"));
		assertEquals("1 calls", text(activity, R.id.tvTotalCalls));
		assertEquals("10m 00s", text(activity, R.id.tvTotalMinutes));
		assertTrue(text(activity, R.id.tvAccrueLabel).startsWith("Signed in users will earn up to 1.5 ppm"));
		// handleStatsResponse is private and reached by reflection. An OK response without the
		// expected fields makes it throw a JSONException, which invoke wraps.
		Method stats = CallHistoryFragment.class.getDeclaredMethod("handleStatsResponse", JSONObject.class);
		stats.setAccessible(true);
		CallHistoryFragment history = fragment(activity, CallHistoryFragment.class);
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> stats.invoke(history, new JSONObject("{\"status\":\"OK\",\"response\":{}}")));
		assertTrue(e.getCause() instanceof JSONException);
		// The best rate quoted in the label is also expected in the local rates table.
		WizardDbAdapter db = new WizardDbAdapter(activity);
		assertEquals("1.5 ppm", db.open().ratesBestFetch());
		db.close();

		// Each pair is an entered number and the refusal it must bring: too short, too long, and
		// not starting 07.
		String[][] refused = { { "0770090", "Phone number is too short" }, { "077009007001", "Phone number is too long" },
				{ "08001234567", "Please enter a valid phone number beginning 07." } };
		for (String[] r : refused) {
			type(activity, R.id.etUserCLI, r[0]);
			click(activity, R.id.btnUpdate);
			press(waitForDialog(r[1]), AlertDialog.BUTTON_POSITIVE);
		}

		type(activity, R.id.etUserCLI, "07700900799");
		click(activity, R.id.btnUpdate);
		// A new number needs a validation call. Declining restores the stored number in the field,
		// and accepting starts the call.
		press(waitForDialog("A brief phone call is required"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("07700900700", text(activity, R.id.etUserCLI));

		type(activity, R.id.etUserCLI, "07700900799");
		click(activity, R.id.btnUpdate);
		press(waitForDialog("A brief phone call is required"), AlertDialog.BUTTON_POSITIVE);
		Intent validation = waitForStarted(activity);
		assertEquals(Intent.ACTION_CALL, validation.getAction());
		assertEquals("tel:08081570000", validation.getDataString());
	}
}
