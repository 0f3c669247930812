/*
 * Maps device language and country strings to the enum constants, matching without regard to case.
 * getLocaleCode first tries the whole code after turning '-' into '_', then the language part
 * alone. getCountryCode only compares whole country codes.
 */
package kr.co.callalin.mdev.locale;

/**
 * The languages and countries the SDK serves. A device value that is not listed maps to English
 * (United States).
 */
public class NXLocale {

	public enum LOCALE {
		KO_KR("ko_KR", 1),
		EN_US("en_US", 2),
		JA_JP("ja_JP", 3);

		private final String localeCode;
		private final int localeCodeNumber;

		LOCALE(String localeCode, int localeCodeNumber) {
			this.localeCode = localeCode;
			this.localeCodeNumber = localeCodeNumber;
		}

		public String getLocaleCode() {
			return localeCode;
		}

		public int getLocaleCodeNumber() {
			return localeCodeNumber;
		}
	}

	public enum COUNTRY {
		Korea("KR", 1),
		UnitedStates("US", 2),
		Japan("JP", 3);

		private final String countryCode;
		private final int countryCodeNumber;

		COUNTRY(String countryCode, int countryCodeNumber) {
			this.countryCode = countryCode;
			this.countryCodeNumber = countryCodeNumber;
		}

		public String getCountryCode() {
			return countryCode;
		}

		public int getCountryCodeNumber() {
			return countryCodeNumber;
		}
	}

	/**
	 * "ko_KR" and "ko-KR" give KO_KR; a language alone ("ja") gives its first listed locale.
	 */
	public static LOCALE getLocaleCode(String locale) {
		if (locale == null) {
			return LOCALE.EN_US;
		}
		String normalized = locale.replace('-', '_');
		for (LOCALE value : LOCALE.values()) {
			if (value.getLocaleCode().equalsIgnoreCase(normalized)) {
				return value;
			}
		}
		// "en_GB" fails the exact pass; its language "en" then matches EN_US.
		String language = normalized.split("_")[0];
		for (LOCALE value : LOCALE.values()) {
			// Lower-casing lets "JA" match too; the trailing "_" keeps "k" from matching "ko_KR".
			if (value.getLocaleCode().startsWith(language.toLowerCase() + "_")) {
				return value;
			}
		}
		return LOCALE.EN_US;
	}

	public static COUNTRY getCountryCode(String country) {
		// A null country matches no code, since equalsIgnoreCase returns false for null, so it
		// falls to UnitedStates.
		for (COUNTRY value : COUNTRY.values()) {
			if (value.getCountryCode().equalsIgnoreCase(country)) {
				return value;
			}
		}
		return COUNTRY.UnitedStates;
	}
}
