package com.weldator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.weldator.WeldatorActivity;

/**
 * The number field. A typed number is dialed after the main screen's country code; a number that
 * already is a full address ("+…", "00…" or "sip:…") is dialed as it is.
 */
public class AddressText extends EditText {
    private String displayedName;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumber(String number) {
        setText(number);
    }

    /**
     * A name belongs to the text that was set with it: any change of the text (setNumber, the dial
     * pad, erase) drops it; setDisplayedName after setNumber gives the new one.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        displayedName = null;
    }

    public String getNumber() {
        String text = getText().toString();
        if (text.isEmpty() || text.startsWith("+") || text.startsWith("00") || text.startsWith("sip:")
                || !WeldatorActivity.isRunning()) {
            return text;
        }
        String countryCode = WeldatorActivity.getInstance().countryCodeText.getText().toString();
        return countryCode.startsWith("+") ? countryCode + text : text;
    }

    public void setDisplayedName(String name) {
        displayedName = name;
    }

    public String getDisplayedName() {
        return displayedName;
    }
}
