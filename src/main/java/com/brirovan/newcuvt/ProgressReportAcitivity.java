/*
 * Shows a progress report as a list of eight title and value rows read from the shared
 * ConnectionController.ProgressData JSON object. onCreate reads each figure in turn, wraps it in a
 * new ReportItem, appends it to a ProgressReportAdapter and finally hands the adapter to the
 * ListActivity. The adapter inflates one progress_item row per entry and reuses rows through a
 * VeiwHolder tag. A figure whose getInt call throws JSONException is shown as 0, except the date
 * row, which falls back to the first scheduled event's date. Tapping the return layout closes the
 * activity.
 */
package com.brirovan.newcuvt;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class ProgressReportAcitivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_report_acitivity);

        ProgressReportAdapter progressReportAdapter = new ProgressReportAdapter();

        ReportItem item;

        // Loads the scheduled events before allScheduledEvent is read, so the date row's fallback
        // below can look at the list.
        ConnectionController.LoadScheduledEventIfNull();
        for(int j=0;j<ConnectionController.allScheduledEvent.size();j++){
        }

        // A fresh ReportItem is created for every row because the adapter keeps the reference;
        // refilling one object would make every row show the last title and value.
        item = new ReportItem();
        item.title = getString(R.string.progressReport_item1);
        int progressRate = 0;
        try {
            progressRate = ConnectionController.ProgressData.getInt("ProgressRate");
        } catch (JSONException e) {
        }
        // A rate of 75 is shown as "75%"; the kcal and accumulated figures below are shown without
        // a unit.
        item.value = Integer.toString(progressRate)+"%";
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item2);
        int participateRate = 0;
        try {
            participateRate = ConnectionController.ProgressData.getInt("ParticipateRate");
        } catch (JSONException e) {
        }
        item.value = Integer.toString(participateRate)+"%";
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item3);
        int sum_all_kcal = 0;
        try {
            sum_all_kcal = ConnectionController.ProgressData.getInt("sum_all_kcal");
        } catch (JSONException e) {
        }
        item.value = Integer.toString(sum_all_kcal);
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item4);
        // The "value" text remains only if the JSON date read fails and there are no scheduled
        // events.
        String dateStr = "value";
        try {
            int Year = ConnectionController.ProgressData.getInt("Year");
            int Month = ConnectionController.ProgressData.getInt("Month");
            int Day = ConnectionController.ProgressData.getInt("Day");
            // Month and day are zero-padded to two digits, so Month 3 and Day 7 become "03" and
            // "07"; the year is printed as stored.
            dateStr = Year+"-"+String.format("%02d",Month)+"-"+String.format("%02d",Day);
        } catch (JSONException e) {
            // If any one of Year, Month or Day is missing, the values already read are dropped and
            // the first scheduled event's onDate is formatted in the same yyyy-MM-dd shape
            // instead.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if(ConnectionController.allScheduledEvent.size()>0) {
                dateStr = dateFormat.format(ConnectionController.allScheduledEvent.get(0).onDate);
            }

        }
        item.value = dateStr;
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item5);
        int AccumPres = 0;
        try {
            AccumPres = ConnectionController.ProgressData.getInt("AccumPres");
        } catch (JSONException e) {
        }
        item.value = Integer.toString(AccumPres);
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item6);
        int AccumDays = 0;
        try {
            AccumDays = ConnectionController.ProgressData.getInt("AccumDays");
        } catch (JSONException e) {
        }
        item.value = Integer.toString(AccumDays);
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item7);
        int AccumMins = 0;
        try {
            AccumMins = ConnectionController.ProgressData.getInt("AccumMins");
        } catch (JSONException e) {
        }
        item.value = Integer.toString(AccumMins);
        progressReportAdapter.AddReportItem(item);

        item = new ReportItem();
        item.title = getString(R.string.progressReport_item8);
        // Here the fallback "0" is written in the catch, which gives the same result as the
        // zero-initialised variables used for the rows above.
        try {
            int ACCUM_MARK = ConnectionController.ProgressData.getInt("AccumMarks");
            item.value = Integer.toString(ACCUM_MARK);
        } catch (JSONException e) {
            item.value = "0";
        }
        progressReportAdapter.AddReportItem(item);

        // All eight rows are added before the adapter is attached, so the list is already full on
        // its first draw; notifyDataSetChanged then asks it to refresh.
        setListAdapter(progressReportAdapter);
        progressReportAdapter.notifyDataSetChanged();

        RelativeLayout returnLayout = (RelativeLayout) findViewById(R.id.progress_returnLayout);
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
        getMenuInflater().inflate(R.menu.menu_progress_report_acitivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row of the report: both fields are preformatted strings, so the adapter only copies them
     * into the TextViews.
     */
    public class ReportItem{
        String title;
        String value;
    }

    public class ProgressReportAdapter extends BaseAdapter {

        private ArrayList<ReportItem> reportItemArrayList;
        private LayoutInflater mInflator;

        public ProgressReportAdapter(){
            super();
            reportItemArrayList = new ArrayList<>();
            // Uses the enclosing activity's inflater, so the adapter has to be created from a live
            // activity instance, as onCreate does.
            mInflator = getLayoutInflater();
        }
        public void AddReportItem(ReportItem reportItem){
            reportItemArrayList.add(reportItem);
        }

        @Override
        public int getCount() {
            return reportItemArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            // An index at or beyond the list size yields null rather than an exception; a negative
            // index still reaches get and throws.
            return reportItemArrayList.size()>i?reportItemArrayList.get(i):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            VeiwHolder veiwHolder;
            // Rows are inflated only when the list has no recycled view to offer; the holder
            // stored as the tag lets a recycled row skip the two findViewById lookups.
            if(view==null){
                view = mInflator.inflate(R.layout.progress_item,null);
                veiwHolder = new VeiwHolder();
                veiwHolder.titleText = (TextView) view.findViewById(R.id.progress_item_title);
                veiwHolder.valueText = (TextView) view.findViewById(R.id.progress_item_value);
                view.setTag(veiwHolder);
            }else{
                veiwHolder = (VeiwHolder) view.getTag();
            }
            ReportItem item =reportItemArrayList.get(position);
            String itemTitle = item.title;
            veiwHolder.titleText.setText(itemTitle);
            String itemValue = item.value;
            veiwHolder.valueText.setText(itemValue);
            return view;
        }
    }

    public class VeiwHolder{
        TextView titleText;
        TextView valueText;
    }
}
