/*
 * Shows the how-to-use string resource as the whole screen, in one TextView built in code with no
 * layout file.
 */
package com.mellavel.AlarmyGmailFree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * How to use the app.
 */
public class HowTo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setText(R.string.how_to_use_text);
		setContentView(text);
	}
}
