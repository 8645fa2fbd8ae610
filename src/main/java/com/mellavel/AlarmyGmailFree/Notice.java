package com.mellavel.AlarmyGmailFree;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Version history. Once shown, true is stored under the help key, so Alarmy does not open it again
 * until the next version change clears the key.
 */
public class Notice extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setText(R.string.notice_text);
		setContentView(text);

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean(getResources().getString(R.string.config_help_version_history_key), true).commit();
	}
}
