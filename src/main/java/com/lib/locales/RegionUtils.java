package com.lib.locales;

/**
 * Server regions. The names are stored in pref_region and listed untranslated in regions_values.
 */
public class RegionUtils {
    public static final String RUSSIA = "Russia";

    public static String getRegionByCountryCode(String countryCode) {
        return "ru".equalsIgnoreCase(countryCode) ? RUSSIA : "International";
    }
}
