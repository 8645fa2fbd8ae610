package com.mellavel.AlarmyGmailFree;

/**
 * Search helpers for Hangul names.
 */
public class GroupyUtils {
	private static final char HANGUL_FIRST = '\uAC00';
	private static final char HANGUL_LAST = '\uD7A3';
	// Syllables per initial consonant: 21 vowels times 28 finals.
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	private static final char[] INITIAL_SOUNDS = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	/**
	 * The text a keyword is searched in. When the keyword holds Hangul initial consonants, each
	 * Hangul syllable of value is given as its initial consonant, so "ㅎㄱ" finds "홍길동";
	 * otherwise value as it is. A null value gives "".
	 */
	public static String getHangulInitialSound(String value, String keyword) {
		if (value == null) {
			return "";
		}
		if (keyword == null || !hasInitialSound(keyword)) {
			return value;
		}
		StringBuilder result = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c >= HANGUL_FIRST && c <= HANGUL_LAST) {
				result.append(INITIAL_SOUNDS[(c - HANGUL_FIRST) / SYLLABLES_PER_INITIAL]);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static boolean hasInitialSound(String keyword) {
		for (char c : keyword.toCharArray()) {
			if (c >= 'ㄱ' && c <= 'ㅎ') {
				return true;
			}
		}
		return false;
	}
}
