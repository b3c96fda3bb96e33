/*
 * Runs an OAuth login inside a WebView and reports the outcome to the calling activity. onCreate
 * loads the authorization page with URL-encoded client parameters, and the WebViewClient catches
 * the redirect to the localhost address, takes its code query parameter and starts
 * ExchangeTokenTask. The task posts the code to the token endpoint off the main thread and hands
 * the reply to FeedlySync.parseToken. onPostExecute then either finishes with RESULT_OK or shows
 * an error toast. onDestroy wipes cookies, cache, history and form data.
 */
package com.dravonex.deerreader.syncutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dravonex.deerreader.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A browser activity for authenticating with Feedly.
 * <p/>
 * The activity loads an OAuth authentication page from Feedly. After the user enters their
 * credentials, Feedly will redirect to a predefined redirect URL. The new URL should
 * contain an authentication code which is then exchanged for an access token.
 */
public class FeedlyAuthBrowserActivity extends Activity {
    private WebView mWebView;
    /**
     * Returning true keeps the WebView from loading the localhost redirect itself. Any URL
     * containing that substring is treated as the redirect; all others get the default handling.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;

            if (url.contains("http://localhost")) {
                // Uri.getQueryParameter returns null when the redirect has no code, and that null
                // is passed on to the task.
                final String code = Uri.parse(url).getQueryParameter("code");
                ExchangeTokenTask task = new ExchangeTokenTask();
                task.execute(code);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        // A fixed id derived from the string's hash lets Android save and restore the view's state
        // across recreation.
        mWebView.setId("FeedlyLogin".hashCode());

        setContentView(mWebView);
        mWebView.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Stops the WebView from offering to store the credentials typed into the page.
        webSettings.setSavePassword(false);

        // Load Feedly authentication page.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("client_id", "YOUR_FEEDLY_CLIENT_ID"));
        params.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
        params.add(new BasicNameValuePair("client_secret", "YOUR_FEEDLY_CLIENT_SECRET"));
        params.add(new BasicNameValuePair("scope", "https://cloud.feedly.com/subscriptions"));
        params.add(new BasicNameValuePair("response_type", "code"));
        params.add(new BasicNameValuePair("state", "/profile"));
        // URLEncodedUtils.format percent-encodes each value and joins the pairs with "&", so the
        // URLs in scope and redirect_uri are escaped.
        String paramString = URLEncodedUtils.format(params, "utf-8");

        final String AUTH_URL = "https://cloud.feedly.com/v3/auth/auth?" + paramString;
        mWebView.loadUrl(AUTH_URL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is app-wide, so this clears every WebView cookie in the app, not only the
        // login page's.
        cookieManager.removeAllCookie();

        // Data cleaning for login.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the login pages before leaving the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    class ExchangeTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String code = params[0];

            OkHttpClient client = new OkHttpClient();
            Request request;
            String reply = null;
            String auth;

            List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
            p.add(new BasicNameValuePair("code", code));
            p.add(new BasicNameValuePair("client_id", "YOUR_FEEDLY_CLIENT_ID"));
            p.add(new BasicNameValuePair("client_secret", "YOUR_FEEDLY_CLIENT_SECRET"));
            p.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
            p.add(new BasicNameValuePair("grant_type", "authorization_code"));
            request = new Request.Builder()
                    .url("https://cloud.feedly.com/v3/auth/token?" +
                            URLEncodedUtils.format(p, "utf-8")).post(null).build();

            try {
                Response response = client.newCall(request).execute();
                reply = response.body().string();
                // The reply is parsed whatever the HTTP status; only an IOException forces a null
                // result.
                auth = FeedlySync.parseToken(FeedlyAuthBrowserActivity.this, reply);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Test", "Error: " + e);
                auth = null;
            }

            return auth;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A non-null token closes the activity with RESULT_OK. Otherwise an error toast is
            // shown and the login page stays open.
            if (s != null) {
                FeedlyAuthBrowserActivity.this.setResult(RESULT_OK, new Intent());
                FeedlyAuthBrowserActivity.this.finish();
            } else {
                Toast.makeText(FeedlyAuthBrowserActivity.this, R.string.feedlyloginerror, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
