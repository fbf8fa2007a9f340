package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's stored settings: the context's default shared preferences. */
public final class PreferenceProvider {
	private PreferenceProvider() {
	}

	public static SharedPreferences getPreferences(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
