/*
 * Lists six heart-rate help topics. Tapping one opens WebViewActivity with that topic's string as
 * "title" and a bundled asset page as "url". A separate link view opens a web page through
 * ACTION_VIEW, and the return area closes the screen.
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

public class HeartRateHelpActivity extends ListActivity {
	List<String> listValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_heart_rate_help);
		
		
		// These six strings line up with positions 0 to 5 in onListItemClick, which must keep the
		// same order for titles and pages to match.
		listValue = new ArrayList<String>();
		listValue.add(getString(R.string.heart_rate_help_opt1));
		listValue.add(getString(R.string.heart_rate_help_opt2));
		listValue.add(getString(R.string.heart_rate_help_opt3));
		listValue.add(getString(R.string.heart_rate_help_opt4));
		listValue.add(getString(R.string.heart_rate_help_opt5));
		listValue.add(getString(R.string.heart_rate_help_opt6));
		final ArrayAdapter myAdapter = new ArrayAdapter(this,R.layout.vtwhat_item,R.id.vtwhat_text, listValue);
		setListAdapter(myAdapter);
		
		RelativeLayout returnLayout = (RelativeLayout)findViewById(R.id.vt_what_returnLayout);
		returnLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View vt_what_link = findViewById(R.id.vt_what_link);
		vt_what_link.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_VIEW hands the address to whatever app handles it, usually a browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						   Uri.parse("http://www.coach-app.example/wtvt/aboutus7/"));
						startActivity(browserIntent);
			}
		});
	}
	
	 @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // One intent is built for every topic; each case only adds the extras.
        Intent intent = new Intent(getApplicationContext(),WebViewActivity.class);
        switch(position){
        case 0:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt1));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help1.html");
        	break;
        case 1:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt2));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help2.html");
        	break;
        // Example: position 2 gets the third option's title and hear_rate_help3.html.
        case 2:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt3));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help3.html");
        	break;
        case 3:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt4));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help4.html");
        	break;
        case 4:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt5));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help5.html");
        	break;
        // Position 5, and any position beyond the six entries, shows the sixth page.
        default:
        	intent.putExtra("title",getString(R.string.heart_rate_help_opt6));
        	intent.putExtra("url", "file:///android_asset/hear_rate_help6.html");
        	break;
        	
        	
        }
        startActivity(intent);
    }
	 
}
