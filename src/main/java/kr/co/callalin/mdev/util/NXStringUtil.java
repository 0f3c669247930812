package kr.co.callalin.mdev.util;

import java.util.regex.Pattern;

public class NXStringUtil {
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

	/**
	 * Null and the empty string both count as null.
	 */
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotNull(String value) {
		return !isNull(value);
	}

	public static boolean isNumeric(String value) {
		if (isNull(value)) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isValidEmail(String email) {
		return isNotNull(email) && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Keeps the first two characters of the local part and the domain: "abcdef@mail.com" gives
	 * "ab****@mail.com". A value without '@' is returned as it is.
	 */
	public static String getMaskedEmail(String email) {
		if (isNull(email) || email.indexOf('@') < 0) {
			return email;
		}
		int at = email.indexOf('@');
		int shown = Math.min(2, at);
		StringBuilder masked = new StringBuilder(email.substring(0, shown));
		for (int i = shown; i < at; i++) {
			masked.append('*');
		}
		return masked.append(email.substring(at)).toString();
	}
}
