/*
 * Shows a fixed list of five information topics. Tapping a row opens WebViewActivity with that
 * topic's title and a bundled HTML asset page. A return bar closes the screen.
 */
package com.brirovan.newcuvt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class VTWhatActivity extends ListActivity {

	List<String> listValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vtwhat);



		// The order of the list must match the position cases in onListItemClick, or a row will
		// open the wrong page.
		listValue = new ArrayList<String>();
		listValue.add(getString(R.string.what_about_us));
		listValue.add(getString(R.string.what_need));
		listValue.add(getString(R.string.what_charateristic));
		listValue.add(getString(R.string.what_real));
		listValue.add(getString(R.string.what_caution));

		// Each row inflates vtwhat_item and shows its string in vtwhat_text.
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
				R.layout.vtwhat_item, R.id.vtwhat_text, listValue);

		setListAdapter(myAdapter);
		RelativeLayout returnLayout = (RelativeLayout) findViewById(R.id.vt_what_returnLayout);


		// Tapping the return bar finishes this activity and goes back to the previous screen.
		returnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_vtwhat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is marked as handled but does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// WebViewActivity receives the page heading in the title extra and the page to load in the
		// url extra.
		Intent i = new Intent(getApplicationContext(), WebViewActivity.class);

		// Positions 0 to 3 open pages 1 to 4; position 4, and any other, falls to the default and
		// opens the caution page.
		switch(position){
			case 0:
				i.putExtra("title", getString(R.string.what_about_us));
				i.putExtra("url", "file:///android_asset/aboutus1.html");
				break;
			case 1:
				i.putExtra("title", getString(R.string.what_need));
				i.putExtra("url", "file:///android_asset/aboutus2.html");
				break;
			case 2:
				i.putExtra("title", getString(R.string.what_charateristic));
				i.putExtra("url", "file:///android_asset/aboutus3.html");
				break;
			case 3:
				i.putExtra("title", getString(R.string.what_real));
				i.putExtra("url", "file:///android_asset/aboutus4.html");
				break;
			default:
				i.putExtra("title", getString(R.string.what_caution));
				i.putExtra("url", "file:///android_asset/aboutus5.html");
				break;
		}
		startActivity(i);

	}
}
