/*
 * Immutable record of a country's code, name, region and whether it is the current one.
 */
package com.lib.customtools;

public class Country {
    private final String code;
    private final String country;
    private final String region;
    private final Boolean current;

    public Country(String code, String country, String region, Boolean current) {
        this.code = code;
        this.country = country;
        this.region = region;
        this.current = current;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public boolean isCurrent() {
        // Boolean.TRUE.equals avoids unboxing, so a null flag reads as false.
        return Boolean.TRUE.equals(current);
    }
}
