// Stand-in for com.hbb20.CountryCodePicker (the served build is AndroidX): a TextView usable in
// layouts that shows the selected country calling code, e.g. "+82". The country is the one of the
// view's text when the layout gives one (android:text="+82"), else the device locale's country.
// registerCarrierNumberEditText binds the number field: a number typed there with a leading
// "+<country code>" selects that country.
package com.hbb20;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().toString().replaceAll("[^0-9]", "").isEmpty()) {
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
            setText("+" + (code == 0 ? 1 : code));
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + getText().toString().replaceAll("[^0-9]", "");
    }

    public void registerCarrierNumberEditText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = s.toString().trim();
                if (!number.startsWith("+")) return;
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                String digits = number.replaceAll("[^0-9]", "");
                for (int length = 1; length <= 3 && length <= digits.length(); length++) {
                    int code = Integer.parseInt(digits.substring(0, length));
                    if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(util.getRegionCodeForCountryCode(code))
                            && !"ZZ".equals(util.getRegionCodeForCountryCode(code))) {
                        setText("+" + code);
                        s.replace(0, s.length(), digits.substring(length));
                        return;
                    }
                }
            }
        });
    }
}
