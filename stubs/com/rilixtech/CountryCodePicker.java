package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the CountryCodePicker view library, which no registry here serves: only the members
 * that RegistrationActivity calls. It shows the chosen phone code, "+91" for 91; it has no country
 * list and no flags.
 */
public class CountryCodePicker extends TextView {
    private int phoneCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountryForPhoneCode(int phoneCode) {
        this.phoneCode = phoneCode;
        setText(getSelectedCountryCodeWithPlus());
    }

    public void showFlag(boolean showFlag) {
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + phoneCode;
    }
}
