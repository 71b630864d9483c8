/*
 * Closes any screen opened before the app is ready, starting the service, or the startup screen if
 * the manager is missing, with the same intent.
 */
package com.weldator;

import android.app.Activity;
import android.os.Bundle;

public class WeldatorBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!WeldatorService.isRunning()) {

			finish();
			startService(getIntent().setClass(this, WeldatorService.class));
			return;
		}

		if (!WeldatorManager.isCreated()) {

			finish();
			startActivity(getIntent().setClass(this,
					WeldatorStartupActivity.class));
		}

	}
}
