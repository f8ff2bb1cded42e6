// Stand-in for com.gc.materialdesign.views (not served): a card, a container for its children.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class Card extends RelativeLayout {
    public Card(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
