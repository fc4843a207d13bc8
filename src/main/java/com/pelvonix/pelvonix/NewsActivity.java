/*
 * Shows a single news article from the intent's "link" extra in a WebView, styled by the
 * "customTheme" extra. When the device is offline, it shows the "description" extra as text
 * instead. A progress bar stays visible while a page loads. The WebView follows the activity's
 * pause and resume, and back steps through the WebView's history before leaving. A banner ad is
 * requested after the content is set up.
 */
package com.pelvonix.pelvonix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class NewsActivity extends AppCompatActivity {

    private AdView mAdView;
    WebView webView;
    Intent intent;

    @Override
    public void onBackPressed() {
        // Back goes to the previous page inside the WebView first, and only closes the activity
        // when there is no page history left.
        if(webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity lifecycle on to the WebView so it pauses and resumes its work along
        // with the screen.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //retrieve intent
        intent = getIntent();
        String theme = intent.getStringExtra("customTheme");
        // A value that matches no case leaves the theme declared for the activity unchanged.
        switch (theme) {
            case "green":
                setTheme(R.style.AppTheme_Green);
                break;
            case "blue":
                setTheme(R.style.AppTheme_Blue);
                break;
            case "dracula":
                setTheme(R.style.AppTheme_Dark);
                break;
            case "brown":
                setTheme(R.style.AppTheme);
                break;
        }
        // Runs after setTheme so that the chosen style applies to the views inflated by
        // setContentView.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);
        getSupportActionBar().hide();

        TextView textView = findViewById(R.id.textView);

        //retrieve web view
        webView = findViewById(R.id.webView);
        final ProgressBar progressBar = findViewById(R.id.progressBarWebView);

        //specify web view settings
        String webviewSettings = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(webviewSettings);
        // JavaScript is enabled so that article pages which need scripts can render.
        webView.getSettings().setJavaScriptEnabled(true);

        String description = intent.getStringExtra("description");

        //set web view client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown at each page start and hidden at each finish, so it also covers
                // links followed inside the WebView.
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        //retrieve Connectivity manager
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active. The isConnected check also
        // rejects a network that exists but is not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            webView.setVisibility(View.VISIBLE);
            //display from full article link
            webView.loadUrl(intent.getStringExtra("link"));
        }
        else {
            // No page will load in this branch, so the progress bar is hidden here rather than by
            // onPageFinished.
            textView.setText(description);
            progressBar.setVisibility(View.GONE);
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested whether or not the device is connected.
        mAdView.loadAd(adRequest);
    }
}
