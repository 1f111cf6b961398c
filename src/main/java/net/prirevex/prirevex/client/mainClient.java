/*
 * Drives a WebView for the app's site and reports its state to the rest of the app through local
 * broadcasts with the action urlClient. Each page start shows the progress bar, hides the WebView
 * and arms a 30-second timer. Each page finish runs a script that hides parts of the page,
 * broadcasts the finished URL under lastUrl, marks the page loaded and hides the progress bar. If
 * the timer fires before a finish, an error_desc of timeout is broadcast instead. Requests whose
 * URL contains acsbapp get empty CSS or script bodies, and logout or account/ricarica links are
 * stopped and reported rather than loaded.
 */
package net.prirevex.prirevex.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.prirevex.prirevex.R;

public class mainClient extends WebViewClient {

    //-------------------------------------------------------------------------//
    // VARIABLE DECLARATIONS
    //-------------------------------------------------------------------------//
    private final Context mContext;
    /**
     * The last URL seen by this client. It starts as the constructor's URL and is then replaced on
     * each page start or finish and by the logout link. It is the value sent as lastUrl.
     */
    private String mainURL;
    /**
     * Cleared on each page start and set on each page finish. The timeout runnable reads it on the
     * main looper to decide whether to broadcast. It is package-private, so other classes in this
     * package can also read or change it.
     */
    boolean pageLoaded = false;
    /**
     * Bound to the main looper, so the timeout check runs on the UI thread alongside the WebView
     * callbacks.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // CONSTRUCTOR ---> WebViewClient
    //-------------------------------------------------------------------------//
    public mainClient(Activity activity, Context context, String firstURL){
        super();

        //-------------------------------------------------------------------------//
        // GLOBAL VARIABLES
        //-------------------------------------------------------------------------//
        this.mContext = context;
        // Looked up once in the given activity, so that activity must already hold a view with id
        // progress_bar when this client is built.
        this.progressBar = activity.findViewById(R.id.progress_bar);
        this.mainURL = firstURL;
        //-------------------------------------------------------------------------//

    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // GETCONTEXT ---> WebViewClient
    //-------------------------------------------------------------------------//
    public Context getContext(){
        return mContext;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // LOADING STARTED
    //-------------------------------------------------------------------------//
    @Override
    public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        //-------------------------------------------------------------------------//
        // PROGRESSBAR
        //-------------------------------------------------------------------------//
        progressBar.setVisibility(View.VISIBLE);
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // HIDE WEBVIEW
        //-------------------------------------------------------------------------//
        view.setVisibility(View.INVISIBLE);
        //-------------------------------------------------------------------------//


        //-------------------------------------------------------------------------//
        // RESET TIMEOUT
        //-------------------------------------------------------------------------//
        pageLoaded = false;
        // The check runs on the main looper 30000 ms after the latest page start. Each start
        // removes the earlier timer, so only the page now loading can send the timeout broadcast.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            // If onPageFinished has set pageLoaded by the time the timer fires, nothing is sent. A
            // redirect that starts a new page resets both the flag and the timer.
            if (!pageLoaded) {
                //-------------------------------------------------------------------------//
                Intent intent = new Intent("urlClient");
                // Receivers tell a timeout from a finished load by the extra key: error_desc here,
                // and lastUrl after a finish.
                intent.putExtra("error_desc", "timeout");
                // LocalBroadcastManager delivers only within this app's process, to receivers
                // registered for the urlClient action.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                //-------------------------------------------------------------------------//
            }
        }, 30000); // 30sec
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // GLOBAL VARIABLES
        //-------------------------------------------------------------------------//
        this.mainURL = url;
        //-------------------------------------------------------------------------//
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // LOADING FINISHED
    //-------------------------------------------------------------------------//
    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view,url);

        //-------------------------------------------------------------------------//
        // GLOBAL VARIABLES
        //-------------------------------------------------------------------------//
        this.mainURL = url;
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // ELIMINE BLOCCHI
        //-------------------------------------------------------------------------//
        String control = "javascript:(function() { var a = document.getElementById('tns1-mw'); if (a){ a.style.display=\"none\";} var b = document.getElementsByClassName('tns-nav')[0]; if (b){ b.style.display=\"none\";} var g = document.getElementsByClassName('navbar-brand')[0]; if (g){ g.style.display=\"none\";} var i = document.getElementById('nav-icon'); if (i){ i.style.marginTop=\"-15px\";} var ii = i ? i.getElementsByTagName('span').length : 0; if (ii){ for (l = 0; l < ii; l++) {i.getElementsByTagName('span')[l].style.background=\"#000000\"} } var m = document.getElementsByClassName('nav navbar-nav main-menu-items')[2]; if (m){ m.style.display=\"none\";} var n = document.getElementsByClassName('nav navbar-nav sub-menu-items hidden-desktop')[2]; if (n){ n.style.display=\"none\";} var l = document.getElementsByClassName('grid-l flex-container')[0]; if (l){ l.style.marginTop=\"-15px\";} var f = document.getElementsByClassName('remodal-wrapper remodal-is-opened')[0]; if (f){ f.style.display=\"none\";} var h = document.getElementsByClassName('account')[0]; if (h){ h.style.display=\"none\";} var d = document.getElementsByTagName('footer')[0]; if (d){ d.style.display=\"none\";} var e = document.getElementById('footer'); if (e){ e.style.display=\"none\";} })()";
        // The javascript: URL runs the script inside the loaded page. Each target is found by id,
        // class or tag and checked for existence before it is hidden or restyled, so a page that
        // lacks a target is simply left unchanged for that element.
        view.loadUrl(control);
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // COMUNICA URL AL MAIN
        //-------------------------------------------------------------------------//
        Intent intent = new Intent("urlClient");
        // mainURL here equals the url that just finished, because it was assigned at the top of
        // this method.
        intent.putExtra("lastUrl", mainURL);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // CONTROLLA CARICAMENTO PAGINA
        //-------------------------------------------------------------------------//
        pageLoaded = true;
        //-------------------------------------------------------------------------//

        //-------------------------------------------------------------------------//
        // PROGRESSBAR
        //-------------------------------------------------------------------------//
        progressBar.setVisibility(View.GONE);
        //-------------------------------------------------------------------------//
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // FIX CSS & JS
    //-------------------------------------------------------------------------//
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        String requestURL = webResourceRequest.getUrl().toString();
        // Matching is by substring anywhere in the URL, so a URL containing acsbapp and .css even
        // in its query string still gets an empty stylesheet. .css is checked before .js.
        if (requestURL.contains("acsbapp")) {
            if (requestURL.contains(".css")) {
                // A null data stream gives an empty response body, so the page receives a resource
                // with no content and nothing is fetched.
                return new WebResourceResponse("text/css", "UTF-8", null);
            } else if (requestURL.contains(".js")) {
                return new WebResourceResponse("text/js", "UTF-8", null);
            }
        }
        // All other requests fall through to the default handling, which loads them normally.
        return super.shouldInterceptRequest(view, webResourceRequest);
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // BLOCK PAGES
    //-------------------------------------------------------------------------//
    @RequiresApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        // This request-based overload is only called on API 24 and up. Links are matched as
        // substrings of the full URL string, so any scheme, host prefix or query that contains the
        // pattern matches.
        Uri uri = webResourceRequest.getUrl();
        // For the logout link, loading is stopped, the WebView is hidden and the progress bar
        // removed. mainURL is set to the link, and the link is broadcast as lastUrl to urlClient
        // receivers.
        if (uri.toString().contains("prirevex.it/account/?logout=user")) {
            // CHIUDE WEBVIEW
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            // RITORNA ALLA PAGINA
            this.mainURL = uri.toString();
            // COMUNICA URL AL MAIN
            Intent intent = new Intent("urlClient");
            intent.putExtra("lastUrl", mainURL);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Returning true tells the WebView that this client handled the navigation, so the
            // link is not loaded.
            return true;
        }
        // Same handling as logout, except that mainURL keeps the previous page and only the
        // broadcast carries the new link.
        if (uri.toString().contains("prirevex.it/account/ricarica")) {
            // CHIUDE WEBVIEW
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            // COMUNICA URL AL MAIN
            Intent intent = new Intent("urlClient");
            intent.putExtra("lastUrl", uri.toString());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            return true;
        }
        // Any other link loads in the WebView as usual.
        return false;
    }
    //-------------------------------------------------------------------------//

}
