/*
 * Performs blocking HTTP requests with Jsoup for cookie capture, login, page fetches and form
 * posts to the site, plus a fetch of a remote configuration. The site requests send the stored
 * user agent and browser-like headers. Except getCookies, they also send the session cookie saved
 * under "Login"/"ACCOUNT_SESSID". Each method returns either the response text or a fixed word
 * such as "notFound", "SocketTimeoutException", "IOException", "CertificateException" or
 * "Exception", so callers must check for those words. A certificate error saves a flag that makes
 * sslFactory build a socket factory for the later requests.
 */
package net.prirevex.prirevex.service;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.prirevex.prirevex.function.main;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class serviceJsoup {

  /**
   * The timeout is 45 seconds, in milliseconds, for each request.
   */
  private static final int CONNECTION_TIMEOUT = 45000;
  /**
   * The last response and the result string are static, so every request method writes to the same
   * two fields and they always hold the most recent call's values.
   */
  private static Connection.Response response;
  private static String myReturn;

  /*
   * ************************************************************************************
   * getCookies
   * ************************************************************************************
   */
  public static String getCookies(Context mContext, String url) {
    // main.setPolicy runs before each request in this class, because the requests block the
    // calling thread.
    main.setPolicy();
    String userAgent = servicePreferences.getStringPrefs(mContext,"Login","userAgent","");
    try {
      // maxBodySize(0) removes the body size limit. ignoreHttpErrors lets 4xx and 5xx responses
      // come back as a response instead of an exception, so the status checks below see them.
      response = Jsoup.connect(url)
              .timeout(CONNECTION_TIMEOUT).sslSocketFactory(sslFactory(mContext)).maxBodySize(0)
              .ignoreContentType(true).ignoreHttpErrors(true)
              .userAgent(userAgent)
              .header("Referer",url)
              .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
              .header("Accept-Encoding","gzip, deflate, br")
              .header("Accept-Language","it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
              .header("Cache-Control","no-cache")
              .followRedirects(true)
              .execute();
      if (response.statusCode()==404) {
        myReturn = "notFound";
      } else if (response.url().toString().equals(url) || response.url().toString().equals(url.replace("https", "http"))) {
        return response.cookies().toString().replace("{","").replace("}","").replace(", ",",").replace(";",",");
      } else {
        myReturn = "notFound";
      }
    } catch (SocketTimeoutException se) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(se);
      myReturn = "SocketTimeoutException";
    } catch (IOException ioe) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(ioe);
      // A certificate that fails validation is reported: a retry would meet the same check
      if (ioe.toString().toLowerCase().contains("certificateexception")) {
        servicePreferences.saveBooleanPrefs(mContext,"Login","certificateexception",true);
        myReturn = "CertificateException";
      } else {
        myReturn = "IOException";
      }
    } catch (Exception e) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(e);
      myReturn = "Exception";
    }
    // SocketTimeoutException is a subclass of IOException, so it has to be caught first to get its
    // own result word.
    return myReturn;
  }

  /*
   * ************************************************************************************
   * loginSubmit
   * ************************************************************************************
   */
  public static String loginSubmit(Context mContext, String url, Map<String, String> data) {
    main.setPolicy();
    String userAgent = servicePreferences.getStringPrefs(mContext,"Login","userAgent","");
    String cookie = servicePreferences.getStringPrefs(mContext,"Login","ACCOUNT_SESSID","");
    try {
      // The stored cookie list separates pairs with commas; the Cookie header needs semicolons, so
      // a=1,b=2 is sent as a=1;b=2.
      response = Jsoup.connect(url)
              .timeout(CONNECTION_TIMEOUT).sslSocketFactory(sslFactory(mContext)).maxBodySize(0)
              .ignoreContentType(true).ignoreHttpErrors(true)
              .userAgent(userAgent)
              .header("Referer",url)
              .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
              .header("Accept-Encoding","gzip, deflate, br")
              .header("Accept-Language","it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
              .header("Cache-Control","no-cache")
              .header("Cookie", cookie.replace(",", ";"))
              .method(Connection.Method.POST)
              .data(data)
              .followRedirects(false)
              .execute();
      if (response.statusCode()==404) {
        myReturn = "notFound";
      } else if (response.hasHeader("location")) {
        // Redirects are not followed for the login POST. A Location header is added to the fixed
        // site origin and fetched with getContent, so the Location value must be a path beginning
        // with "/".
        myReturn = getContent(mContext,"https://www.prirevex.it" + response.header("location"));
      } else if (response.url().toString().equals(url)) {
        // With no redirect, the body is returned only if the response URL is still the one that
        // was posted to.
        myReturn = response.body();
      } else {
        myReturn = "notFound";
      }
    } catch (SocketTimeoutException se) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(se);
      myReturn = "SocketTimeoutException";
    } catch (IOException ioe) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(ioe);
      // A certificate that fails validation is reported: a retry would meet the same check
      if (ioe.toString().toLowerCase().contains("certificateexception")) {
        servicePreferences.saveBooleanPrefs(mContext,"Login","certificateexception",true);
        myReturn = "CertificateException";
      } else {
        myReturn = "IOException";
      }
    } catch (Exception e) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(e);
      myReturn = "Exception";
    }
    return myReturn;
  }

  /*
   * ************************************************************************************
   * getContent
   * ************************************************************************************
   */
  public static String getContent(Context mContext, String url) {
    main.setPolicy();
    String userAgent = servicePreferences.getStringPrefs(mContext,"Login","userAgent","");
    String cookie = servicePreferences.getStringPrefs(mContext,"Login","ACCOUNT_SESSID","");
    try {
      response = Jsoup.connect(url)
              .timeout(CONNECTION_TIMEOUT).sslSocketFactory(sslFactory(mContext)).maxBodySize(0)
              .ignoreContentType(true).ignoreHttpErrors(true)
              .userAgent(userAgent)
              .header("Referer",url)
              .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
              .header("Accept-Encoding","gzip, deflate, br")
              .header("Accept-Language","it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
              .header("Cache-Control","no-cache")
              .header("Cookie", cookie.replace(",", ";"))
              .followRedirects(true)
              .execute();
      if (response.statusCode()==404) {
        myReturn = "notFound";
      } else if (response.url().toString().equals(url) || response.url().toString().equals(url.replace("https", "http"))) {
        // As in getCookies, the body is returned only when the final URL is the requested one or
        // its http form; a redirect to any other page gives "notFound".
        return response.body();
      } else {
        myReturn = "notFound";
      }
    } catch (SocketTimeoutException se) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(se);
      myReturn = "SocketTimeoutException";
    } catch (IOException ioe) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(ioe);
      // A certificate that fails validation is reported: a retry would meet the same check
      if (ioe.toString().toLowerCase().contains("certificateexception")) {
        servicePreferences.saveBooleanPrefs(mContext,"Login","certificateexception",true);
        myReturn = "CertificateException";
      } else {
        myReturn = "IOException";
      }
    } catch (Exception e) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(e);
      myReturn = "Exception";
    }
    return myReturn;
  }

  /*
   * ************************************************************************************
   * submitForm
   * ************************************************************************************
   */
  public static String submitForm(Context mContext, String url, Map<String, String> data) {
    main.setPolicy();
    String userAgent = servicePreferences.getStringPrefs(mContext,"Login","userAgent","");
    String cookie = servicePreferences.getStringPrefs(mContext,"Login","ACCOUNT_SESSID","");
    try {
      response = Jsoup.connect(url)
              .timeout(CONNECTION_TIMEOUT).sslSocketFactory(sslFactory(mContext)).maxBodySize(0)
              .ignoreContentType(true).ignoreHttpErrors(true)
              .userAgent(userAgent)
              .header("Referer",url)
              .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
              .header("Accept-Encoding","gzip, deflate, br")
              .header("Accept-Language","it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
              .header("Cache-Control","no-cache")
              .header("Cookie", cookie.replace(",", ";"))
              .method(Connection.Method.POST)
              .data(data)
              .followRedirects(true)
              .execute();
      if (response.statusCode()==404) {
        myReturn = "notFound";
      } else {
        // Unlike the other site requests, the body is returned after redirects whatever the final
        // URL or the status, except 404.
        myReturn = response.body();
      }
    } catch (SocketTimeoutException se) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(se);
      myReturn = "SocketTimeoutException";
    } catch (IOException ioe) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(ioe);
      // A certificate that fails validation is reported: a retry would meet the same check
      if (ioe.toString().toLowerCase().contains("certificateexception")) {
        servicePreferences.saveBooleanPrefs(mContext,"Login","certificateexception",true);
        myReturn = "CertificateException";
      } else {
        myReturn = "IOException";
      }
    } catch (Exception e) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(e);
      myReturn = "Exception";
    }
    return myReturn;
  }

  /*
   * ************************************************************************************
   * getConfig = prende la config remota
   * ************************************************************************************
   */
  public static String getConfig() {
    main.setPolicy();
    // Adding the current time in milliseconds makes each configuration URL different.
    String url = String.format("https://app-config.example/getConfig.php?t=%s",System.currentTimeMillis());
    try {
      response = Jsoup.connect(url)
              .timeout(CONNECTION_TIMEOUT).maxBodySize(0)
              .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko, Polis) Chrome/87.0.4280.88 Safari/537.36")
              .header("Referer","net.prirevex.prirevex")
              .header("Accept","*/*")
              .ignoreContentType(true).ignoreHttpErrors(true)
              .followRedirects(true)
              .execute();
      // Only status 200 returns the body; any other status gives "notFound". Certificate errors
      // here fall under "IOException" and set no flag.
      if (response.statusCode()==200) {
        myReturn = response.body();
      } else {
        myReturn = "notFound";
      }
    } catch (SocketTimeoutException se) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(se);
      myReturn = "SocketTimeoutException";
    } catch (IOException ioe) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(ioe);
      myReturn = "IOException";
    } catch (Exception e) {
      // Report the error
      FirebaseCrashlytics.getInstance().recordException(e);
      myReturn = "Exception";
    }
    return myReturn;
  }

  /*
   * ************************************************************************************
   * SSL Socket
   * ************************************************************************************
   */
  private static SSLSocketFactory sslFactory(Context mContext) {
    // The flag written by the request methods after a certificate error decides whether a socket
    // factory is built at all.
    boolean certificateexception = servicePreferences.getBooleanPrefs(mContext,"Login","certificateexception",false);
    if (certificateexception) {
      // An earlier certificate failure still leaves the chain to the platform's trust store
      try {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init((KeyStore) null);
        // The trust managers come from the factory's default algorithm, initialised with a null
        // KeyStore, so they use the platform's installed trust anchors.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustManagers.getTrustManagers(), new SecureRandom());
        return sc.getSocketFactory();
      } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
      }
    }
    // Without the flag, or when building the context throws, the result is null.
    return null;
  }
}
