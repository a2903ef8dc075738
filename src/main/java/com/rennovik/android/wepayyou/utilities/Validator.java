/*
 * Checks user input such as email addresses, lengths and UK phone numbers. It also turns server
 * strings into money, dates and durations for display. The money and duration converters do not
 * throw on bad numbers and return zero text instead, and a date that fails to parse falls back to
 * the current time.
 */
package com.rennovik.android.wepayyou.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Validator {
	public final static int PhoneLengthMinimum = 8;
	public final static int PhoneLengthMaximum = 11;
	public final static int PasswordLengthMinimum = 6;

	/**
	 * Needs an "@" followed later by a "."; leading and trailing spaces are ignored.
	 */
	public static boolean isValidEmail(String email) {
		return email.trim().matches("^.*\\@.*\\..*$");
	}

	public static boolean isValidMinimumLength(String test, int length) {
		return !(test.length() < length);
	}

	public static boolean isValidMaximumLength(String test, int length) {
		return !(test.length() > length);
	}

	public static boolean isValidPhone(String phone) {
		return phone.matches("^0[0-9]+");
	}

	public static boolean isValidUKMobile(String phone) {
		return phone.startsWith("07");
	}

	/**
	 * Needs 8 to 11 characters, all digits, starting with 0. For example "07700900123" passes and
	 * "7700900123" fails.
	 */
	public static boolean isValidContactNumber(String phone) {
		return isValidMinimumLength(phone, PhoneLengthMinimum)
				&& isValidMaximumLength(phone, PhoneLengthMaximum)
				&& isValidPhone(phone);
	}

	/**
	 * A date that cannot be parsed becomes now, so the difference is near zero and the result is
	 * false for any non-negative days.
	 */
	public static boolean isOlderThanDays(String date, int days) {
		Date now = new Date();
		Date compare = convertStringToDate(date);
		long diff = now.getTime() - compare.getTime();
		return diff > (24L * 60L * 60L * 1000L * days);
	}

	public static String convertToPoundsFromPence(String pence) {
		String moneyString = "0.00";
		if (pence != null && !pence.isEmpty()) {
			try {
				double moneyDouble = (Double.valueOf(pence) / 100);
				moneyString = String.format(Locale.ENGLISH, "%.2f",
						moneyDouble);
			} catch (Exception e) {
				;
			}
		}
		return moneyString;
	}

	/**
	 * Text with a "." is read as pounds and text without one as pence: "1234" gives "12.34" while
	 * "12.5" gives "12.50".
	 */
	public static String convertToPounds(String money) {
		String moneyString = "0.00";
		if (money != null && !money.isEmpty()) {
			try {
				double moneyDouble = Double.valueOf(money);
				if (!money.contains("."))
					moneyDouble = moneyDouble / 100.0;
				moneyString = String.format(Locale.ENGLISH, "%.2f",
						moneyDouble);
			} catch (Exception e) {
				;
			}
		}
		return moneyString;
	}

	public static Date convertStringToDate(String date) {
		Date converted = new Date();
		try {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			converted = format.parse(date);
		} catch (ParseException e) {
		}
		return converted;
	}

	public static String convertSecondsToMinutesSeconds(String duration) {
		long totalSeconds = 0;
		try {
			totalSeconds = Long.valueOf(duration);
		} catch (Exception e) {
			;
		}
		// For "125", seconds is 5 and minutes is 2, which gives "2m 05s"; bad input gives "0m
		// 00s".
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds - seconds) / 60;
		return String.format(Locale.ENGLISH, "%dm %02ds", minutes, seconds);
	}

	/**
	 * Needs at least four characters, or substring throws; "07700900123" becomes "0770090XXXX".
	 */
	public static CharSequence censorNumber(String phoneNumber) {
		StringBuilder censorNumber = new StringBuilder(phoneNumber.substring(0,
				phoneNumber.length() - 4));
		censorNumber.append("XXXX");
		return censorNumber.toString();
	}
}
