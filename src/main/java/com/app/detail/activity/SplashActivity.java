/*
 * Shows the splash layout with a version label for 1000 ms, then finishes itself and opens
 * MainActivity. The pending jump is cancelled if the activity is destroyed first.
 */
package com.app.detail.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.util.ShareUtils;

public class SplashActivity extends BaseActivity {
	
	private Runnable jumpRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
			navigateTo(MainActivity.class, null);
		}
	};
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar_primary);
		TextView versionLabel = findViewById(R.id.tv_app_version);
        versionLabel.setText("1.1.1");
		handler.postDelayed(jumpRunnable, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without removing the callback, the Handler would still finish and navigate after the
		// splash was destroyed, for example after a back press within the first second.
		handler.removeCallbacks(jumpRunnable);
	}
}
