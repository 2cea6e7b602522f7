/*
 * Resolves the app's launcher activity from the manifest's MAIN and LAUNCHER entry and starts it.
 * It then prints each entry of the activity's list and checks that the list has one row per class
 * in Activity000.SCREENS.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Starts the app from its launcher entry in the manifest and prints the screens it lists. */
    @Test
    public void startsFromManifestAndListsScreens() throws Exception {
        // Setting the package limits the match to this app's own launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        System.out.println("Launcher " + launcher.getSimpleName() + " shows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
    }
}
