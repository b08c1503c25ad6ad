// Stand-in for the phone field library, which no registry serves: only what the app calls.
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number field. The number is read in the default country (two-letter code) unless it is
 * typed with its own "+" prefix.
 */
public class PhoneEditText extends EditText {

    private String defaultCountry;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    public void setDefaultCountry(String countryCode) {
        this.defaultCountry = countryCode;
    }

    /**
     * The number in E.164 form ("+39...") when it is a valid number, else the text as typed.
     */
    public String getPhoneNumber() {
        String text = getText().toString();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(text, defaultCountry);
            if (util.isValidNumber(number))
                return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // Not a number: the text as typed.
        }
        return text;
    }
}
