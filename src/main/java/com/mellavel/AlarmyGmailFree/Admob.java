package com.mellavel.AlarmyGmailFree;

/**
 * The ad unit the settings screen's banner is requested under.
 */
public class Admob {
	public static final String ADMOB_ID = "alarmy-settings-banner";
}
