/*
 * Folds text for accent-insensitive comparison by lowercasing it and then mapping each accented
 * letter to one base letter through a static table. The table is built once, when the class loads,
 * and only read afterwards.
 */
package cz.rennetro.android.apczlib.str;

import java.util.HashMap;

public class clearString {
	
	/**
	 * Holds only lowercase keys, which is enough because clear lowercases its input before the
	 * lookup.
	 */
	private static final HashMap<Character,Character> mCharMap = buildCharMap();
	
	// Lowercases the text and replaces accented letters with their plain base letter.
	public static String clear(String in_str) {
		if (in_str == null) return in_str;
		// toLowerCase uses the default locale; under a Turkish locale, 'I' becomes 'ı', which the
		// map then turns into 'i'.
		String in = in_str.toLowerCase();
		String out = new String();
		int len = in.length();
		// Works per UTF-16 char, and characters without a map entry are copied unchanged. Example:
		// "Čížek" becomes "čížek" and then "cizek".
		for (int i = 0; i < len; i++) {
			if (mCharMap.containsKey(in.charAt(i))) {
				Character replacement = mCharMap.get(in.charAt(i));
				out += replacement;
			}
			else {
				out += in.charAt(i);
			}
		}
		return out;
	}
	
	/**
	 * Each key maps to exactly one base letter, so ligatures shrink: 'æ' becomes "a", not "ae",
	 * and 'œ' becomes "o".
	 */
	private static HashMap<Character,Character> buildCharMap() {
		HashMap<Character,Character> map = new HashMap<Character,Character>();
		map.put('á', 'a');
		map.put('ǎ', 'a');
		map.put('à', 'a');
		map.put('â', 'a');
		map.put('ã', 'a');
		map.put('ä', 'a');
		map.put('å', 'a');
		map.put('ā', 'a');
		map.put('ă', 'a');
		map.put('ą', 'a');
		map.put('æ', 'a');
		map.put('ć', 'c');
		map.put('č', 'c');
		map.put('ç', 'c');
		map.put('ĉ', 'c');
		map.put('ċ', 'c');
		map.put('ď', 'd');
		map.put('đ', 'd');
		map.put('é', 'e');
		map.put('ě', 'e');
		map.put('è', 'e');
		map.put('ê', 'e');
		map.put('ë', 'e');
		map.put('ē', 'e');
		map.put('ĕ', 'e');
		map.put('ė', 'e');
		map.put('ę', 'e');
		map.put('ǵ', 'g');
		map.put('ǧ', 'g');
		map.put('ĝ', 'g');
		map.put('ğ', 'g');
		map.put('ġ', 'g');
		map.put('ģ', 'g');
		map.put('ȟ', 'h');
		map.put('ĥ', 'h');
		map.put('ħ', 'h');
		map.put('í', 'i');
		map.put('ǐ', 'i');
		map.put('ì', 'i');
		map.put('î', 'i');
		map.put('ï', 'i');
		map.put('ĩ', 'i');
		map.put('ī', 'i');
		map.put('ĭ', 'i');
		map.put('į', 'i');
		map.put('ı', 'i');
		map.put('ǰ', 'j');
		map.put('ĵ', 'j');
		map.put('ḱ', 'k');
		map.put('ǩ', 'k');
		map.put('ķ', 'k');
		map.put('ĸ', 'k');
		map.put('ĺ', 'l');
		map.put('ľ', 'l');
		map.put('ļ', 'l');
		map.put('ŀ', 'l');
		map.put('ł', 'l');
		map.put('ḿ', 'm');
		map.put('ń', 'n');
		map.put('ň', 'n');
		map.put('ñ', 'n');
		map.put('ņ', 'n');
		map.put('ŉ', 'n');
		map.put('ŋ', 'n');
		map.put('ó', 'o');
		map.put('ǒ', 'o');
		map.put('ò', 'o');
		map.put('ô', 'o');
		map.put('õ', 'o');
		map.put('ö', 'o');
		map.put('ø', 'o');
		map.put('ō', 'o');
		map.put('ŏ', 'o');
		map.put('ő', 'o');
		map.put('œ', 'o');
		map.put('ŕ', 'r');
		map.put('ř', 'r');
		map.put('ŗ', 'r');
		map.put('ś', 's');
		map.put('š', 's');
		map.put('ŝ', 's');
		map.put('ş', 's');
		map.put('ť', 't');
		map.put('ţ', 't');
		map.put('ŧ', 't');
		map.put('ú', 'u');
		map.put('ǔ', 'u');
		map.put('ů', 'u');
		map.put('ù', 'u');
		map.put('û', 'u');
		map.put('ü', 'u');
		map.put('ũ', 'u');
		map.put('ū', 'u');
		map.put('ŭ', 'u');
		map.put('ű', 'u');
		map.put('ų', 'u');
		map.put('ẃ', 'w');		
		map.put('ŵ', 'w');
		map.put('ý', 'y');
		map.put('ÿ', 'y');
		map.put('ŷ', 'y');
		map.put('ź', 'z');
		map.put('ž', 'z');
		map.put('ż', 'z');
		return map;
	}
}
