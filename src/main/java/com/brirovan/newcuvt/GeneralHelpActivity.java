/*
 * Lists two help topics and opens a matching help screen on tap. The first opens HomeHelpActivity;
 * the second, and any other position, opens HeartRateHelpActivity. The return area closes the
 * screen.
 */
package com.brirovan.newcuvt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GeneralHelpActivity extends ListActivity {
	List<String> listValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_general_help);
		
		
		// The order here fixes the positions that onListItemClick switches on.
		listValue = new ArrayList<String>();
		listValue.add(getString(R.string.general_help_opt1));
		listValue.add(getString(R.string.general_help_opt2));
		// Each string is shown in the vtwhat_text view of a vtwhat_item row.
		final ArrayAdapter myAdapter = new ArrayAdapter(this,R.layout.vtwhat_item,R.id.vtwhat_text, listValue);
		setListAdapter(myAdapter);
		
		RelativeLayout returnLayout = (RelativeLayout)findViewById(R.id.vt_what_returnLayout);
		returnLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	 @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every branch of the switch replaces this intent, so WebViewActivity is never the target
        // here.
        Intent intent = new Intent(getApplicationContext(),WebViewActivity.class);
        switch(position){
        case 0:
        	intent = new Intent(getApplicationContext(),HomeHelpActivity.class);
        	break;
        case 1:
        	intent = new Intent(getApplicationContext(),HeartRateHelpActivity.class);
        	break;
        default:
        	intent = new Intent(getApplicationContext(),HeartRateHelpActivity.class);
        	break;
        }
        startActivity(intent);
    }
}
