/*
 * Lists the titles array in a plain list and, on a tap, starts the activity whose class name sits
 * at the same position in the classes array.
 */
package com.privinor.ostnaruto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the one tapped.
 */
public class Dashboard000 extends ActionBarListDashboardActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.activity_000_item_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// The arrays are parallel: the classes array needs an entry for every title, or a tap past
		// its end throws.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.activity_000_item_classes)[position]));
	}
}
