// Stand-in for the WheelPicker fork's WheelItem: a label with an optional icon, shown by WheelPicker; not the real library.
package com.aigestudio.wheelpicker;

import android.graphics.drawable.Drawable;

public class WheelItem {

    final String text;
    final Drawable icon;

    public WheelItem(String text) {
        this(text, null);
    }

    public WheelItem(String text, Drawable icon) {
        this.text = text != null ? text : "";
        this.icon = icon;
    }
}
