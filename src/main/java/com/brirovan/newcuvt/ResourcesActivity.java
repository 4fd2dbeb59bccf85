/*
 * Shows a screen of resource rows and opens a web page for whichever row is tapped. onCreate
 * inflates the layout and gives each of eight row views its own listener, whose eventID names that
 * row. When a row is tapped, the listener's switch maps the eventID to a fixed web address and
 * starts an ACTION_VIEW intent, so another app, normally a browser, displays it. The options menu
 * inflates its own menu resource, and the settings item is consumed without any action.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class ResourcesActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resources);

        View tempView;
        ResourcesOnClickListener resourcesOnClickListener;

        // Each row gets a fresh listener because eventID is stored per instance; reusing one
        // listener would make every row open the last page assigned. Every id looked up here must
        // exist in activity_resources, since findViewById returns null for a missing id and the
        // following setOnClickListener call would then throw.
        tempView = findViewById(R.id.res_vt_profiler_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.vtProfiler;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_sport_demo_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.sportDemo;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_sport_calc_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.sportCalc;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_foodHeat_calc_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.foodHeatCalc;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_health_advice_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.healthAdvice;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_info_station_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.infoStation;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_heartbeat_calc_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.heartbeatCalc;
        tempView.setOnClickListener(resourcesOnClickListener);

        tempView = findViewById(R.id.res_website_layout);
        resourcesOnClickListener = new ResourcesOnClickListener();
        resourcesOnClickListener.eventID = ResEvent.webSite;
        tempView.setOnClickListener(resourcesOnClickListener);


    }

    /**
     * One constant per tappable row; the listener switches on it to choose the address to open.
     */
    enum ResEvent {
        vtProfiler,
        sportDemo,
        sportCalc,
        foodHeatCalc,
        healthAdvice,
        infoStation,
        heartbeatCalc,
        webSite
    }


    /**
     * Non-static inner class, so startActivity below runs on the enclosing activity.
     */
    public class ResourcesOnClickListener implements View.OnClickListener {

        /**
         * Must be set before the view can be clicked, because a switch on a null enum throws
         * NullPointerException.
         */
        ResEvent eventID;

        @Override
        public void onClick(View v) {

            String uriLink = "";

            switch(eventID) {
                case vtProfiler:
                    uriLink = "http://www.health-resources.example/information/trainer";
                    break;

                case sportDemo:
                    uriLink = "http://www.health-resources.example/information/actiondemo";
                    break;

                case sportCalc:
                    uriLink = "http://www.health-resources.example/information/sportlist";
                    break;

                case foodHeatCalc:
                    uriLink = "http://www.health-resources.example/information/kcal";
                    break;

                case healthAdvice:
                    uriLink = "http://www.health-resources.example/information/dietrecommendation";
                    break;

                case infoStation:
                    uriLink = "http://www.health-resources.example/information/article";
                    break;

                case heartbeatCalc:
                    uriLink = "http://www.health-resources.example/information/heartbeat";
                    break;

                case webSite:
                    uriLink = "http://www.health-resources.example/information/weblink";
                    break;

                default:
                    break;

            }

            // ACTION_VIEW with an http URI lets the system pick an app that can show web pages; if
            // none is installed, startActivity throws ActivityNotFoundException.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink));
            startActivity(browserIntent);

        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_resources, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings item so it never reaches the superclass,
            // although nothing else happens on tap.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
