/*
 * Builds the launcher list from the activity_000_classes array of full class names. Each title
 * comes from a string resource named after the class's simple name, and a tap starts the class at
 * the tapped position.
 */
package com.drasaria.lagu.korea;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by title and opens the chosen one. */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] screens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screens = getResources().getStringArray(R.array.activity_000_classes);

		String[] titles = new String[screens.length];

		for (int i = 0; i < screens.length; i++) {
			// For example, "com.drasaria.lagu.korea.Audio485443" gives "Audio485443", so the title
			// is looked up as "Audio485443_activity_title".
			String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);

			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string",
					getPackageName()));
		}

		ListView list = new ListView(this);

		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Titles were built in the same order as screens, so the list position indexes the class
		// name directly.
		startActivity(new Intent().setClassName(this, screens[position]));
	}
}
