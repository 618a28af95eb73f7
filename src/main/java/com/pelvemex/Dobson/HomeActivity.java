/*
 * Builds its screen in code: a vertical layout that holds a toolbar serving as the action bar and
 * a list of section titles. SECTIONS and TITLES are parallel arrays, so the title at a list
 * position names the class opened for that position, and both arrays must keep the same length and
 * order. Market235356 is not started as an activity but through its runIntent method.
 */
package com.pelvemex.Dobson;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The app's start: lists the top-level sections by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity
	implements AdapterView.OnItemClickListener
{
	private static final Class<?>[] SECTIONS = { Podcast30812.class, Podcast30813.class, Market235356.class };
	private static final int[] TITLES = { R.string.Podcast30812_activity_title,
		R.string.Podcast30813_activity_title, R.string.Market235356_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundResource(R.color.primary);
		toolbar.setTitleTextColor(Color.WHITE);
		layout.addView(toolbar);
		setSupportActionBar(toolbar);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		layout.addView(list);
		setContentView(layout);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes SECTIONS directly, which only works because the adapter was built from
		// TITLES in the same order.
		if (SECTIONS[position] == Market235356.class)
			new Market235356().runIntent(this);
		else
			startActivity(new Intent(this, SECTIONS[position]));
	}
}
