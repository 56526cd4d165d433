/*
 * Gives the edit screens a toolbar menu whose Save item runs the overridable save() and whose home
 * item only finishes. Subclasses do their checks in save() and return early to keep the screen
 * open.
 */
package com.talvenor.time4work.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.talvenor.time4work.R;

/**
 * Base of the edit screens. The Save action in the toolbar calls save(); up/home leaves without
 * saving.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Hands the launching intent back with RESULT_OK and finishes. Subclasses check and store their
	 * data, put any new id into getIntent(), and then call this last.
	 */
	protected void save() {
		setResult(RESULT_OK, getIntent());
		// setResult runs before finish so that the result is in place when the screen closes.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.base_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menSave:
			save();
			return true;
		case android.R.id.home:
			// Leaves without saving, and so without a result.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
