// Stand-in for com.gc.materialdesign.views (not served): an on/off switch, shown as a check box.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class Switch extends CheckBox {
    public interface OnCheckListener {
        void onCheck(Switch view, boolean check);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isCheck() {
        return isChecked();
    }

    public void setOncheckListener(final OnCheckListener listener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean check) {
                listener.onCheck(Switch.this, check);
            }
        });
    }
}
