/*
 * Drives the Settings tab's account flows end to end through Robolectric against the WizardApiStub
 * server that AppTestBase starts: logging in, registering, resetting a forgotten password, and the
 * signed-in account panel. Each test launches MainActivity, selects tab 3, types into views and
 * clicks buttons. It then waits for the dialog or started intent the app produces once a
 * background reply lands on the main looper. The local database is read back through
 * WizardDbAdapter to check what a login or logout left behind. Emails carry System.nanoTime() so
 * each run registers fresh addresses.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rennovik.android.wepayyou.utilities.Constants;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	/**
	 * Opens a fresh adapter on the application context, reads the stored user row and closes it,
	 * so each call sees the database as it stands at that moment.
	 */
	private static HashMap<String, String> storedUser() {
		WizardDbAdapter db = new WizardDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		HashMap<String, String> user = db.userDataFetchAll();
		db.close();
		return user;
	}

	/**
	 * Fills all three login fields before clicking, because the click handler reads whatever they
	 * hold when it runs.
	 */
	private static void logIn(MainActivity activity, String email, String password, String phone) {
		type(activity, R.id.etEmail, email);
		type(activity, R.id.etPassword, password);
		type(activity, R.id.etPhone, phone);
		click(activity, R.id.btnLogin);
	}

	/**
	 * Takes the next intent the from activity started and checks that it names the expected class,
	 * failing if another screen was started. It then builds a live activity from that same intent
	 * so its extras reach the new screen.
	 */
	private static <T extends Activity> T open(Class<T> type, Activity from) throws Exception {
		Intent intent = waitForStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Each pair is a view id name and its text; the name is resolved to an id at run time, so a
	 * misspelt name resolves to 0, findViewById returns null and type throws.
	 */
	private static void fill(Activity form, String[][] fields) {
		for (String[] f : fields) {
			type(form, form.getResources().getIdentifier(f[0], "id", form.getPackageName()), f[1]);
		}
	}

	/** Swaps the dialog's own EditText text and presses a button. */
	private static EditText enter(AlertDialog dialog, String text, int button) {
		// The dialog's content view is taken to be the EditText itself; the same field is returned
		// so the caller can read its error after the press.
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText(text);
		press(dialog, button);
		return field;
	}

	/**
	 * Walks login from refusals to success: an empty email and password with a 4-digit phone, a
	 * wrong password, an inactive account that gets its activation email resent, and finally a
	 * correct login that restarts MainActivity and stores the user.
	 */
	@Test
	public void logInChecksInputsExplainsRefusalsAndStoresTheUser() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		selectTab(activity, 3);
		logIn(activity, "", "", "0770");
		// All input errors arrive in one dialog, so the test waits on the first message and checks
		// the other two in the same text.
		String errors = shadowOf(waitForDialog("Please enter an email address.")).getMessage().toString();
		assertTrue(errors.contains("Please enter your password.") && errors.contains("Your phone number is too short."));

		String email = registerUser("07700900200");
		logIn(activity, email, "wrong1", "07700900200");
		waitForDialog("Login Failed.  Please try again.");

		// Created on the server without the /activate request that registerUser makes, so this
		// account stays inactive.
		String inactive = "inactive." + System.nanoTime() + "@example.com";
		callApi("method", "createPrepayUser", "firstName", "Bo", "lastName", "Ng", "email", inactive,
				"password", "secret1", "phone", "07700900201");
		logIn(activity, inactive, "secret1", "07700900201");
		// The positive button on the activation prompt asks for the activation email to be resent.
		press(waitForDialog("You must activate your account"), AlertDialog.BUTTON_POSITIVE);
		waitForDialog("Your account activation email has been resent.");

		logIn(activity, email, "secret1", "07700900200");
		// A successful login starts MainActivity again and finishes the current one, rather than
		// changing the tab in place.
		Intent reload = waitForStarted(activity);
		assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("Y", storedUser().get("loggedIn"));
		assertEquals("07700900200", storedUser().get("userCLI"));
		// After a pause, a fresh launch is expected to reopen on Settings and show the balance
		// view of a signed-in user.
		controller.pause();
		MainActivity reloaded = launch().get();
		assertEquals(3, reloaded.getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(reloaded.findViewById(R.id.tvUserBalance));
	}

	/**
	 * A mismatched email confirmation is refused first; once it is corrected the account is
	 * created and the form closes after its dialog. Submitting the same fields again is refused
	 * because the email now exists.
	 */
	@Test
	public void registerChecksTheFormAndCreatesTheUser() throws Exception {
		MainActivity main = launch().get();
		selectTab(main, 3);
		click(main, R.id.tvRegister);
		UserRegisterActivity form = open(UserRegisterActivity.class, main);
		String email = "new." + System.nanoTime() + "@example.com";
		String[][] fields = { { "etFirstName", "Cy" }, { "etLastName", "Park" }, { "etEmail", email },
				{ "etEmailConfirm", "other@example.com" }, { "etPassword", "secret1" },
				{ "etPasswordConfirm", "secret1" }, { "etPhone", "07700900300" } };
		fill(form, fields);
		click(form, R.id.btnJoin);
		waitForDialog("Please confirm your email address.");
		type(form, R.id.etEmailConfirm, email);
		click(form, R.id.btnJoin);
		press(waitForDialog("Please check your email account"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		click(main, R.id.tvRegister);
		UserRegisterActivity again = open(UserRegisterActivity.class, main);
		fill(again, fields);
		type(again, R.id.etEmailConfirm, email);
		click(again, R.id.btnJoin);
		waitForDialog("An account already exists for that email address.");
	}

	@Test
	public void forgottenPasswordResetsOrListsThisDevicesUsers() throws Exception {
		// The first half expects this device to have no previous users, so the server is reset
		// before the lookup.
		api.reset();
		MainActivity main = launch().get();
		selectTab(main, 3);
		click(main, R.id.btnFogotten);
		ForgottenPasswordActivity screen = open(ForgottenPasswordActivity.class, main);
		type(screen, R.id.etEmail, "nobody@example.com");
		click(screen, R.id.btnReset);
		// With an unknown email and no previous users, the app falls back to a support email
		// through a chooser that wraps the mailto intent in EXTRA_INTENT.
		press(waitForDialog("There were no users found"), AlertDialog.BUTTON_POSITIVE);
		press(waitForDialog("No previous users were found"), AlertDialog.BUTTON_POSITIVE);
		Intent chooser = waitForStarted(screen);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());

		String known = registerUser("07700900400");
		// A login carrying this device's identifier ties the user to the device, so the next reset
		// with the unknown email lists that user instead of falling back.
		callApi("method", "prepayUserLogin", "identifier", Constants.getPhoneID(screen), "username", known,
				"password", "secret1", "cli", "07700900400");
		click(screen, R.id.btnReset);
		press(waitForDialog("There were no users found"), AlertDialog.BUTTON_POSITIVE);
		// The list is filled by a background reply, so the test polls until it has an adapter and
		// is shown.
		ListView list = waitFor(() -> {
			ListView lv = (ListView) screen.findViewById(R.id.lvUsernames);
			return lv.getAdapter() != null && lv.isShown() ? lv : null;
		});
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(known, list.getAdapter().getItem(0));
		// Picking the listed user sends its reset email; confirming the dialog closes the screen.
		shadowOf(list).performItemClick(0);
		press(waitForDialog("A password reset email has been sent"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accountShowsBalancesEditsTheNumberWithdrawsAndLogsOut() throws Exception {
		// One call of 3600 seconds is expected to show £1.20, both in total and as current
		// balance, with the withdraw button visible.
		signInAfterACall("07700900500", 3600);
		MainActivity activity = launch().get();
		selectTab(activity, 3);
		waitFor(() -> text(activity, R.id.tvUserAccrued).equals("£1.20"));
		assertEquals("£1.20", text(activity, R.id.tvUserAccruedCurrent));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnWithdraw).getVisibility());

		// Tapping the number reveals the edit row. A three-digit number is refused, and a valid
		// one updates both the view and the stored userCLI.
		click(activity, R.id.tvUserCLI);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llEditCLI).getVisibility());
		type(activity, R.id.etEditUserCLI, "123");
		click(activity, R.id.btnUpdateCLI);
		waitForDialog("Please enter a valid UK phone number.");
		type(activity, R.id.etEditUserCLI, "07700900599");
		click(activity, R.id.btnUpdateCLI);
		assertEquals("07700900599", text(activity, R.id.tvUserCLI));
		assertEquals("07700900599", storedUser().get("userCLI"));

		// Withdraw first asks for a PayPal email. Declining it opens a second dialog asking for a
		// contact number, where a 4-digit number puts an error on the field.
		click(activity, R.id.btnWithdraw);
		AlertDialog paypal = ShadowAlertDialog.getLatestAlertDialog();
		press(paypal, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Provide a number we can contact you on to arrange payment.", shadowOf(phone).getMessage());
		assertEquals("Number too short.", enter(phone, "0770", AlertDialog.BUTTON_POSITIVE).getError());
		press(phone, AlertDialog.BUTTON_NEGATIVE);

		// An invalid email sets an error and leaves the dialog open. A valid one dismisses it and
		// shows a thank-you; the current balance then reads as requested and the button is hidden.
		click(activity, R.id.btnWithdraw);
		paypal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter a valid email address.", enter(paypal, "me", AlertDialog.BUTTON_POSITIVE).getError());
		enter(paypal, "me@pay.example", AlertDialog.BUTTON_POSITIVE);
		assertFalse(paypal.isShowing());
		waitForDialog("Thanks, we'll be in touch shortly.");
		waitFor(() -> text(activity, R.id.tvUserAccruedCurrent).equals("Withdrawal\nRequested"));
		assertEquals(View.GONE, activity.findViewById(R.id.btnWithdraw).getVisibility());

		// Logging out removes the stored user row and restarts MainActivity, whose Settings tab
		// then shows the login form again.
		click(activity, R.id.btnLogOut);
		assertFalse(storedUser().containsKey("userId"));
		assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
		MainActivity reloaded = launch().get();
		selectTab(reloaded, 3);
		assertNotNull(reloaded.findViewById(R.id.btnLogin));
	}
}
