/*
 * Shows the settings from the podcast_preferences resource and keeps each list preference's
 * summary equal to its chosen entry, updating it through a change listener that is registered only
 * while the fragment is resumed.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {


	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// The ListPreference keyed DEFAULT_PLAY_MODE, the key
		// PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters here to match the registration in onResume, so no summaries change while the
		// fragment is paused.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		// playModePreference is assigned only in onCreatePreferences, which must therefore run before onResume.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Registers after the summary is set, so only later changes come through the listener.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen give null, which fails the instanceof test and is ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// getEntry is the display label of the chosen value, not the stored value.
			preference.setSummary(listPreference.getEntry());
		}
	}
}
