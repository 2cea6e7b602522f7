/*
 * Runs SetRingtoneService on an ASSET item named missing.mp3 and expects it to answer with a local
 * ERROR broadcast whose message names the track's title and the alarm sound type.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error path of the service the screens' setSoundAs starts: a track that cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of this service's actions and extras; the error message extra uses a separate
     * app-wide key.
     */
    private static final String P = "com.mivorio.dev546104.app964280.SetRingtoneService.";

    @Test
    public void reportsATrackThatCannotBeRead() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> replies = new ArrayList<>();
        // RINGTONE_SET is registered too, so a success reply would be recorded and would fail the
        // action check below.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio524018");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Robolectric only records the start; the recorded intent is then used to build the
        // service.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent runs here on the test thread, so the reply is queued before the looper
        // idles.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "ERROR", replies.get(0).getAction());
        // The message is built from the item's title "Missing" and the TYPE_ALARM sound type.
        assertEquals("Unable to set Missing as the alarm sound",
                replies.get(0).getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE"));
    }
}
