/*
 * Keeps the app's local data in one SQLite database: key/value settings, a single user row, recent
 * calls, a list of other apps and call-rate prefixes. A caller creates the adapter and must call
 * open() before any data method, since each one uses the database handle that open() sets. The
 * caller calls close() when done. Rows come back as String maps keyed by column name, one map per
 * row.
 */
package com.rennovik.android.wepayyou.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class WizardDbAdapter {

	public static final String KEY_ROWID = "_id";

	public static final String KEY_ORIGNUM = "orignum";
	public static final String KEY_FINALNUM = "finalnum";

	public static final String KEY_STARTTIME = "startdt";

	/**
	 * The alias keeps the column named startdt in the result, so callers read the formatted time
	 * under the same key as the stored time.
	 */
	public static final String KEY_ST_LONG = "strftime('%d/%m/%Y %H:%M:%S',start"
			+ "dt) AS startdt";
	public static final String KEY_ST_SHORT = "strftime('%d/%m/%Y',sta"
			+ "rtdt) AS startdt";

	public static final String KEY_USER_BALANCE = "balanceTotal";
	public static final String KEY_USER_CALLS = "callsTotal";
	public static final String KEY_USER_DURATION = "durationTotal";
	public static final String KEY_USER_ACCRUE_TOTAL = "balanceAccruedTotal";
	public static final String KEY_USER_ACCRUE_CURRENT = "balanceAccruedCurrent";

	private static final String DATABASE_NAME = "wepayyou_data.db";
	private static final String CALLS_TABLE = "recentCalls";
	private static final String SETTINGS_TABLE = "applicationSettings";
	private static final String USER_TABLE = "userData";
	private static final String APPS_TABLE = "otherApps";
	private static final String RATES_TABLE = "prefixes";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all
	 * stored data.
	 */
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every value is stored as TEXT, including amounts and flags, so readers convert values
		 * themselves.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "settingName TEXT NOT NULL, " + "settingValue TEXT NOT NULL"
					+ ");");
			db.execSQL("CREATE TABLE " + USER_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "userId TEXT NOT NULL, " + "userCLI TEXT NOT NULL, "
					+ KEY_USER_ACCRUE_TOTAL + " TEXT NOT NULL, "
					+ KEY_USER_ACCRUE_CURRENT + " TEXT NOT NULL, "
					+ KEY_USER_BALANCE + " TEXT NOT NULL, "
					+ KEY_USER_CALLS + " TEXT NOT NULL, " + KEY_USER_DURATION
					+ " TEXT NOT NULL, " + "loggedIn TEXT NOT NULL, "
					+ "userCanWithdraw TEXT NOT NULL, "
					+ "pendingWithdrawal TEXT NOT NULL);");
			db.execSQL("CREATE TABLE " + CALLS_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ORIGNUM
					+ " TEXT NOT NULL, " + KEY_FINALNUM + " TEXT NOT NULL, "
					+ KEY_STARTTIME + " DATETIME);");
			db.execSQL("CREATE TABLE " + APPS_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "displayName TEXT NOT NULL, " + "iconPath TEXT NOT NULL, "
					+ "destination TEXT NOT NULL);");
			db.execSQL("CREATE TABLE " + RATES_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "areaCode TEXT NOT NULL, " + "rate TEXT NOT NULL" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped before onCreate runs again.
			db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CALLS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + APPS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RATES_TABLE);
			onCreate(db);
		}
	}

	public WizardDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * getWritableDatabase creates the tables on first use through DatabaseHelper.onCreate. It can
	 * throw SQLException if the database cannot be opened.
	 */
	public WizardDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes mDb, so using the adapter again needs another open() call.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Gives local time in the same yyyy-MM-dd HH:mm:ss pattern that Validator.convertStringToDate
	 * parses and that SQLite strftime accepts.
	 */
	private String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Deleting every row with this name before inserting keeps at most one row per setting, so a
	 * later fetch sees only the newest value. Returns the new row id, or -1 if the insert fails.
	 */
	public long applicationSettingSet(String strSetting, String strValue) {
		mDb.delete(SETTINGS_TABLE, "settingName = ?",
				new String[] { strSetting });
		ContentValues cValues = new ContentValues();
		cValues.put("settingName", strSetting);
		cValues.put("settingValue", strValue);
		return mDb.insert(SETTINGS_TABLE, null, cValues);
	}

	public boolean applicationSettingUnset(String strSetting) {
		return mDb.delete(SETTINGS_TABLE, "settingName = ?",
				new String[] { strSetting }) > 0;
	}

	public boolean applicationSettingsUnset() {
		return mDb.delete(SETTINGS_TABLE, null, null) > 0;
	}

	/**
	 * Returns null when no row matches; LIMIT 1 means the loop body runs at most once.
	 */
	public String applicationSettingFetch(String strSetting) {
		String strValue = null;
		Cursor c = mDb.rawQuery("SELECT settingValue FROM " + SETTINGS_TABLE
				+ " WHERE settingName= ? LIMIT 1", new String[] { strSetting });
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				strValue = c.getString(0);
			}
		}
		c.close();
		return strValue;
	}

	/**
	 * For example, with no row named "x", applicationSettingOptFetch("x", "d") returns "d".
	 */
	public String applicationSettingOptFetch(String strSetting,
			String strDefault) {
		String strValue = applicationSettingFetch(strSetting);
		return (strValue != null ? strValue : strDefault);
	}

	/**
	 * Removes any existing user first, so the table holds at most one row. A leading minus is
	 * stripped from the accrued values, so "-150" is stored as "150", while total is stored as
	 * given. The call, duration and withdrawal fields start at "0".
	 */
	public long userDataSet(String id, String cli, String accruedCurrent,
			String accruedTotal, String total, String loggedIn) {
		mDb.delete(USER_TABLE, null, null);
		ContentValues cValues = new ContentValues();
		cValues.put("userID", id);
		cValues.put("userCLI", cli);
		cValues.put(KEY_USER_ACCRUE_CURRENT,
				accruedCurrent.startsWith("-") ? accruedCurrent.substring(1)
						: accruedCurrent);
		cValues.put(KEY_USER_ACCRUE_TOTAL,
				accruedTotal.startsWith("-") ? accruedTotal.substring(1)
						: accruedTotal);
		cValues.put(KEY_USER_BALANCE, total);
		cValues.put("loggedIn", loggedIn);
		cValues.put(KEY_USER_CALLS, "0");
		cValues.put(KEY_USER_DURATION, "0");
		cValues.put("userCanWithdraw", "0");
		cValues.put("pendingWithdrawal", "0");
		return mDb.insert(USER_TABLE, null, cValues);
	}

	/**
	 * There is no WHERE clause, so every user row gets the value, which under the single-row rule
	 * means the current user. key must be a column name of the user table. Returns true when a row
	 * changed, and false when no user is stored.
	 */
	public boolean userDataUpdate(String key, String value) {
		ContentValues cValues = new ContentValues();
		cValues.put(key, value);
		return mDb.update(USER_TABLE, cValues, null, null) > 0;
	}

	/**
	 * Returns an empty map when no user is stored.
	 */
	public HashMap<String, String> userDataFetchAll() {
		HashMap<String, String> userData = new HashMap<String, String>();
		Cursor c = mDb.rawQuery("SELECT * FROM " + USER_TABLE + " LIMIT 1",
				null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				userData.put(c.getColumnName(i), c.getString(i));
			}
		}
		c.close();
		return userData;
	}

	public boolean userDataRemove() {
		return mDb.delete(USER_TABLE, null, null) > 0;
	}

	/**
	 * Only the exact text "Y" counts as logged in; with no user row the default "N" stays and the
	 * result is false.
	 */
	public boolean isUserLoggedIn() {
		String loggedIn = "N";
		Cursor c = mDb.rawQuery("SELECT loggedIn FROM " + USER_TABLE
				+ " LIMIT 1", null);
		while (c.moveToNext()) {
			loggedIn = c.getString(0);
		}
		c.close();
		return "Y".equals(loggedIn);
	}

	public long createRecentCall(String strOrigNum, String strFinalNum) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ORIGNUM, strOrigNum);
		initialValues.put(KEY_FINALNUM, strFinalNum);
		initialValues.put(KEY_STARTTIME, getDateTime());
		return mDb.insert(CALLS_TABLE, null, initialValues);
	}

	public boolean deleteRecentCall(long rowId) {
		// rowId is a long, so it is written straight into the WHERE clause with no bind argument.
		return mDb.delete(CALLS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteAllRecentCalls() {
		// The where clause "1" matches every row; the result is true only if at least one call was
		// removed.
		return mDb.delete(CALLS_TABLE, "1", null) > 0;
	}

	/**
	 * Newest calls come first because _id grows with each insert; the start time is given as
	 * day/month/year only.
	 */
	public ArrayList<HashMap<String, String>> fetchAllRecentCalls() {
		ArrayList<HashMap<String, String>> calls = new ArrayList<HashMap<String, String>>();
		Cursor c = mDb.query(CALLS_TABLE, new String[] { KEY_ROWID,
				KEY_ORIGNUM, KEY_FINALNUM, KEY_ST_SHORT }, null, null, null,
				null, KEY_ROWID + " DESC");
		while (c.moveToNext()) {
			HashMap<String, String> call = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				call.put(c.getColumnName(i), c.getString(i));
			}
			calls.add(call);
		}
		c.close();
		return calls;
	}

	/**
	 * Works like fetchAllRecentCalls but for one row and with the time of day included; an unknown
	 * rowId gives an empty map.
	 */
	public HashMap<String, String> fetchRecentCall(long rowId) {
		HashMap<String, String> call = new HashMap<String, String>();
		Cursor c = mDb.query(true, CALLS_TABLE, new String[] { KEY_ROWID,
				KEY_ORIGNUM, KEY_FINALNUM, KEY_ST_LONG }, KEY_ROWID + "="
				+ rowId, null, null, null, null, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				call.put(c.getColumnName(i), c.getString(i));
			}
		}
		c.close();
		return call;
	}

	public long appAdd(String name, String iconPath, String destination) {
		ContentValues cValues = new ContentValues();
		cValues.put("displayName", name);
		cValues.put("iconPath", iconPath);
		cValues.put("destination", destination);
		return mDb.insert(APPS_TABLE, null, cValues);
	}

	/**
	 * Each map has the keys _id, displayName, iconPath and destination.
	 */
	public ArrayList<HashMap<String, String>> appsFetch() {
		ArrayList<HashMap<String, String>> apps = new ArrayList<HashMap<String, String>>();
		Cursor c = mDb.rawQuery("SELECT * FROM " + APPS_TABLE, null);
		while (c.moveToNext()) {
			HashMap<String, String> app = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				app.put(c.getColumnName(i), c.getString(i));
			}
			apps.add(app);
		}
		c.close();
		return apps;
	}

	public boolean appsRemoveAll() {
		return mDb.delete(APPS_TABLE, null, null) > 0;
	}

	public boolean ratesRemoveAll() {
		return mDb.delete(RATES_TABLE, null, null) > 0;
	}

	public long rateAdd(String areaCode, String rate) {
		ContentValues cValues = new ContentValues();
		cValues.put("areaCode", areaCode);
		cValues.put("rate", rate);
		return mDb.insert(RATES_TABLE, null, cValues);
	}

	/**
	 * rate is TEXT, so it is ordered as a number. With no rows the result is "0.5 ppm". The sign
	 * is dropped and one decimal is kept, e.g. "-2" gives "2.0 ppm".
	 */
	public String ratesBestFetch() {
		String rateText = "0.5";
		Cursor c = mDb.rawQuery("SELECT rate FROM " + RATES_TABLE
				+ " ORDER BY CAST(rate AS REAL) LIMIT 1", null);
		while (c.moveToNext()) {
			rateText = c.getString(0);
		}
		c.close();
		String ratePM = "0.5 ppm";
		// A stored rate that is not a number leaves the "0.5 ppm" default in place.
		try {
			double rate = Math.abs(Double.valueOf(rateText));
			ratePM = String.format(Locale.ENGLISH, "%.1f", rate) + " ppm";
		} catch (Exception e) {
			;
		}
		return ratePM;
	}
}
