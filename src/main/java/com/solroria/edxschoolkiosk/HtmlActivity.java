/*
 * Shows a local HTML document in a WebView sized to a 4:3 box and records which numbered pages the
 * reader opens. onCreate reads the path from the "filePath" extra, adds the file scheme when it is
 * absent, and loads it. The WebViewClient intercepts each navigation, pulls page numbers out of
 * file names into pageList, and loads the page itself. Back, or a navigation to a ws_close.html
 * page, calls exitWeb, which returns the visited pages to the caller and finishes.
 */
package com.solroria.edxschoolkiosk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class HtmlActivity extends Activity {
    private WebView webView;
    /**
     * Navigations using this scheme are swallowed without loading.
     */
    private String mJSScheme = "android";
    private String filePath;
    /**
     * Visited page numbers in first-visit order, without duplicates; see addReadPage.
     */
    private List<Integer> pageList = new ArrayList<>();
    /**
     * Captured once in onCreate and reused on rotation, so both orientations are sized from the
     * width seen at launch.
     */
    private int screenWidth,screenHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html);

        filePath = getIntent().getStringExtra("filePath");
        webView = (WebView) findViewById(R.id.webview);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Height is three quarters of the width, so a 1080-pixel-wide screen gives a centred 1080
        // by 810 view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, (int) (0.75F * screenWidth));
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        webView.setLayoutParams(lp);


        initWebview();
        if(!filePath.contains("file:///")){
            filePath = "file:///"+filePath;
        }
        webView.loadUrl(filePath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the activity directly; it goes through exitWeb so the page list is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWeb();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
           FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();

           lp.width = screenWidth;
           lp.height = (int) (0.75F * screenWidth);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // 刷新界面
           webView.setLayoutParams(lp);
        }
        else if (newConfig.orientation ==Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
            // Landscape uses a 4:3 box whose height is the launch width; with 1080 that gives 1440
            // by 1080.
            lp.height = screenWidth;
            lp.width = screenWidth * 4 / 3;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // 刷新界面
            webView.setLayoutParams(lp);
        }
    }


    private void initWebview() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                //generate javascript
                StringBuffer javaScript = new StringBuffer();
                //adjust the webpage
                javaScript.append("var script = document.createElement('meta');");
                javaScript.append("script.name = 'viewport';");
                javaScript.append("script.content=\"width=device-width\";");
                javaScript.append("document.getElementsByTagName('head')[0].appendChild(script);");
                // Injects a viewport meta tag set to the device width each time a page starts
                // loading, so pages lay out against the device width.
                webView.loadUrl("javascript:" + javaScript.toString());

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    // A URL without a scheme leaves scheme null and makes the equals call throw.
                    // That is caught and logged, and the URL is then handled like any other.
                    URI uri = URI.create(url);
                    if (uri != null) {
                        String scheme = uri.getScheme();
                        if (scheme.equals(mJSScheme)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Log.d("print", "Failed to create URI from url");
                }
                Log.d("print", "shouldOverrideUrlLoading---url = "+url);
                if (url.contains("ws_close.html")) {
                    exitWeb();
                }
                else {
                    // The file name is the text between the last slash and the last dot.
                    int nameStart = url.lastIndexOf("/") + 1;
                    int nameEnd = url.lastIndexOf(".");
                    // URLs whose last segment has no extension carry no page number
                    String fileName = nameEnd >= nameStart ? url.substring(nameStart, nameEnd) : "";
                    // For indexN pages the stored page is N minus one: index3.html gives 2, while
                    // index.html and index1.html give -1 and 0 and are not recorded.
                    if (fileName.contains("index")) {
                        int pageNum = 0;
                        try {
                            pageNum = Integer.parseInt(fileName.substring(fileName.lastIndexOf("index") + 5));
                        }
                        catch (Exception e) {

                        }
                        pageNum--;
                        if (pageNum > 0) {
                            addReadPage(pageNum);
                        }
                    }
                    else if (fileName.contains("ctn_p")) {
                        // ctn_pN pages are recorded as N unchanged, so ctn_p5.html gives 5. A
                        // suffix that is not a number leaves 0, and nothing is recorded.
                        int pageNum = 0;
                        try {
                            pageNum = Integer.parseInt(fileName.substring(fileName.lastIndexOf("_p") + 2));
                        } catch (Exception e) {

                        }
                        if (pageNum > 0) {
                            addReadPage(pageNum);
                        }
                    }
                }
                // Each URL not swallowed above, including ws_close.html, is loaded here, and
                // returning true stops the WebView from loading it again.
                view.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Builds "android_" followed by the pages joined with dashes; visits 2, 5, 3 give
     * android_2-5-3, and no pages give just android_. It returns this as the "pages" extra with
     * MainActivity.RESULT_CODE, then finishes.
     */
    private void exitWeb() {
        webView.loadUrl("");
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("android_");
        for (int i = 0; i < pageList.size(); i++) {
            if (i != 0) {
                stringBuffer.append("-");
            }
            int pageNum = pageList.get(i);
            stringBuffer.append(pageNum);
        }
        Intent intent = new Intent();
        intent.putExtra("pages", stringBuffer.toString());
        setResult(MainActivity.RESULT_CODE, intent);

        finish();
    }

    /**
     * A linear scan keeps the list free of duplicates while preserving first-visit order; unboxing
     * makes the comparison by value.
     */
    private void addReadPage(int pageNum) {
        boolean exists = false;
        for (Integer tempPageNum : pageList) {
            if (tempPageNum == pageNum) {
                exists = true;
                break;
            }
        }
        if (exists == false) {
            pageList.add(pageNum);
        }
    }
}
