// Stand-in for libphonenumber's Phonenumber under the one-letter name the app calls
// (com.google.e.a.j): its PhoneNumber (a_2) is the served class, with a() = getCountryCode().
package com.google.e.a;

import com.google.i18n.phonenumbers.Phonenumber;

public final class j {
    private j() {
    }

    public static class a_2 extends Phonenumber.PhoneNumber {
        public int a() {
            return getCountryCode();
        }
    }
}
