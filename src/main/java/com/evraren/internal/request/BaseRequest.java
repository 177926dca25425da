/*
 * Base for the request classes that send one HTTP or HTTPS call and keep its outcome. A subclass
 * supplies the full URL through path() and says through isNotStatistics() whether failures may be
 * retried; callers set method, params, headers and token first, then call exec(). exec() builds
 * the URL, opens a connection of the kind Constants asks for, adds headers, writes a JSON body for
 * POST and PUT, reads the reply and fills mResponseCode, mResponseBody and mElapsedTime. Failures
 * retry by calling exec() again on the same object, so these fields and mRetry are shared by every
 * attempt.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

	private static final String TAG = "BaseRequest";
	
	/**
	 * Seconds, since it is passed to TimeUnit.SECONDS.sleep.
	 */
	private static final long UNKNOWN_HOST_EXCEPTION_DELAY = 1;
	/**
	 * Milliseconds, multiplied by the retry count, so the waits are 500, 1000 and 1500 ms.
	 */
	private static final long COMMON_EXCEPTION_DELAY = 500;
	
    /**
     * Stays 600 unless a connection reports a real status; 600 is also the error code put into the
     * body for a general failure.
     */
    protected int mResponseCode = 600;
    protected String mResponseBody = null;
    protected String mAccessToken = null;
    protected String mMethod;
    protected JSONObject mParams;
    protected JSONObject mHeader;
    /**
     * -1 means not yet measured. Only the innermost exec() of a retry chain sets it, because it
     * finishes first, so the time covers the last attempt only.
     */
    protected long mElapsedTime = -1;

    /**
     * Counts failed attempts for this object across both kinds of exception and is never reset.
     * With UnknownHostException alone, attempts run while the count stays below 10, giving 10
     * attempts in all; general failures stop once it reaches 4.
     */
    private int mRetry = 0;

    public static final String SELVAS_POST = "POST";
    public static final String SELVAS_GET = "GET";
    public static final String SELVAS_V1N = "v1n";
    public static final String SELVAS_X_PROFILE = "x-profile";

    public BaseRequest() {
    }

    /**
     * setArgs turns a null argument into an empty object.
     */
    public BaseRequest(JSONObject params) {
        setArgs(params);
    }

    public void setAccessToken(String inAccessToken) {
        mAccessToken = inAccessToken;
    }

    public String method() {
        return mMethod;
    }

    public abstract String path();

    public String getElapsedTime() {
        return String.valueOf(mElapsedTime);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseBody() {
        // Callers get "" instead of null before any response or after a failed error body.
        if (mResponseBody == null) {
            return "";
        }

        return mResponseBody;
    }

    /**
     * Final so the constructor's call cannot be overridden. The empty-object fallback lets exec()
     * add access_token without a null check.
     */
    public final void setArgs(JSONObject inParam) {
        mParams = inParam;

        if (mParams == null) {
            mParams = new JSONObject();
        }
    }

    /**
     * Used only for GET and DELETE; a null result means no "?" is appended.
     */
    protected String getArgString() {
        return Util.escapeUrlString(mAccessToken, mParams);
    }

    /**
     * Milliseconds for both the connect and the read timeout; static, so a change affects every
     * request.
     */
    protected static int DEFAULT_TIMEOUT = 20000;
   

    /**
     * Looks up the current default verifier on each check, so a later change to that default is
     * followed.
     */
    final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Runs the request synchronously on the caller's thread and may sleep between retries.
     */
    public void exec() {
        long startTime = System.currentTimeMillis();
        String meth = method();
        SelvasLog.d(TAG, "[exec] meth : "+meth);
        String args = null;
        String urlstr;
        URL url = null;
        HttpURLConnection con = null;
        HttpsURLConnection httpsCon = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        OutputStream os = null;
        boolean retried = false;

        // A JVM-wide system property, so keep-alive is turned off for every HttpURLConnection in
        // the process, not just this one.
        System.setProperty("http.keepAlive", "false");
        try {
            // DELETE sends its arguments in the query string, like GET
            if (meth.equals(SELVAS_GET) || meth.equals("DELETE")) {
                // path() must return a full URL, since it is passed straight to new URL.
                StringBuilder sb = new StringBuilder(path());
                args = getArgString();
                if (args != null) {
                    sb.append("?").append(args);
                }
                urlstr = sb.toString();
                url = new URL(urlstr);
                SelvasLog.d(TAG, "[exec] url : "+hideToken(urlstr));
                if(Constants.getInstance().isHttps()) {
                    httpsCon = makeHttpsConnection(url);
                } else {
                    con = makeHttpConnection(url);
                }
            } else if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                // POST and PUT keep the URL bare; their arguments go in the JSON body written
                // below.
                url = new URL(path());
                SelvasLog.d(TAG, "[exec] url : "+url);
                if(Constants.getInstance().isHttps()) {
                    httpsCon = makeHttpsConnection(url);
                } else {
                    con = makeHttpConnection(url);
                }
               
            }

            // The fixed headers are set first, so an entry in mHeader with the same name replaces
            // them.
            if (httpsCon != null) {
                httpsCon.setRequestMethod(meth.toUpperCase());

                httpsCon.setRequestProperty("Accept-Encoding", "identity");
                httpsCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpsCon.setRequestProperty("accept-language", SelvasUserInfoClass.getInstance().getAcceptLanguage());
                httpsCon.setRequestProperty("Accept", "application/json");

                try {
                    if (mHeader != null) {
                        Iterator<String> iterator = mHeader.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            httpsCon.setRequestProperty(key, mHeader.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    // A bad header value stops the copying of the headers that follow; the trace
                    // is printed only for POST and PUT.
                    if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                        e.printStackTrace();
                    }
                }
            } else if (con != null) {
                con.setRequestMethod(meth.toUpperCase());

                con.setRequestProperty("Accept-Encoding", "identity");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("accept-language", SelvasUserInfoClass.getInstance().getAcceptLanguage());
                con.setRequestProperty("Accept", "application/json");

                try {
                    if (mHeader != null) {
                        Iterator<String> iterator = mHeader.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            con.setRequestProperty(key, mHeader.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                        e.printStackTrace();
                    }
                }
            }

            if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                if (httpsCon != null) {
                    httpsCon.setDoOutput(true);

                    // The token is put into mParams itself, so it is still there when a retry
                    // rebuilds the body.
                    if (mAccessToken != null)
                        mParams.put("access_token", mAccessToken);
                    args = mParams.toString();
                    if (args != null) {
                        SelvasLog.d(TAG, "[exec] args : "+hideToken(args));
                        os = httpsCon.getOutputStream();
                        os.write(args.getBytes("UTF-8"));
                        os.flush();
                    }
                } else {
                    con.setDoOutput(true);

                    if (mAccessToken != null)
                        mParams.put("access_token", mAccessToken);
                    args = mParams.toString();
                    if (args != null) {
                        SelvasLog.d(TAG, "[exec] args : "+hideToken(args));
                        os = con.getOutputStream();
                        os.write(args.getBytes("UTF-8"));
                        os.flush();
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            String line;
            if (httpsCon != null) {
                // Reading the header fields makes the request go out. The Date header sets the
                // clock offset used by the statistics log.
                Map<String, List<String>> headers = httpsCon.getHeaderFields();
                if ( headers != null ) {
                    List<String> values = headers.get("Date");
                    if ( values != null )
                        SelvasStatisticsV2Log.setServerTimeOffset(Util.getServerTime(values.get(0)));
                }

                // Lines are joined with no separator, so line breaks in the body are lost. For an
                // error status the standard connection throws here, which leads to the general
                // catch below.
                reader = new InputStreamReader(httpsCon.getInputStream(), "UTF-8");
                br = new BufferedReader(reader);
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // Read after the body; the finally block reads it again unless a retry happened.
                mResponseCode = httpsCon.getResponseCode();
                mResponseBody = sb.toString();
            } else {
                Map<String, List<String>> headers = con.getHeaderFields();
                if ( headers != null ) {
                    List<String> values = headers.get("Date");
                    if ( values != null )
                        SelvasStatisticsV2Log.setServerTimeOffset(Util.getServerTime(values.get(0)));
                }

                reader = new InputStreamReader(con.getInputStream(), "UTF-8");
                br = new BufferedReader(reader);
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                mResponseCode = con.getResponseCode();
                mResponseBody = sb.toString();
            }
        } catch (java.net.SocketTimeoutException e) {
            e.printStackTrace();
            mResponseBody = httpRequestErrorResponse(-1000);
        } catch (java.net.UnknownHostException e) {
            Constants.changeToELBDomain();
            mRetry++;
            SelvasLog.e(TAG, "[exec][UnknownHostException] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);
            // Requests for which isNotStatistics() is false are never retried; they fail on the
            // first error.
            if (mRetry < 10 && isNotStatistics()) {
                try {
                    TimeUnit.SECONDS.sleep(UNKNOWN_HOST_EXCEPTION_DELAY);
                } catch (InterruptedException e1) {
                    // Do Nothing
                }
                retried = true;
                // The nested call fills the shared fields. The return skips this attempt's
                // elapsed-time and logging steps, which the nested call has already done.
                exec();
                return;
            } else {
                mResponseBody = httpRequestErrorResponse(-1001);
            }
        } catch (Exception e) {
			SelvasLog.e(TAG, "[exec][Exception] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);
			mRetry++;
			// Retries while the count is 1, 2 or 3, waiting 500 × count ms each time.
			if (mRetry < 4 && isNotStatistics()) {
				try {
					TimeUnit.MILLISECONDS.sleep(COMMON_EXCEPTION_DELAY * mRetry);
				} catch (InterruptedException e1) {
					// Do Nothing
				}
				retried = true;
				exec();
				return;
			} else {
				// 600 matches the starting mResponseCode.
				mResponseBody = httpRequestErrorResponse(600);
			}
        } finally {
            // Runs on every path, including before a nested retry returns, so each attempt
            // releases its own streams and connection.
            Util.close(os);
            Util.close(reader);
            Util.close(br);

            // After a retry the code is the one the retry left, not this attempt's.
            if (httpsCon != null) {
                try {
                    if (!retried) mResponseCode = httpsCon.getResponseCode();
                } catch (Exception e) {

                }
                // Errors from getResponseCode() are ignored so that disconnect() still runs.
                httpsCon.disconnect();
            } else if (con != null) {
                try {
                    if (!retried) mResponseCode = con.getResponseCode();
                } catch (Exception e) {

                }
                con.disconnect();
            }
        }
        // Only the first attempt to finish records a time; callers waiting further up the retry
        // chain see it already set.
        if(mElapsedTime < 0) {
            mElapsedTime = System.currentTimeMillis() - startTime;
        }
        SelvasLog.i(TAG, "[exec] mResponseCode : " + mResponseCode);
        SelvasLog.i(TAG, "[exec] mResponseBody : " + hideToken(mResponseBody));
        SelvasLog.i(TAG, "[exec] mElapsedTime : " + mElapsedTime);
    }

    /**
     * When false, the request is treated as statistics and exec() gives up on the first failure.
     */
    public abstract boolean isNotStatistics();

    /**
     * The text as the log shows it: the value of an access_token, in a query or in JSON, is hidden.
     */
    private static String hideToken(String text) {
        // For example, "a=1&access_token=xyz&b=2" becomes "a=1&access_token=***&b=2", and
        // "\"access_token\":\"xyz\"" becomes "\"access_token\":\"***\"". A null input is logged as
        // "null".
        return String.valueOf(text).replaceAll("(access_token\"?[=:]\"?)[^&\"]*", "$1***");
    }

	/**
	 * Builds the body handed back on failure: the given code under "error", a message under
	 * "result" and "exception" set to true. It returns null if building fails.
	 */
	private String httpRequestErrorResponse(int code) {
		JSONObject response = new JSONObject();
		String json = null;
		try {
			response.put("error", code);
			response.put("result", SelvasString.getString(13));
			response.put("exception", true);
			json = response.toString();
		} catch (JSONException e1) {
		}
		return json;
	}

    /**
     * A null URL gives null, and no connection headers are set. The cast needs the URL to use
     * https, or it fails with ClassCastException, which leads to the general retry path.
     */
    private HttpsURLConnection makeHttpsConnection(URL url) throws IOException {
        if(url == null) {
            return null;
        }

        // Opening the connection does not contact the server yet; that happens at the first read
        // or write in exec().
        HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
        httpsCon.setConnectTimeout(DEFAULT_TIMEOUT);
        httpsCon.setReadTimeout(DEFAULT_TIMEOUT);
        httpsCon.setRequestProperty("Charset", "UTF-8");
        httpsCon.setDoInput(true);
        httpsCon.setUseCaches(false);

        return httpsCon;
    }

    /**
     * Same setup as the HTTPS variant but for plain connections; exec() chooses between them by
     * Constants.isHttps().
     */
    private HttpURLConnection makeHttpConnection(URL url) throws IOException {
        if(url == null) {
            return null;
        }

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(DEFAULT_TIMEOUT);
        con.setReadTimeout(DEFAULT_TIMEOUT);
        con.setRequestProperty("Charset", "UTF-8");
        con.setDoInput(true);
        con.setUseCaches(false);

        return con;
    }

}
