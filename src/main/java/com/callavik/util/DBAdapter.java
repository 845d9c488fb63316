/*
 * Keeps the app's stored data in one SQLite database behind a single shared adapter. The open
 * helper creates three tables on first use: favorites keyed by station id, a skip count and first
 * skip time per station, and a one-row settings table. Each read closes its cursor in a finally
 * block. The settings methods all address the row with id 1 that onCreate inserts.
 */
package com.callavik.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavik.vo.Setting;
import com.callavik.vo.SkipInfo;
import com.callavik.vo.Station;
import com.callavik.vo.StationInfo;

import java.util.Vector;

/**
 * The app's database: favorite stations, the skips of each station, and the settings with the
 * default station.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "callavik.db";
	private static final int DATABASE_VERSION = 1;

	private static DBAdapter instance;

	private final Context context;
	private final SQLiteOpenHelper helper;

	private DBAdapter(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE favorite (station_id TEXT PRIMARY KEY, name TEXT, slogan TEXT)");
				db.execSQL("CREATE TABLE skip_info (station_id INTEGER PRIMARY KEY, skip_times INTEGER, first_skip_time INTEGER)");
				db.execSQL("CREATE TABLE setting (id INTEGER PRIMARY KEY, audio_flag INTEGER, default_station_id TEXT, default_station_name TEXT)");
				// The settings row exists from the start with audio off and no default station, so
				// getSetting, getDefaultStation and saveDefaultStation can all address id 1
				// without inserting it.
				db.execSQL("INSERT INTO setting (id, audio_flag) VALUES (1, 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DBAdapter getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The adapter is rebuilt only when the application context differs from the one held, so
		// callers share one helper whatever context they pass.
		if (instance == null || instance.context != app) {
			instance = new DBAdapter(app);
		}
		return instance;
	}

	public boolean isStationExistFavorite(String stationId) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT 1 FROM favorite WHERE station_id = ?",
				new String[] { stationId });
		try {
			// A row found means the station is a favorite; the query selects only a constant 1.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public boolean saveFavorite(StationInfo stationInfo) {
		ContentValues values = new ContentValues();
		values.put("station_id", stationInfo.getStationId());
		values.put("name", stationInfo.getName());
		values.put("slogan", stationInfo.getStationSlogan());
		// insertOrThrow throws when the station_id is already saved, since the primary key allows
		// one row per station.
		return helper.getWritableDatabase().insertOrThrow("favorite", null, values) != -1;
	}

	public void deleteFavorite(String stationId) {
		helper.getWritableDatabase().delete("favorite", "station_id = ?", new String[] { stationId });
	}

	public Vector<String> getFavStationsId() {
		Vector<String> ids = new Vector<String>();
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT station_id FROM favorite", null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	public SkipInfo getSkipInfoByStationId(String stationId) {
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT skip_times, first_skip_time FROM skip_info WHERE station_id = ?", new String[] { stationId });
		try {
			// A station with no skip row gives null. The id is parsed as an int because the column
			// is INTEGER, so a matched id that is not a number throws.
			if (!c.moveToFirst()) {
				return null;
			}
			SkipInfo skipInfo = new SkipInfo();
			skipInfo.setStationId(Integer.parseInt(stationId));
			skipInfo.setSkipTimes(c.getInt(0));
			skipInfo.setFirstSkipTime(c.getLong(1));
			return skipInfo;
		} finally {
			c.close();
		}
	}

	public void saveOrUpdateSkipInfo(SkipInfo skipInfo) {
		ContentValues values = new ContentValues();
		values.put("station_id", skipInfo.getStationId());
		values.put("skip_times", skipInfo.getSkipTimes());
		values.put("first_skip_time", skipInfo.getFirstSkipTime());
		// Replacing on the primary key keeps one row per station: a second save for station 42
		// overwrites the first one's count and time.
		helper.getWritableDatabase().replaceOrThrow("skip_info", null, values);
	}

	public Setting getSetting() {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT audio_flag FROM setting WHERE id = 1", null);
		try {
			Setting setting = new Setting();
			// Audio is on only for a stored 1; 0, any other value or a missing row gives false.
			setting.setAudioFlag(c.moveToFirst() && c.getInt(0) == 1);
			return setting;
		} finally {
			c.close();
		}
	}

	/**
	 * The default station, or null when none is set.
	 */
	public Station getDefaultStation() {
		// The IS NOT NULL filter makes the fresh settings row, which has no default yet, return no
		// row and so null.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT default_station_id, default_station_name FROM setting WHERE id = 1 AND default_station_id IS NOT NULL",
				null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Station station = new Station();
			station.setStationId(c.getString(0));
			station.setStationName(c.getString(1));
			return station;
		} finally {
			c.close();
		}
	}

	public void saveDefaultStation(Station station) {
		ContentValues values = new ContentValues();
		values.put("default_station_id", station.getStationId());
		values.put("default_station_name", station.getStationName());
		// Updates in place and relies on the row that onCreate inserted; with no such row nothing
		// is saved.
		helper.getWritableDatabase().update("setting", values, "id = 1", null);
	}
}
