// Stand-in for libphonenumber's PhoneNumberUtil under the one-letter name the app calls
// (com.google.e.a.h); hands every call on to the served com.googlecode.libphonenumber.
package com.google.e.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class h {
    private static h instance;
    private final PhoneNumberUtil util;

    private h(PhoneNumberUtil util) {
        this.util = util;
    }

    /** PhoneNumberUtil.getInstance(). */
    public static synchronized h a() {
        if (instance == null) instance = new h(PhoneNumberUtil.getInstance());
        return instance;
    }

    /** parse(number, defaultRegion). */
    public j.a_2 a(String number, String defaultRegion) throws NumberParseException {
        j.a_2 result = new j.a_2();
        util.parse(number, defaultRegion, result);
        return result;
    }

    /** format(number, format). */
    public String a(j.a_2 number, a_2 format) {
        return util.format(number, PhoneNumberUtil.PhoneNumberFormat.valueOf(format.name()));
    }

    /** isValidNumber(number). */
    public boolean b(j.a_2 number) {
        return util.isValidNumber(number);
    }

    /** getRegionCodeForCountryCode(countryCode). */
    public String b(int countryCode) {
        return util.getRegionCodeForCountryCode(countryCode);
    }

    /** getCountryCodeForRegion(regionCode). */
    public int b(String regionCode) {
        return util.getCountryCodeForRegion(regionCode);
    }

    /** PhoneNumberUtil.PhoneNumberFormat. */
    public enum a_2 { E164, INTERNATIONAL, NATIONAL }
}
