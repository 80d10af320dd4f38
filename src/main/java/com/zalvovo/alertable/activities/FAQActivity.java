/*
 * Shows the FAQ page in a WebView with JavaScript on. A spinner is visible while each page loads.
 * Any link that leaves the FAQ page is handed to another app through ACTION_VIEW, and a feedback
 * button opens a prefilled email. The ButterKnife-bound fields are usable only after the bind call
 * that follows setContentView.
 */
package com.zalvovo.alertable.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.utils.EmailHelper;

public class FAQActivity extends BaseActivity {
    // Views
    @BindView(R.id.web_view)
    WebView webView;
    @BindView(R.id.spinner)
    ProgressBar spinner;

    /**
     * Intent for opening this screen from any context.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, FAQActivity.class);
    }

    /**
     * Opens an email using the FAQ subject and body-format strings.
     */
    @OnClick(R.id.btnFeedBack)
    void onFeedBackClick(View view) {
        EmailHelper.openEmailIntent(this, R.string.faq_email_subject, R.string.faq_email_body_format);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);
        // Must follow setContentView, or webView and spinner cannot be found.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                spinner.setVisibility(View.GONE);
            }

            /*
             * Links to the FAQ page itself stay in the webview; all other links
             * are opened outside of the webview.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Compares host case-insensitively and path with the FAQ URL, ignoring scheme,
                // query and fragment. A link to the FAQ page with "#section" stays in the WebView,
                // while another path on the same host opens outside it.
                Uri requestUri = Uri.parse(url);
                Uri faqUri = Uri.parse(Globals.getFaqUrl());

                if (requestUri != null && faqUri != null) {
                    String actualHost = requestUri.getHost();
                    String currentPath = requestUri.getPath();

                    if (actualHost != null && actualHost.equalsIgnoreCase(faqUri.getHost()) &&
                            currentPath != null && currentPath.equalsIgnoreCase(faqUri.getPath())) {

                        // keep FAQ in webview
                        return false;
                    }
                }
                // Returning true tells the WebView not to load the URL itself.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        // The first load; later navigation within the FAQ page goes through the client above.
        webView.loadUrl(Globals.getFaqUrl());
    }

    /**
     * The up arrow closes the FAQ screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
