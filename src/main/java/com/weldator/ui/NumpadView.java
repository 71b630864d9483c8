/*
 * Builds a vertical dial pad of four rows, each with three equal-width buttons labelled from KEYS
 * in order. Every click goes through onKey, which writes the key's character into the attached
 * AddressText, replacing the selection or inserting at the cursor. Subclasses extend onKey after
 * calling super. Nothing is typed until setAddressWidget attaches a field.
 */
package com.weldator.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The dial pad: keys 1–9, *, 0 and # in four rows, each typing its character into the address
 * field at the cursor.
 */
public class NumpadView extends LinearLayout implements View.OnClickListener {
    /**
     * Row r takes indices 3r to 3r+2, so row 0 is "123" and row 3 is "*0#". The string must hold
     * twelve characters.
     */
    private static final String KEYS = "123456789*0#";
    private AddressText address;

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(context);
            for (int i = row * 3; i < row * 3 + 3; i++) {
                Button key = new Button(context);
                key.setText(KEYS.substring(i, i + 1));
                key.setOnClickListener(this);
                // Width 0 with weight 1 splits each row's width equally among its three keys.
                keys.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        onKey(((Button) v).getText().charAt(0));
    }

    protected void onKey(char key) {
        if (address == null) {
            return;
        }
        Editable text = address.getText();
        // A selection index of -1 is clamped to 0. The min and max below also cover a backward
        // selection, so a selection from 4 to 2 becomes replace(2, 4, key).
        int start = Math.max(address.getSelectionStart(), 0);
        int end = Math.max(address.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), String.valueOf(key));
    }
}
