/*
 * Shows the user's redeemed prizes as a list, rebuilt from ConnectionController.allRedeemPrize
 * each time the activity resumes. Each row is inflated from a layout and filled with the prize
 * name and date. Its image is loaded by a DownloadImageTask, and these tasks are tracked so
 * onPause can cancel them. One tap area opens a web page in the browser and another closes the
 * activity. The static instance lets other classes reach the activity while it is open.
 */
package com.brirovan.newcuvt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PrizeActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null once the activity is destroyed.
     */
    public static PrizeActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize);

        RelativeLayout get_prize_layout = (RelativeLayout)findViewById(R.id.get_prize_layout);
        get_prize_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GO TO OTHER WEBSITE
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.prize-site.example/"));
                startActivity(browserIntent);
            }
        });

        RelativeLayout returnLayout = (RelativeLayout)findViewById(R.id.prize_return_layout);
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TERMINATE ACTIVITY
                PrizeActivity.this.finish();
            }
        });

        instance = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void addPrizeItem(String prizeName, String uriLink, String prizeDate){

        LayoutInflater layoutInflater =getLayoutInflater();
        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.prize_item_list);
        layoutInflater.inflate(R.layout.prize_list_item, viewGroup);
        // Inflating with a parent attaches the new row and returns the parent, so the row is taken
        // as the parent's last child.
        View prizeView = viewGroup.getChildAt(viewGroup.getChildCount()-1);

        ImageView prizeImage = (ImageView) prizeView.findViewById(R.id.prize_item_img);
        // The task is kept so onPause can cancel it if the activity leaves before the image
        // arrives.
        downloadImageTaskArrayList.add((DownloadImageTask) new DownloadImageTask(prizeImage).execute(uriLink));

        TextView textView = (TextView)prizeView.findViewById(R.id.prize_item_description);
        textView.setText(prizeName);

        TextView textView1 = (TextView)prizeView.findViewById(R.id.prize_item_time);
        // An empty date stays blank instead of showing the prefix with nothing after it.
        if ("".equals(prizeDate)){
            textView1.setText(prizeDate);
        }
        else {
            textView1.setText("換領日期: " + prizeDate);
        }


        // Adding any item hides the empty-list message.
        findViewById(R.id.prize_empty_text).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setting Prize item
        refreshPrize();
    }

    /**
     * Removes all rows first so repeated resumes do not duplicate them, then adds one row per
     * redeemed prize in list order.
     */
    public void refreshPrize() {
        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.prize_item_list);

        viewGroup.removeAllViews();

        // Add every redeemed prize
        Log.d("Setting redeem prize", "COunt " + ConnectionController.allRedeemPrize.size());
        Log.d("PRize", "ALL COUNT " + ConnectionController.allPrizeDictionary.size());

        for (int i=0; i<ConnectionController.allRedeemPrize.size(); i++){
            String prizeDate = ConnectionController.allRedeemPrize.get(i).redeemDate;
            addPrizeItem(ConnectionController.allRedeemPrize.get(i).name, ConnectionController.allRedeemPrize.get(i).imagePath, prizeDate);
        }
    }

    /**
     * Holds the image tasks started since the last pause.
     */
    private ArrayList<DownloadImageTask> downloadImageTaskArrayList = new ArrayList<DownloadImageTask>();

    @Override
    protected void onPause() {
        // Clear all download process in download Image task
        for (int i=0;i<downloadImageTaskArrayList.size(); i++){
            // true lets a running download be interrupted.
            downloadImageTaskArrayList.get(i).cancel(true);
        }

        // Cleared because refreshPrize starts new tasks for every row on the next resume.
        downloadImageTaskArrayList.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
