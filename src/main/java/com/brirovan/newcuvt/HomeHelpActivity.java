/*
 * Lists seven help topics from string resources, and tapping a row opens WebViewActivity with that
 * topic's title and a matching HTML page bundled in the app's assets. A return area finishes the
 * screen, and a link opens a portal page in the browser.
 */
package com.brirovan.newcuvt;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeHelpActivity extends ListActivity {

	List<String> listValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_help);
		
		// The order of these entries must match the positions in onListItemClick's switch, since
		// each row is matched to its page by index.
		listValue = new ArrayList<String>();
		listValue.add( getString(R.string.home_help_opt1) );
		listValue.add( getString(R.string.home_help_opt2) );
		listValue.add( getString(R.string.home_help_opt3) );
		listValue.add( getString(R.string.home_help_opt4) );
		listValue.add( getString(R.string.home_help_opt5) );
		listValue.add( getString(R.string.home_help_opt6) );
		listValue.add( getString(R.string.home_help_opt7) );
		
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this, R.layout.vtwhat_item, R.id.vtwhat_text, listValue);
		setListAdapter(myAdapter);		

		RelativeLayout returnLayout = (RelativeLayout) findViewById(R.id.vt_what_returnLayout);
		returnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View link = findViewById(R.id.vt_what_link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fitness-portal.example/wtvt/aboutus7/"));
				startActivity(browserIntent);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		
		// Positions 0 to 5 map to home_help1 to home_help6; the default branch serves the seventh
		// row, position 6, and would also catch any position beyond it.
		switch (position) {
			case 0: 
				intent.putExtra("title", getString(R.string.home_help_opt1));
				intent.putExtra("url", "file:///android_asset/home_help1.html");
				break;
	
			case 1: 
				intent.putExtra("title", getString(R.string.home_help_opt2));
				intent.putExtra("url", "file:///android_asset/home_help2.html");
				break;
				
			case 2: 
				intent.putExtra("title", getString(R.string.home_help_opt3));
				intent.putExtra("url", "file:///android_asset/home_help3.html");
				break;
				
			case 3: 
				intent.putExtra("title", getString(R.string.home_help_opt4));
				intent.putExtra("url", "file:///android_asset/home_help4.html");
				break;
				
			case 4: 
				intent.putExtra("title", getString(R.string.home_help_opt5));
				intent.putExtra("url", "file:///android_asset/home_help5.html");
				break;
				
			case 5: 
				intent.putExtra("title", getString(R.string.home_help_opt6));
				intent.putExtra("url", "file:///android_asset/home_help6.html");
				break;
				
			default: 
				intent.putExtra("title", getString(R.string.home_help_opt7));
				intent.putExtra("url", "file:///android_asset/home_help7.html");
		}	
		startActivity(intent);
	}
}
