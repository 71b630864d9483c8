/*
 * Shows a call-rate web page for one country, chosen either from the first entry of a saved
 * "history" preference or from the result of RateCountryActivity. onCreate wires the views and,
 * when a history entry exists, resolves it through CountryCodeAdapter and loads that country's
 * rates. onActivityResult does the same for a new pick. loadRates records the abbreviation in
 * currentAreaAbbr, which the pull-to-refresh listener reuses, and starts loading the page while
 * showing a progress overlay. The WebViewClient hides that overlay, shows the web view and stops
 * the refresh spinner once the page finishes or fails.
 */
package com.weldator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class RateActivity extends WeldatorBaseActivity{
    private ImageView backArrow;
    private RelativeLayout queryProgress;
    private TextView noResultText;
    private WebView rateWebView;

    private LinearLayout countryLayout;
    private ImageView countryImage;
    private TextView countryName;

    private SwipeRefreshLayout refreshLayout;

    private SharedPreferences prefs;
    /**
     * Set only by loadRates and holding the last abbreviation requested, so a pull-to-refresh
     * repeats exactly that query.
     */
    private String currentAreaAbbr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_query);

        countryLayout = findViewById(R.id.ll_country_name);
        countryImage = findViewById(R.id.iv_country_image);
        countryName = findViewById(R.id.tv_country_name);

        refreshLayout = findViewById(R.id.refreshLayout);
        rateWebView = findViewById(R.id.rate_list);
        backArrow = findViewById(R.id.back_arrow);
        queryProgress = findViewById(R.id.query_progress);
        noResultText = findViewById(R.id.no_result);

        // Block user interaction while querying
        queryProgress.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                }
        );

        // Returning true consumes every touch on the placeholder message, so taps on it never
        // reach the views underneath.
        noResultText.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                }
        );

        // Starting state: the placeholder message is visible, and the rate page and progress
        // overlay stay hidden until a country is loaded.
        noResultText.setVisibility(View.VISIBLE);
        rateWebView.setVisibility(View.GONE);
        queryProgress.setVisibility(View.GONE);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RateActivity.this, RateCountryActivity.class);
                // Request code 2000 is the only code onActivityResult handles itself; results with
                // any other code go to the superclass.
                startActivityForResult(intent, 2000);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Until a country has been loaded currentAreaAbbr is empty, so a pull loads
                // nothing and the indicator stops.
                if (!currentAreaAbbr.isEmpty())
                    loadRates(currentAreaAbbr);
                else
                    refreshLayout.setRefreshing(false);
            }
        });

        refreshLayout.setColorSchemeResources(R.color.colorM);

        prefs = getSharedPreferences("country", Context.MODE_PRIVATE);
        // "history" is read as a comma-separated string and only its first entry is used, so "X,Y"
        // resolves X. The row index found gives the name in column 2, the flag in flagResIds, and
        // the abbreviation in column 3 that is passed to loadRates.
        String history = prefs.getString("history", "");

        if (history.isEmpty()) {
            countryImage.setVisibility(View.GONE);
            countryName.setText(getString(R.string.rate_default));
        } else {
            countryImage.setVisibility(View.VISIBLE);
            int index = CountryCodeAdapter.findCountryIndex(history.split(",")[0]);
            countryName.setText(CountryCodeAdapter.countries[index][2]);
            countryImage.setImageResource(CountryCodeAdapter.flagResIds[index]);
            // Query rates
            loadRates(CountryCodeAdapter.countries[index][3]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a non-OK result, so the current country and page stay as they
        // were.
        if (resultCode == RESULT_OK && requestCode == 2000) {
            String areaName = data.getStringExtra("areaname");
            String areaCode = data.getStringExtra("areacode");
            String areaAbbr = data.getStringExtra("areaabbr");

            // A pick with an empty or missing abbreviation changes nothing, not even the shown
            // name.
            if (areaAbbr != null && !areaAbbr.isEmpty()) {
                loadRates(areaAbbr);

                countryImage.setVisibility(View.VISIBLE);
                countryName.setText(areaName);
                // If the extra is missing, getIntExtra falls back to resource id 0.
                countryImage.setImageResource(data.getIntExtra("areaimage", 0));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void loadRates(String areaAbbr) {
        currentAreaAbbr = areaAbbr;

        WebSettings webSettings = rateWebView.getSettings();
        // Each call enables JavaScript again and installs a fresh WebViewClient. Only the most
        // recent client receives page callbacks.
        webSettings.setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                queryProgress.setVisibility(View.GONE);
                rateWebView.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A failed page is cleared to empty content instead of being shown; a failed
                // sub-resource leaves the page. The loading UI is torn down either way.
                if (request.isForMainFrame()) {
                    view.loadData("", "", "");
                }
                queryProgress.setVisibility(View.GONE);
                rateWebView.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // An HTTP error status on the main page is handled like a load error: the page is
                // cleared and the loading UI is removed.
                if (request.isForMainFrame()) {
                    view.loadData("", "", "");
                }
                queryProgress.setVisibility(View.GONE);
                rateWebView.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }
        };
        rateWebView.setWebViewClient(webViewClient);
        // The page name is the lowercased abbreviation plus ".html", so "GB" becomes "gb.html".
        // Locale.ROOT keeps the lowercasing the same whatever the device language.
        rateWebView.loadUrl("https://www.voipcall.example/call-rates/" + areaAbbr.toLowerCase(Locale.ROOT) +".html");

        // The overlay is shown after loadUrl is issued and consumes touches until onPageFinished
        // or an error callback hides it again.
        queryProgress.setVisibility(View.VISIBLE);
        noResultText.setVisibility(View.GONE);
    }
}
