package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /** A playlist screen as small as the base allows, built the way the screens build theirs. */
    public static class Screen extends MivorioActivity {
        static String[] parents;
        boolean controlsAtSwatch;
        int swatch;
        int adLoads;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AudioTheme);
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio524017_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            controlsAtSwatch = findViewById(R.id.music_controls) instanceof LinearLayout;
            swatch = swatchColor;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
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
            return parents;
        }
    }

    private Screen start(String... parents) {
        Screen.parents = parents;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void screenGetsToolbarControlsColoursMenuAndDelayedAd() {
        Screen screen = start(Activity000.class.getName());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio524017_activity_title), toolbar.getTitle());
        assertTrue(screen.controlsAtSwatch);
        assertEquals(-1, screen.swatch);

        ShadowLooper.idleMainLooper();
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.expandActionView(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertNotNull(toolbar.getMenu().findItem(R.id.repeat_mode_single));

        assertEquals(0, screen.adLoads);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upGoesToFirstParentTheAppDeclares() {
        Screen screen = start("com.mivorio.dev546104.app964280.NoSuchScreen", Activity000.class.getName());
        assertTrue(screen.isParentReachable());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenNoParentIsDeclared() {
        Screen screen = start("com.mivorio.dev546104.app964280.NoSuchScreen");
        assertFalse(screen.isParentReachable());
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void trackInfoAndRowLayoutsInflate() {
        LayoutInflater inflater = LayoutInflater.from(start().getSupportActionBar().getThemedContext());
        View info = inflater.inflate(R.layout.audio_track_info, null);
        for (int id : new int[] {R.id.scrollview, R.id.title_text, R.id.description_heading,
                R.id.description_line, R.id.description_text}) {
            assertNotNull(info.findViewById(id));
        }
        for (int row : new int[] {R.layout.audio_list_row_audio524010, R.layout.audio_list_row_audio524014,
                R.layout.audio_list_row_audio524017, R.layout.audio_list_row_audio524018,
                R.layout.audio_list_row_audio524021, R.layout.audio_list_row_audio524023,
                R.layout.audio_list_row_audio524044, R.layout.audio_list_row_audio524045,
                R.layout.audio_list_row_audio524046, R.layout.audio_list_row_audio524047,
                R.layout.audio_list_row_audio524048}) {
            View view = inflater.inflate(row, null);
            assertNotNull(view.findViewById(R.id.row_title));
            assertNotNull(view.findViewById(R.id.row_state));
        }
    }
}
