package com.mivorio.dev546104.app964280;

import android.content.Context;

/**
 * The app's name for the share text (R.string.listening_to).
 */
class AppNameResolver {
    /** The id of the app's name (its label string); the screens resolve it once. */
    static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id resolveId gave. */
    static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
