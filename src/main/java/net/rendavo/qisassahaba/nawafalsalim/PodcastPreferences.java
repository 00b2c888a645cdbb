/*
 * Settings activity that puts the preference fragment under a toolbar whose up arrow closes the
 * screen; a static helper reads the stored default play mode.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {


	protected Toolbar toolbar;


	/**
	 * DEFAULT_PLAY_MODE is the same key as the ListPreference in PodcastPreferencesFragment;
	 * STREAM is returned when nothing is stored.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode mode = PlayMode.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			String playMode = sharedPreferences.getString("DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name());
			// The stored string must be the name of a PlayMode constant, since valueOf converts it
			// directly.
			mode = PlayMode.valueOf(playMode);
		}
		return mode;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace swaps out any fragment already in the container, so only one fragment is shown
		// after the activity is recreated.
		ft.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
		ft.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up closes this activity rather than opening a parent screen.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, so the activity hands this context to AdManager.release each time it
		// leaves the screen.
		AdManager.release(this);
	}
}
