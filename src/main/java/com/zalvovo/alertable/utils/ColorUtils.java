package com.zalvovo.alertable.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The same colour with its alpha set to the given fraction (0 to 1).
     */
    public static int setColorAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
