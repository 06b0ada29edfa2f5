/*
 * Stores string preferences in one SharedPreferences file named AppName plus PREFERENCE_GROUP,
 * through a lazily created single instance behind the static Preference_Get and Preference_Set.
 * GUIDForThisUser builds a random id once, saves it under "VIEWER_ID", and caches it in guid_id
 * for later calls.
 */
package com.peldarel.skyfi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Random;

public class AppSettings {
	private static AppSettings instance = null;

	private static String PREFERENCE_GROUP = "_TEST_ONLY_001";

	static String guid_id = null; // Randomly generated unique identification
							// for this 'user'

	private final SharedPreferences prefs;

	public AppSettings() {
		prefs = AppPeldarel.thisApp.getApplicationContext().getSharedPreferences(
				AppPeldarel.AppName + PREFERENCE_GROUP, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Created lazily on first use. This needs AppPeldarel.thisApp to be set already.
	 */
	private static synchronized AppSettings getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	static String Preference_Get(String key) {
		return getInstance().getPref(key);
	}

	static void Preference_Set(String key, String data) {
		getInstance().setPref(key, data);
	}

	public static String GUIDForThisUser() {

		if (guid_id != null)
			return guid_id;

		String idCode = "VIEWER_ID";

		guid_id = Preference_Get(idCode);
		if (StdUtils.StringIsEmpty(guid_id)) {
			// 6 bytes are 48 bits, which encode to exactly 8 Base64 characters, so there is no
			// padding, and URL_SAFE uses '-' and '_'.
			final int size_bytes = 6;
			byte[] data = new byte[size_bytes];
			Random rand = new Random();
			rand.nextBytes(data);

			guid_id = Base64.encodeToString(data,
					Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

			// Saved so later launches reuse the same id instead of generating a new one.
			Preference_Set(idCode, guid_id);
		}

		return guid_id;
	}

	private String getPref(String key) {
		// An absent key returns "".
		return prefs.getString(key, "");
	}

	private void setPref(String key, String data) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, data);
		// commit writes synchronously, and its boolean result is not checked.
		e.commit();
	}
}
