/*
 * Unit checks on helpers the screen tests rely on. They cover Validator's email, phone and date
 * checks and its money, duration and masking conversions, WizardJSONAPI's mapping of error text to
 * user messages, and WizardDbAdapter's settings, user row, recent calls and best rate. It runs
 * under Robolectric without AppTestBase, so no API server is started, and the database comes from
 * the application context.
 */
package com.rennovik.android.wepayyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennovik.android.wepayyou.utilities.Validator;
import com.rennovik.android.wepayyou.utilities.WizardDbAdapter;
import com.rennovik.android.wepayyou.utilities.WizardJSONAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, where a fault would go unseen by the job tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Formats a time the given number of hours back as yyyy-MM-dd HH:mm:ss; the long literal keeps
	 * the multiplication from overflowing int.
	 */
	private static String hoursAgo(int hours) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
				.format(new Date(System.currentTimeMillis() - hours * 3600000L));
	}

	@Test
	public void validatorChecksAndConversions() {
		assertTrue(Validator.isValidEmail(" ann@mail.example "));
		assertFalse(Validator.isValidEmail("ann.mail.example"));
		assertTrue(Validator.isValidContactNumber("07700900123"));
		// Rejected cases: too short, too long, not starting 0, and containing a letter.
		for (String bad : new String[] { "0770090", "077009001234", "17700900123", "0770090012a" }) {
			assertFalse(bad, Validator.isValidContactNumber(bad));
		}
		// 25 hours back is older than one day, 23 hours is not, and unparsable text counts as not
		// older.
		assertTrue(Validator.isOlderThanDays(hoursAgo(25), 1));
		assertFalse(Validator.isOlderThanDays(hoursAgo(23), 1));
		assertFalse(Validator.isOlderThanDays("not a date", 1));
		// "1234" pence gives 12.34 and null gives 0.00. For convertToPounds, both "250" and "2.5"
		// give 2.50, and text that is not a number gives 0.00.
		assertEquals("12.34", Validator.convertToPoundsFromPence("1234"));
		assertEquals("0.00", Validator.convertToPoundsFromPence(null));
		assertEquals("2.50", Validator.convertToPounds("250"));
		assertEquals("2.50", Validator.convertToPounds("2.5"));
		assertEquals("0.00", Validator.convertToPounds("abc"));
		// 125 seconds gives 2m 05s with zero-padded seconds, and non-numeric input gives 0m 00s.
		assertEquals("2m 05s", Validator.convertSecondsToMinutesSeconds("125"));
		assertEquals("0m 00s", Validator.convertSecondsToMinutesSeconds("x"));
		assertEquals("0770090XXXX", Validator.censorNumber("07700900123"));
	}

	@Test
	public void friendlyErrorMessagesByKind() {
		// Null maps to an empty message. Each case pairs an error string with a phrase its message
		// must contain, and unrecognised text, including a bare IOE, gets the unexpected-error
		// message.
		assertEquals("", WizardJSONAPI.friendlyErrorMessage(null));
		String[][] cases = { { "IOEE: refused", "working data connection" }, { "MUEE: bad", "malformed" },
				{ "alloc.pool.depleted", "overlay number could not be generated" },
				{ "ddi.missing", "invalid number" }, { "class.invalid", "problem with this App" },
				{ "IOE", "unexpected error" }, { "Pot is nearly locked", "unexpected error" } };
		for (String[] c : cases) {
			assertTrue(c[0], WizardJSONAPI.friendlyErrorMessage(c[0]).contains(c[1]));
		}
	}

	@Test
	public void databaseSettingsUserRowCallsAndBestRate() {
		WizardDbAdapter db = new WizardDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Setting a key twice keeps the latest value. After it is unset, fetch gives null and the
		// optional fetch gives its default.
		db.applicationSettingSet("rateText", "old");
		db.applicationSettingSet("rateText", "new");
		assertEquals("new", db.applicationSettingFetch("rateText"));
		assertTrue(db.applicationSettingUnset("rateText"));
		assertNull(db.applicationSettingFetch("rateText"));
		assertEquals("none", db.applicationSettingOptFetch("rateText", "none"));

		// Updating returns false while no user row exists.
		assertFalse(db.userDataUpdate("userCLI", "07700900123"));
		// A row marked N is not logged in. Setting again replaces the row, and the negative
		// balances are read back without their sign.
		db.userDataSet("1", "07700900123", "-150", "-300", "1.00", "N");
		assertFalse(db.isUserLoggedIn());
		db.userDataSet("2", "07700900124", "-150", "-300", "1.00", "Y");
		HashMap<String, String> user = db.userDataFetchAll();
		assertEquals("2", user.get("userId"));
		assertEquals("150", user.get("balanceAccruedCurrent"));
		assertEquals("300", user.get("balanceAccruedTotal"));
		assertTrue(db.isUserLoggedIn());
		assertTrue(db.userDataRemove());
		assertFalse(db.isUserLoggedIn());

		// The newest call comes first. Deleting by the returned row id leaves one call, and
		// fetching the deleted id gives an empty map.
		long first = db.createRecentCall("08001110001", "03301000001");
		db.createRecentCall("08001110002", "03301000002");
		assertEquals("08001110002", db.fetchAllRecentCalls().get(0).get("orignum"));
		assertTrue(db.deleteRecentCall(first));
		assertEquals(1, db.fetchAllRecentCalls().size());
		assertTrue(db.fetchRecentCall(first).isEmpty());

		// Expected best rates: 0.5 ppm with none stored, 1.5 from 2.0 and 1.5, 2.0 from a lone -2,
		// and 2.0 from 10 and 2, shown to one decimal place.
		assertEquals("0.5 ppm", db.ratesBestFetch());
		db.rateAdd("0800", "2.0");
		db.rateAdd("0808", "1.5");
		assertEquals("1.5 ppm", db.ratesBestFetch());
		db.ratesRemoveAll();
		db.rateAdd("0800", "-2");
		assertEquals("2.0 ppm", db.ratesBestFetch());
		db.ratesRemoveAll();
		db.rateAdd("0800", "10");
		db.rateAdd("0808", "2");
		assertEquals("2.0 ppm", db.ratesBestFetch());
		db.close();
	}
}
