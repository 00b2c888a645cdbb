package net.rendavo.qisassahaba.nawafalsalim;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Receives shared-preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {


	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		final PreferenceScreen preferenceScreen = this.a.a(d_3, b());
		final PreferenceManager manager = this.a;
		boolean result = false;
		if (preferenceScreen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = preferenceScreen;
			result = true;
		}
		if (result && preferenceScreen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The key must match the one getDefaultPlayMode reads. The cast fails if that preference
		// is not a ListPreference.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so a paused fragment gets no change callbacks.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		// playModePreference is assigned only in a(), which must therefore run before onResume.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = a(key);
		// Only list preferences are handled. A null lookup result fails instanceof and is skipped.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
