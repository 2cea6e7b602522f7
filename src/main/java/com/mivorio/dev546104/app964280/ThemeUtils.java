package com.mivorio.dev546104.app964280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme (R.attr.toolbar_theme) for the screens' player controls: resolve
 * the theme, wrap a context in it, then read the icon colour and the inactive icon colour.
 */
class ThemeUtils {
    /** The resource id the theme attribute attr names, 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the theme themeId laid over its own, for the colour getters below. */
    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of icons and text on the toolbar: the theme's primary text colour. */
    static int getIconColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of an icon that is off: activeColor at the theme's disabled alpha. */
    static int getInactiveIconColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour the theme attribute attr names (e.g. R.attr.colorPrimary), 0 when unset. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
