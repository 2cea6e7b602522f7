/*
 * Lists the playlist screens by title and starts the one whose row is tapped. The rows come from
 * TITLES in order, and a tap's position picks the activity from SCREENS at the same index, so the
 * two arrays are matched purely by position.
 */
package com.mivorio.dev546104.app964280;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the playlist screens' parent: lists the screens and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i is the screen that row i opens.
     */
    static final Class<?>[] SCREENS = {
            Audio524010.class,
            Audio524014.class,
            Audio524017.class,
            Audio524018.class,
            Audio524021.class,
            Audio524023.class,
            Audio524044.class,
            Audio524045.class,
            Audio524046.class,
            Audio524047.class,
            Audio524048.class,
    };
    /**
     * Must keep the order and length of SCREENS; the list shows one row per entry here, and each
     * row's position indexes SCREENS.
     */
    static final int[] TITLES = {
            R.string.Audio524010_activity_title,
            R.string.Audio524014_activity_title,
            R.string.Audio524017_activity_title,
            R.string.Audio524018_activity_title,
            R.string.Audio524021_activity_title,
            R.string.Audio524023_activity_title,
            R.string.Audio524044_activity_title,
            R.string.Audio524045_activity_title,
            R.string.Audio524046_activity_title,
            R.string.Audio524047_activity_title,
            R.string.Audio524048_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // With an id, the framework can save and restore the list's own state, such as its scroll
        // position, when the activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, tapping the third row, position 2, opens Audio524017.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
