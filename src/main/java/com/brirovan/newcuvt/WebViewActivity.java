package com.brirovan.newcuvt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the "title" extra and loads the "url" extra (a bundled file:///android_asset page) in a
 * WebView. The return bar finishes it.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView titleText = (TextView) findViewById(R.id.web_view_title);
        titleText.setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));

        RelativeLayout returnLayout = (RelativeLayout) findViewById(R.id.web_view_returnLayout);
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
