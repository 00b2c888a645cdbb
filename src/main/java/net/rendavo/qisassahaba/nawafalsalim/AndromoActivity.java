/*
 * Base screen: onCreate sets the subclass's layout, then makes its Toolbar the action bar and
 * turns on the Up arrow according to the subclass's answers, and an Up press later opens the first
 * named parent screen. Subclasses answer the abstract questions; the base calls setContentView,
 * isToolbarEnabled and isParentReachable during onCreate, and getParentClassNamesArray when Up is
 * pressed.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: each sets its own layout, and may make its Toolbar the action bar
 * and go Up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the screen's layout, which holds the Toolbar with id toolbar.
	 */
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, because the toolbar lives in the layout that this
		// call sets.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without the toolbar id keeps whatever action bar the theme provides, which
			// may be none.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// The arrow appears only when a bar exists and a parent can be reached, which is the same
		// parent check that onOptionsItemSelected makes.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Called when ads may load after the screen has shown.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the colour picked for the toolbar, -1 for none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			// With no action bar, the activity's own title is set instead.
			setTitle(titleId);
		}
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu once it has inflated its items; showMenu says
	 * whether the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the first parent screen, reusing it when it is still in the task.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP finishes the screens above a parent that is already in the
			// task and hands it this intent through onNewIntent instead of creating it again.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
