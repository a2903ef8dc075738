/*
 * Base class for the Robolectric screen tests. It starts one WizardApiStub server, points the app
 * at it through the wepayyou.apiUrl system property, and offers helpers that launch MainActivity,
 * press views and poll for dialogs and started intents. Replies to network requests are handled on
 * the main looper, so each helper that acts on the UI idles the looper afterwards, and the waiting
 * helpers poll for up to 15 seconds. Server-side helpers send requests signed with
 * WizardApiStub.sign and set up users, logins and finished calls directly, so a test can start
 * from a given account state.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.WizardApiStub;

/** Starts the API stand-in once, points the app at it, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Created on first use and reused for as long as the static field holds it.
	 */
	protected static WizardApiStub api;
	/**
	 * Counter that keeps each registerUser email distinct within a run.
	 */
	private static int users;

	@BeforeClass
	public static void startApi() throws Exception {
		// Only a class that finds no server creates one and sets the property; later classes reuse
		// both.
		if (api == null) {
			api = new WizardApiStub(0);
			System.setProperty("wepayyou.apiUrl", api.apiUrl());
		}
		// Runs at the start of every test class, not only when the server is created.
		api.trustThisServer();
	}

	protected static ActivityController<MainActivity> launch() {
		// A launcher intent like the one the home screen sends. setup() takes the activity through
		// create, start and resume, and idling lets posted work finish before the test acts.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.rennovik.android.wepayyou", MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, as background replies land there. */
	protected static <T> T waitFor(Callable<T> condition) throws Exception {
		// Polls every 10 ms for up to 15 seconds. A null or Boolean.FALSE result means not yet,
		// and any other value is returned, so a Callable that returns a view returns it as soon as
		// it is non-null.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			T result = condition.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below it is never reached.
		fail("timed out waiting");
		return null;
	}

	/** The newest showing dialog whose message contains the text. */
	protected static AlertDialog waitForDialog(final String text) throws Exception {
		return waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Searches from the newest shown dialog backwards, so a later dialog with the same
			// text wins; isShowing skips dialogs already dismissed.
			for (int i = shown.size() - 1; i >= 0; i--) {
				Dialog d = shown.get(i);
				if (d instanceof AlertDialog && d.isShowing()
						&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
					return (AlertDialog) d;
				}
			}
			return null;
		});
	}

	protected static void press(AlertDialog dialog, int button) {
		// Idling after the click lets any work the button posted run before the caller checks
		// anything.
		dialog.getButton(button).performClick();
		idle();
	}

	protected static Intent waitForStarted(final Activity activity) throws Exception {
		// getNextStartedActivity consumes the intent it returns and gives null until one exists,
		// so each call waits for the next activity started.
		return waitFor(() -> shadowOf(activity).getNextStartedActivity());
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull(v);
		v.performClick();
		idle();
	}

	/**
	 * Unlike click, this does not idle the looper.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void selectTab(MainActivity activity, int position) {
		// The tests use position 0 for History, 1 for Dialler, 2 for Contacts and 3 for Settings,
		// the order MainActivityTest checks.
		activity.getSupportActionBar().setSelectedNavigationItem(position);
		idle();
	}

	/** The activity's fragment of the given type. */
	protected static <T> T fragment(MainActivity activity, Class<T> type) {
		// Returns the first attached fragment of the type; the test fails when none matches.
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		fail("no " + type.getSimpleName());
		return null;
	}

	/** Keys the number in on the Dialler tab's keypad, then presses Dial. */
	protected static void dial(MainActivity activity, String number) {
		// Indexed by digit, so keys[c - '0'] maps '7' to R.id.seven; a non-digit character gives
		// an index outside 0 to 9 and throws. An empty number only presses Dial.
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
				R.id.eight, R.id.nine };
		selectTab(activity, 1);
		for (char c : number.toCharArray()) {
			click(activity, keys[c - '0']);
		}
		click(activity, R.id.dialButton);
	}

	/** A signed request to the API stand-in, as the app makes it. */
	protected static JSONObject callApi(String... keyValues) throws Exception {
		// A case-insensitive sorted map keeps keys in one fixed order for both signing and the
		// query string. keyValues must alternate key and value; an odd count throws when reading
		// keyValues[i + 1].
		TreeMap<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < keyValues.length; i += 2) {
			p.put(keyValues[i], keyValues[i + 1]);
		}
		// The signature comes first, then each key with its URL-encoded value; for example
		// callApi("method", "x") yields ?signature=<sig>&method=x.
		StringBuilder url = new StringBuilder(api.apiUrl()).append("?signature=").append(WizardApiStub.sign(p));
		for (String key : p.keySet()) {
			url.append('&').append(key).append('=').append(java.net.URLEncoder.encode(p.get(key), "UTF-8"));
		}
		return new JSONObject(get(url.toString()));
	}

	protected static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8, and the try block closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers and activates a user on the server; returns its email. */
	protected static String registerUser(String phone) throws Exception {
		// The counter plus nanoTime keeps emails unique within a run and across runs. The
		// /activate request then makes the account able to log in.
		String email = "user" + (++users) + "." + System.nanoTime() + "@example.com";
		callApi("method", "createPrepayUser", "firstName", "Ann", "lastName", "Lee", "email", email,
				"password", "secret1", "phone", phone);
		get(api.base() + "/activate?email=" + email);
		return email;
	}

	/** A registered, active user stored as signed in on this device, as a login leaves it. */
	protected static String signIn(String phone) throws Exception {
		String email = registerUser(phone);
		// Logs in on the server to get the userID, then writes the user row locally as logged in
		// with zero balances, without going through the login screen.
		String userId = callApi("method", "prepayUserLogin", "identifier", "test", "username", email,
				"password", "secret1", "cli", phone).getJSONObject("response").getString("userID");
		WizardDbAdapter db = new WizardDbAdapter(org.robolectric.RuntimeEnvironment.getApplication());
		db.open();
		db.userDataSet(userId, phone, "0.00", "0.00", "0.00", "Y");
		db.close();
		return userId;
	}

	/** Signs in a user who has already made one 0800 call of the given length, ended on the network. */
	protected static void signInAfterACall(String phone, int seconds) throws Exception {
		String userId = signIn(phone);
		// Asks the server for a number for a call to 08001234567 and reports that call as ended
		// after the given seconds, so the user has one finished call on the server.
		endCall(callApi("method", "adnosPrepay", "identifier", "net", "number", "08001234567", "userID", userId,
				"userCLI", phone).getJSONObject("response").getJSONObject("results").getString("dni"), seconds);
	}

	/**
	 * Reads the recent-calls table; the tests treat index 0 as the newest call.
	 */
	protected static ArrayList<HashMap<String, String>> recentCalls(Context context) {
		WizardDbAdapter db = new WizardDbAdapter(context);
		db.open();
		ArrayList<HashMap<String, String>> calls = db.fetchAllRecentCalls();
		db.close();
		return calls;
	}

	/** The telephone network reports the call on the overlay number ended after some seconds. */
	protected static void endCall(String overlay, int seconds) throws Exception {
		get(api.base() + "/callEnded?overlay=" + overlay + "&seconds=" + seconds);
	}
}
