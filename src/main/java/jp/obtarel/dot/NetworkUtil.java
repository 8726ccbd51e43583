/*
 * Static network helpers: a connectivity check, an async HTTP client with a one-minute timeout
 * that carries the session cookies, and a WebView HTTP auth handler that refuses every request.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.client.CookieStore;

public class NetworkUtil {
    public static boolean isNetworkConnectedOrConnecting(final Dot appController) {
        final ConnectivityManager connMgr = (ConnectivityManager) appController.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means there is no network at all, so the check returns false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static AsyncHttpClient createAsyncHttpClientWithBasicAuth(final Dot appController) {
    	DotCrittercism.enterFunction();
        final AsyncHttpClient client = new AsyncHttpClient();
        
        // The login session's store is the default. When persisted cookies have been loaded and
        // getSessionId finds a session cookie, that store replaces it.
        client.setCookieStore(DotLoginSession.getSessionCookieStore());
        // 60000 ms is a one-minute timeout.
        client.setTimeout(60000); // time out
        
        if(PersistentCookie.isLoadCookies()){
        	CookieStore cs = PersistentCookie.getSessionId();
        	if(cs != null)
        		client.setCookieStore(cs);
        }
        return client;
    }
    
    public static void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
    	DotCrittercism.enterFunction();
        // HTTP auth requests are always refused
        handler.cancel();
    }
}
