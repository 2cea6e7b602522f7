package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** The up-navigation rule's other branch; the screens' own tests go up to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /** A screen whose parents the app does not declare. */
    public static class Screen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setTheme(R.style.AudioTheme);
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentReachabilityChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.mivorio.dev546104.app964280.NoSuchScreen"};
        }
    }

    @Test
    public void noUpWhenNoParentIsDeclared() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(screen.isParentReachable());
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
