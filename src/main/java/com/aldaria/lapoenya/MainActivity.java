/*
 * Builds a plain ListView from TITLES resolved to strings and, when a row is tapped, starts the
 * activity at the same position in SCREENS. The two arrays run in parallel: row i shows TITLES[i]
 * and opens SCREENS[i]. Adding a screen therefore means adding its title at the same index in
 * TITLES.
 */
package com.aldaria.lapoenya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Must keep the same length and order as TITLES: the rows come from TITLES, and the click
     * handler indexes this array by row position.
     */
    static final Class<?>[] SCREENS = {
        Audio427212.class,
        Audio427213.class,
        Audio427214.class,
        Audio427215.class,
        Audio427216.class,
        Audio427217.class,
        Audio427218.class,
        Audio427219.class,
        Audio427220.class,
        Audio427221.class,
        Audio427222.class,
        Audio427223.class,
        Audio427224.class,
        Audio427225.class,
        Audio427226.class,
        Audio427227.class,
        Audio427228.class,
        Audio427229.class,
        Audio427230.class,
    };
    private static final int[] TITLES = {
        R.string.Audio427212_activity_title,
        R.string.Audio427213_activity_title,
        R.string.Audio427214_activity_title,
        R.string.Audio427215_activity_title,
        R.string.Audio427216_activity_title,
        R.string.Audio427217_activity_title,
        R.string.Audio427218_activity_title,
        R.string.Audio427219_activity_title,
        R.string.Audio427220_activity_title,
        R.string.Audio427221_activity_title,
        R.string.Audio427222_activity_title,
        R.string.Audio427223_activity_title,
        R.string.Audio427224_activity_title,
        R.string.Audio427225_activity_title,
        R.string.Audio427226_activity_title,
        R.string.Audio427227_activity_title,
        R.string.Audio427228_activity_title,
        R.string.Audio427229_activity_title,
        R.string.Audio427230_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved each time onCreate runs, so the list shows the strings for the
        // current locale.
        String[] titles = new String[TITLES.length];
        for (int index = 0; index < TITLES.length; ++index) {
            titles[index] = getString(TITLES[index]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes SCREENS directly; row 0, for example, opens
                // Audio427212.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        // The ListView is the whole content view; no layout resource is used.
        setContentView(list);
    }
}
