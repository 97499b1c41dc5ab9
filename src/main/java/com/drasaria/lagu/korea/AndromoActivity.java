package com.drasaria.lagu.korea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: it sets the screen's layout and action bar, and takes Up back to the
 * screen that lists this one.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Class names of the screens that the parent screen lists. */
	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once from onPostCreate with the theme's colorPrimary and -1 as accent. It does
	 * nothing unless a subclass overrides it.
	 */
	protected void onToolbarSwatchReady(int primary, int accent) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set after super.onCreate and before the action bar is read.
		setContentView();

		ActionBar actionBar = getSupportActionBar();

		// Themes without an action bar give null here, and then no toolbar setting applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow shows only when the parent lists this screen, which is the same
				// check onOptionsItemSelected makes.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen's views exist only now, so the toolbar colours are handed on here.
		onToolbarSwatchReady(ScreenUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up is handled here only for the home item, when a parent is declared and reachable. Every
	 * other item goes to the platform.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent up = NavUtils.getParentActivityIntent(this);

		if (item.getItemId() == android.R.id.home && up != null && isParentReachable()) {
			// CLEAR_TOP returns to the parent already on the back stack instead of stacking a new
			// copy. finish then closes this screen.
			startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen is one that its parent screen lists, so Up can lead there. */
	public static class ParentChecker {
		/**
		 * False for any activity that is not an AndromoActivity. The style argument does not
		 * affect the result.
		 */
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && Arrays.asList(((AndromoActivity)activity)
					.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
