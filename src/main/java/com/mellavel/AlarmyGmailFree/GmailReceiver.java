package com.mellavel.AlarmyGmailFree;

/**
 * Gmail alert helpers. Each account's saved value is kept under its name passed through
 * changeToLetterAndDigit.
 */
public class GmailReceiver {

	/**
	 * The account name with only its letters and digits, e.g. "a.b@gmail.com" gives "abgmailcom".
	 */
	public static String changeToLetterAndDigit(String name) {
		StringBuilder result = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
