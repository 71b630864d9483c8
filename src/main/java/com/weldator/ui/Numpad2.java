package com.weldator.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.weldator.CallActivity;
import com.weldator.WeldatorManager;
import com.weldator.core.LinphoneCore;

/**
 * The in-call keypad: each key is also sent as a tone into the call, and keeps the keypad shown
 * for another 4 seconds.
 */
public class Numpad2 extends NumpadView {
    public Numpad2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onKey(char key) {
        super.onKey(key);
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            lc.sendDtmf(key);
        }
        if (CallActivity.isActive()) {
            CallActivity.getInstance().scheduleDialpadHide();
        }
    }
}
