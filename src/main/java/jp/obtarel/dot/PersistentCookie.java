/*
 * Keeps WebView cookies for the game server domain across runs. Cookies whose names start with
 * persistent_ are copied into a private cookies.json file and a cookies SharedPreferences file,
 * and loading writes them back into the WebView cookie manager. The static context must be set
 * before any save or load call. loadCookies marks the cookies as loaded; NetworkUtil checks that
 * before it asks getSessionId for the http_session_sid cookie, which is copied into the shared
 * DefaultHttpClient store. Other helpers parse, set and delete cookies, and copy them between the
 * WebView, an HTTP cookie store and another domain.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersistentCookie {

	/**
	 * Must be set before any save or load, since every file and preference access goes through it.
	 */
	public  static Context context;
	public static DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * Set by loadCookies and never cleared here.
	 */
	private static boolean _init = false;
	
	public static class Cookie {
		public String key;
		public String value;
	}

	public static void saveCookies() {
		saveCookiesToFile();
		saveCookiesToSharedPreferences();
	}

	private static void saveCookiesToSharedPreferences() {
		SharedPreferences pref = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		for (Cookie cookie : cookiesInOurDomain()) {
			// Only persistent_ cookies are saved; all others live only in the WebView.
			if (cookie.key.startsWith("persistent_")) {
				e.putString(cookie.key, cookie.value);
			}
		}
		e.commit();
	}

    private static void saveCookiesToFile() {
        JSONObject keyValues = new JSONObject();

        for (Cookie cookie : cookiesInOurDomain()) {
        	if (Log.isShowDebugLog() && cookie.key.contains("http_session_sid")) {
        		Log.i("PersistentCookie", "http_session_sid present");
        	}
            if (cookie.key.startsWith("persistent_")) {
                try {
                    keyValues.put(cookie.key, cookie.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // MODE_PRIVATE truncates the file on each save, so it holds only the current
            // persistent_ set.
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput("cookies.json", Context.MODE_PRIVATE), "UTF-8");
            writer.write(keyValues.toString());
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadCookies() {
    	_init = true;
        // File values are applied first and preference values second, so for a key in both the
        // preference value is the one left set.
        loadCookiesFromFile();
        loadCookiesFromSharedPreferences();
    }
    
    public static Boolean isLoadCookies(){
    	return _init;
    }

	private static void loadCookiesFromSharedPreferences() {
		SharedPreferences pref = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		Map<String, ?> keyValues = pref.getAll();

		for (Map.Entry<String, ?> kv : keyValues.entrySet()) {
			// The cast holds for values written by saveCookiesToSharedPreferences, which stores
			// only strings.
			setCookie(kv.getKey(), (String)kv.getValue());
		}
	}

    private static void loadCookiesFromFile() {
        // A missing file is ignored, since it only means nothing has been saved yet.
        try {
            FileInputStream stream = context.openFileInput("cookies.json");
            // The \A delimiter makes next() return the whole file as one token; an empty file
            // yields no token and is skipped.
            Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            if (scanner.hasNext()) {
                String keyValuesString = scanner.next();
                Object parsed = new JSONTokener(keyValuesString).nextValue();
                // Content that is not a JSON object is ignored.
                if (parsed instanceof JSONObject) {
                    JSONObject cookies = (JSONObject)parsed;
                    for (Iterator<?> it = cookies.keys(); it.hasNext();) {
                        String key = (String) it.next();
                        String value = cookies.getString(key);
                        setCookie(key, value);
                    }
                }
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            // ignore
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the first cookie whose name matches exactly, or null when none matches or the domain
	 * has no cookies.
	 */
	public static String getValueInOurDomain(String name) {
		for (Cookie cookie : cookiesInOurDomain()) {
			if (Log.isShowDebugLog() && cookie.key.contains("http_session_sid")) {
				Log.i("PersistentCookie", "http_session_sid present");
			}
			if (cookie.key.equals(name)) {
				return cookie.value;
			}
		}
		return null;
	}
    
	public static void deleteCookies() {
		CookieManager.getInstance().removeAllCookie();
	}

    public static Collection<Cookie> cookiesInOurDomain() {
    	ArrayList<Cookie> cookies = new ArrayList<Cookie>();
		// Parses the domain's cookie header: pairs are split on ";", each pair is trimmed and
		// split on "=". For example, "a=1; b" gives a with value 1 and b with an empty value. A
		// null header gives an empty list.
		String cookiesString = CookieManager.getInstance().getCookie(AppConfig.getGameServerDomain());
		if ( null == cookiesString )
		{
			return cookies;
		}
		String[] keyValueSets = cookiesString.split(";");
        for (String cookieString : keyValueSets) {
            String[] keyValue = cookieString.trim().split("=");
            Cookie cookie = new Cookie();
            cookie.key = keyValue[0];
            cookie.value = "";
            if (1 < keyValue.length) {
                cookie.value = keyValue[1];
            }
            cookies.add(cookie);
        }
		return cookies;
    }

    public static void setCookie(String key, String value) {
        // Each cookie is written with path / and no expiry attribute.
        String cookieString = String.format(Locale.US, "%s=%s; path=/;", key.trim(), value.trim());                
        CookieManager.getInstance().setCookie(AppConfig.getGameServerDomain(), cookieString);
    }    
    
    /**
     * Takes the first pair whose text contains http_session_sid and splits it once on "=", so the
     * value may itself contain "=". The cookie is added to the shared client store with the game
     * domain and path /. Returns null when the domain has no cookies or none of them matches.
     */
    public static CookieStore getSessionId() {
    	CookieStore cookieStore = null;
    	String cookiesString = CookieManager.getInstance().getCookie(AppConfig.getGameServerDomain());
    	
    	if (cookiesString != null) {
    		String[] keyValueSets = cookiesString.split(";");
    		
            for (String oneCookie : keyValueSets) {
            	if (oneCookie.contains("http_session_sid")) {
            		if (Log.isShowDebugLog()) {
            			Log.i("PersistentCookie", "http_session_sid present");
            		}
            		String[] nameAndValue = oneCookie.trim().split("=", 2);
            		
            		BasicClientCookie bCookie = new BasicClientCookie(nameAndValue[0].trim(), nameAndValue[1].trim());
            		bCookie.setDomain(AppConfig.getGameServerDomain());
            		bCookie.setPath("/");
            		
            		// The same store instance is used on every call, so cookies added by earlier
            		// calls remain in it.
            		cookieStore = httpClient.getCookieStore();
            		cookieStore.addCookie(bCookie);
            		break;
            		
            	}
            }
    	}
    	else{
    		return null;
    	}
    	
		return cookieStore;
    }
    
	public static CookieStore getHttpClientCookiesStore() {
		return httpClient.getCookieStore();		
	}
    
	public static void syncCookiesWithWebview(CookieStore cs, String recipientDomain) {
		// Each cookie from cs is set for the game server domain through setCookie, with a sync
		// after each one.
		List<org.apache.http.cookie.Cookie> cookies = cs.getCookies();   
		if (!cookies.isEmpty()) { 
			for (int index = 0; index < cookies.size(); index++) {
				org.apache.http.cookie.Cookie cookie = cookies.get(index);
				setCookie(cookie.getName().trim(), cookie.getValue().trim());
				CookieSyncManager.getInstance().sync();
			}
		} 
		return;
	}

	
    /**
     * Copies every cookie pair from the game server domain onto recipientDomain and then syncs
     * once; nothing happens if either is null.
     */
    public static void syncInternalCookiesStore(String recipientDomain) {
    	String cookie = CookieManager.getInstance().getCookie(AppConfig.getGameServerDomain());
    	if (cookie != null && recipientDomain != null) {
    		for (String oneCookie : cookie.split(";")) {
    			CookieManager.getInstance().setCookie(recipientDomain, oneCookie.trim());
    		}
    		CookieSyncManager.getInstance().sync();
    	}
    }
}
