/*
 * Exercises the Dialler tab: the number checks made before dialling, the signed-out path that
 * shows an advert in AdActivity before a call, the signed-in prepay path, API refusals, and copy
 * and paste through the clipboard. Each test keys a number in with dial, then waits for a dialog
 * or for the ACTION_CALL intent the app starts. It checks the newest recent call in the local
 * database, where orignum holds the number dialled and finalnum the number actually called.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiallerTest extends AppTestBase {

	/**
	 * Checks that the intent is a direct call to exactly that number as a tel: URI.
	 */
	private static void assertCall(Intent intent, String number) {
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:" + number, intent.getDataString());
	}

	@Test
	public void signedOutDialRefusesNonFreephoneAndWarnsBeforeCalling() throws Exception {
		MainActivity activity = launch().get();
		// Seven digits are refused for length, and eleven digits outside the freephone ranges are
		// refused by prefix; a long press on delete clears the digits between tries.
		dial(activity, "0800123");
		waitForDialog("between 8 and 11 digits");
		activity.findViewById(R.id.deleteButton).performLongClick();
		dial(activity, "01234567890");
		waitForDialog("Only 0800, 0808 and 0500");
		activity.findViewById(R.id.deleteButton).performLongClick();

		dial(activity, "08001234567");
		// Declining the signed-out warning is expected to switch the pager to Settings at position
		// 3 once the short idle has run the posted work.
		press(waitForDialog("without being logged in"), AlertDialog.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		// No new digits are keyed in, so the number still shown is dialled, and accepting the
		// warning starts the advert for 08001234567.
		dial(activity, "");
		press(waitForDialog("without being logged in"), AlertDialog.BUTTON_POSITIVE);
		Intent advert = waitForStarted(activity);
		assertEquals(AdActivity.class.getName(), advert.getComponent().getClassName());
		assertEquals("08001234567", advert.getStringExtra("originalNumber"));
		assertTrue(advert.getStringExtra("adURL").startsWith(api.base() + "/ad"));
	}

	@Test
	public void advertContinuesToTheOverlayAndFollowsItsLinks() throws Exception {
		MainActivity main = launch().get();
		dial(main, "08081112222");
		press(waitForDialog("without being logged in"), AlertDialog.BUTTON_POSITIVE);
		Intent intent = waitForStarted(main);

		// Built from the same intent so the advert receives its adURL and originalNumber extras.
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		WebView web = (WebView) ad.findViewById(R.id.ad_web_view);
		String adURL = intent.getStringExtra("adURL");
		assertEquals(adURL, shadowOf(web).getLastLoadedUrl());

		// Continue calls the number the server returns and stores it, with the dialled number, as
		// the newest recent call.
		click(ad, R.id.btnContinue);
		Intent call = waitForStarted(ad);
		String overlay = call.getData().getSchemeSpecificPart();
		assertCall(call, overlay);
		assertEquals("08081112222", recentCalls(ad).get(0).get("orignum"));
		assertEquals(overlay, recentCalls(ad).get(0).get("finalnum"));

		ArrayList<String> links = new ArrayList<String>();
		// Links are taken from the advert page as the server serves it, and each is passed to the
		// WebViewClient, which must handle it.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(get(adURL));
		while (m.find()) {
			links.add(m.group(1));
		}
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String link : links) {
			assertTrue(client.shouldOverrideUrlLoading(web, link));
			Intent started = waitForStarted(ad);
			// mailto links open an email chooser. Any other link starts a call, recorded as
			// dialled with the original number when the link ends in /continue, or otherwise with
			// the link's last path segment.
			if (link.startsWith("mailto:")) {
				assertEquals(Intent.ACTION_CHOOSER, started.getAction());
				Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SENDTO, email.getAction());
				assertEquals(link, email.getDataString());
			} else {
				String dialled = link.endsWith("/continue") ? "08081112222" : link.substring(link.lastIndexOf('/') + 1);
				assertCall(started, recentCalls(ad).get(0).get("finalnum"));
				assertEquals(dialled, recentCalls(ad).get(0).get("orignum"));
			}
		}
		// Keeps the loop from passing with no links: the served page is expected to hold three.
		assertEquals(3, links.size());
	}

	@Test
	public void signedInDialUsesPrepayAndRecordsTheCall() throws Exception {
		// A signed-in user's dial goes straight to a call, to a number expected to start 0330.
		signIn("07700900123");
		MainActivity activity = launch().get();
		dial(activity, "08001234567");
		Intent call = waitForStarted(activity);
		String dni = call.getData().getSchemeSpecificPart();
		assertCall(call, dni);
		assertTrue(dni.startsWith("0330"));
		assertEquals("08001234567", recentCalls(activity).get(0).get("orignum"));
		assertEquals(dni, recentCalls(activity).get(0).get("finalnum"));

		signIn("07700900125");
		ActivityController<MainActivity> left = launch();
		type(left.get(), R.id.digits, "08001234567");
		// The test holds the api object's lock across both the click and the destroy. It then
		// expects the call to be started from the destroyed activity and to match the newest
		// recorded call.
		synchronized (api) {
			left.get().findViewById(R.id.dialButton).performClick();
			left.pause().stop().destroy();
		}
		assertCall(waitForStarted(left.get()), recentCalls(activity).get(0).get("finalnum"));
	}

	@Test
	public void apiRefusalsOfferTheDirectCallOrAskToWait() throws Exception {
		MainActivity activity = launch().get();
		// This number passes the app's own checks but is expected to be refused by the server. The
		// error dialog offers a direct call to it, which the negative button starts.
		dial(activity, "05001234567");
		press(waitForDialog("without being logged in"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = waitForDialog("appears to be an invalid number");
		assertEquals("ERROR!", shadowOf(error).getTitle());
		assertTrue(shadowOf(error).getMessage().toString().contains(activity.getString(R.string.msg_callOnError)));
		press(error, AlertDialog.BUTTON_NEGATIVE);
		assertCall(waitForStarted(activity), "05001234567");

		// A second dial right after a started call is refused with a wait message, and no second
		// recent call is added.
		signIn("07700900124");
		activity = launch().get();
		dial(activity, "08001234567");
		waitForStarted(activity);
		click(activity, R.id.dialButton);
		waitForDialog("Last call incomplete.  Please try again in 30 seconds.");
		assertEquals(1, recentCalls(activity).size());
	}

	@Test
	public void copyAndPasteTheNumberThroughTheClipboard() throws Exception {
		MainActivity activity = launch().get();
		// A long press on the digits offers copy on the positive button and paste on the negative.
		dial(activity, "0800");
		activity.findViewById(R.id.digits).performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("0800", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The clip holds spaces, a +44 prefix and two extra digits, and the field is expected to
		// show only the 11-digit number.
		clipboard.setPrimaryClip(ClipData.newPlainText("n", "+44 7700 900123 99"));
		activity.findViewById(R.id.digits).performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("07700900123", text(activity, R.id.digits));
	}
}
