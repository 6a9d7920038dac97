/*
 * Sends GET and form POST requests with Apache DefaultHttpClient and returns the response body as
 * a string, building a fresh client for each call and shutting it down in finally. Cookie state is
 * shared through the private "info" SharedPreferences: "rCookie" holds the WebView cookie written
 * by CookieSaver, and "cookie" holds the name=value pairs taken from Set-Cookie headers whenever a
 * JSON reply has status "success". The POST methods and getWithWebCookieAndStoreCookie send
 * "rCookie", getBody, getAndStoreCookie and getAndClearSession send "cookie", and
 * getAndClearSession blanks both. The constructor must run before any method that opens the
 * preferences.
 */
package com.ralrino.e;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientHelper {
	public static String lastResult = "";
	static String lastCookie = "";
	/**
	 * Set by the constructor; each method that opens the "info" preferences dereferences it before
	 * its try block, so a null here throws instead of returning null.
	 */
	public static Context appContext;

	/**
	 * Stores the context in the static field, so constructing again replaces it for every static
	 * method.
	 */
	public HttpClientHelper(Context context) {
		appContext = context;
	}

	/**
	 * Posts the form with the stored "rCookie" and a connection timeout; when
	 * the response status is "success" the returned cookies are stored as
	 * "cookie".
	 */
	public static String postWithTimeoutAndStoreCookie(String url,
			List<NameValuePair> nameValuePair) {
		String result = "";
		String cookieStr = "";
		HttpResponse response = null;
		// Opened outside the try, so a missing appContext escapes as an exception rather than the
		// null returned for request failures.
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		final HttpClient client = new DefaultHttpClient();
		// This parameter limits only establishing the connection to 3000 ms; reading the response
		// body is not bounded by it.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

		HttpPost postRequest = new HttpPost(url);

		// Sends the WebView cookie string saved by CookieSaver under "rCookie"; an empty header
		// value is sent when none was saved.
		postRequest.addHeader("Cookie", sp.getString("rCookie", ""));

		try {
			// Form fields are url-encoded as UTF-8; this or any later step that throws lands in
			// the catch and the method returns null.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
			postRequest.setEntity(entity);
			response = client.execute(postRequest);
			/* Checking response */
			if (response != null) {
				// A non-200 reply skips body reading, so the method returns the initial empty
				// string rather than null.
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					// Reads the stream in 4096-byte chunks into a growable buffer and decodes the
					// whole array as UTF-8 once, so multi-byte characters split across chunks stay
					// intact.
					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
					// The body must be a JSON object with a string "status"; a non-JSON body or
					// missing key throws, so even a 200 reply then returns null.
					String respStatus = new JSONObject(result).getString("status");
					if (respStatus.equals("success")) {
						Header[] headers = response.getHeaders("Set-Cookie");
						for (int i = 0; i < headers.length; i++) {
							// Keeps only the part before the first ';' of each Set-Cookie header,
							// dropping attributes; headers "a=1; Path=/" and "b=2; HttpOnly" give
							// "a=1;b=2;".
							cookieStr += headers[i].getValue().split(";")[0]
									+ ";";
						}
						// Overwrites the previous "cookie" even when no Set-Cookie header came
						// back, in which case the stored value becomes empty.
						sp.edit().putString("cookie", cookieStr).commit();
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including the null return from the catch, releasing the per-call
			// client's connections.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Posts the form with the stored "rCookie"; when the response status is
	 * "success" the returned cookies are stored as "cookie".
	 */
	public static String postFormAndStoreCookie(String url,
			List<NameValuePair> nameValuePair) {

		// Same flow as postWithTimeoutAndStoreCookie, but without the 3000 ms connection timeout.
		String result = "";
		String cookieStr = "";
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		// No timeout parameter is set, so connection setup uses the client's defaults.
		final HttpClient client = new DefaultHttpClient();

		HttpPost postRequest = new HttpPost(url);

		postRequest.addHeader("Cookie", sp.getString("rCookie", ""));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);

			postRequest.setEntity(entity);

			response = client.execute(postRequest);
			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
					// As in the timeout variant, a body that is not a JSON object with "status"
					// makes the method return null.
					String respStatus = new JSONObject(result).getString("status");
					if (respStatus.equals("success")) {
						Header[] headers = response.getHeaders("Set-Cookie");
						for (int i = 0; i < headers.length; i++) {
							cookieStr += headers[i].getValue().split(";")[0]
									+ ";";
						}
						sp.edit().putString("cookie", cookieStr).commit();
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Posts the form with the stored "rCookie"; when the response status is
	 * "success" the returned cookies are stored as "cookie".
	 */
	public static String postAndStoreCookie(String url,
			List<NameValuePair> nameValuePair) {

		// Same flow as postWithTimeoutAndStoreCookie, but without the 3000 ms connection timeout.
		String result = "";
		String cookieStr = "";
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		// The whole body is identical to postFormAndStoreCookie, so the two behave the same for
		// the same arguments.
		final HttpClient client = new DefaultHttpClient();

		HttpPost postRequest = new HttpPost(url);

		postRequest.addHeader("Cookie", sp.getString("rCookie", ""));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);

			postRequest.setEntity(entity);

			response = client.execute(postRequest);
			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
					String respStatus = new JSONObject(result).getString("status");
					if (respStatus.equals("success")) {
						Header[] headers = response.getHeaders("Set-Cookie");
						for (int i = 0; i < headers.length; i++) {
							cookieStr += headers[i].getValue().split(";")[0]
									+ ";";
						}
						sp.edit().putString("cookie", cookieStr).commit();
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Posts the form url-encoded as UTF-8 with an explicit content type and no
	 * cookie.
	 */
	public static String postForm(String url, List<NameValuePair> nameValuePair) {

		// Starts as null, so a non-200 reply returns null here, unlike the cookie-handling POSTs
		// that return an empty string.
		String result = null;
		HttpResponse response = null;

		final HttpClient client = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(url);

		// This header is the only difference from postFormPlain; neither sends a Cookie header or
		// touches the preferences.
		postRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);

			postRequest.setEntity(entity);
			response = client.execute(postRequest);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					// EntityUtils.toString uses the charset from the response Content-Type and
					// falls back to ISO-8859-1 when none is given, unlike the explicit UTF-8
					// decoding elsewhere.
					result = EntityUtils.toString(response.getEntity());
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Posts the form url-encoded as UTF-8 with no cookie.
	 */
	public static String postFormPlain(String url, List<NameValuePair> nameValuePair) {

		// Null on a non-200 reply or on any exception, same as postForm.
		String result = null;
		HttpResponse response = null;

		final HttpClient client = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(url);

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);

			postRequest.setEntity(entity);
			response = client.execute(postRequest);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity());
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * get request for getting plain info, no cookie sent or stored
	 */
	public static String getPlain(String url) {
		// Null on a non-200 reply or on any exception; no preferences are read, so this works
		// before the constructor has run.
		String result = null;

		final HttpGet getRequest = new HttpGet(url);

		final HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		HttpResponse response = null;
		try {
			response = client.execute(getRequest);
			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * get request sending the stored "cookie", returns the response body
	 */
	public static String getBody(String url) {

		// Empty string on a non-200 reply, null on any exception.
		String result = "";
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		final HttpGet getRequest = new HttpGet(url);

		final HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

		// Sends the session pairs stored under "cookie" by the store-cookie methods, not the
		// WebView "rCookie".
		getRequest.addHeader("Cookie", sp.getString("cookie", ""));

		try {
			response = client.execute(getRequest);
			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * get request sending the stored "cookie"; when the response status is
	 * "success" the returned cookies are stored
	 */
	public static String getAndStoreCookie(String url) {
		String result = "";
		String cookieStr = "";
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		final HttpGet getRequest = new HttpGet(url);

		final HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

		getRequest.addHeader("Cookie", sp.getString("cookie", ""));

		try {
			response = client.execute(getRequest);

			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
				}
			}

			// This check sits outside the 200 branch: for a non-200 reply result is still "", new
			// JSONObject("") throws, and the method returns null.
			String respStatus = new JSONObject(result).getString("status");
			if (respStatus.equals("success")) {
				// When this is reached the reply was 200, so response is non-null; its Set-Cookie
				// pairs replace "cookie" in the same way as the POST methods.
				Header[] headers = response.getHeaders("Set-Cookie");
				for (int i = 0; i < headers.length; i++) {
					cookieStr += headers[i].getValue().split(";")[0] + ";";
				}
				sp.edit().putString("cookie", cookieStr).commit();
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * GET that sends "rCookie" and, on a JSON status of "success", stores the Set-Cookie pairs as
	 * "cookie"; it returns null on a non-200 reply or on any failure.
	 */
	public static String getWithWebCookieAndStoreCookie(String url) {
		String result = null;
		String cookieStr = "";
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		final HttpGet getRequest = new HttpGet(url);

		final HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

		// Uses the WebView cookie rather than "cookie", so it can run before any session pairs
		// have been stored.
		getRequest.addHeader("Cookie", sp.getString("rCookie", ""));

		try {
			response = client.execute(getRequest);
			/* Checking response */
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();

					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
					String respStatus = new JSONObject(result).getString("status");
					if (respStatus.equals("success")) {
						Header[] headers = response.getHeaders("Set-Cookie");
						for (int i = 0; i < headers.length; i++) {
							cookieStr += headers[i].getValue().split(";")[0]
									+ ";";
						}
						sp.edit().putString("cookie", cookieStr).commit();
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Sends the stored "cookie" and, on a 200 reply, blanks both "cookie" and "rCookie"; the body
	 * is returned without any JSON status check.
	 */
	public static String getAndClearSession(String url) {
		String result = null;
		HttpResponse response = null;
		SharedPreferences sp = appContext.getSharedPreferences("info", Context.MODE_PRIVATE);

		final HttpGet getRequest = new HttpGet(url);
		final HttpClient client = new DefaultHttpClient();
		final HttpParams httpParams = client.getParams();

		// The cookie policy governs only the client's own cookie handling; the session still
		// travels in the manually added Cookie header.
		HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

		getRequest.addHeader("Cookie", sp.getString("cookie", ""));
		try {

			response = client.execute(getRequest);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					// Clearing happens before the body is read, so a failure while reading still
					// leaves both values empty even though the method returns null.
					sp.edit().putString("cookie", "").commit();
					sp.edit().putString("rCookie", "").commit();
					InputStream in = response.getEntity().getContent();
					ByteArrayBuffer baf = new ByteArrayBuffer(4096);
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = in.read(buffer)) != -1) {
						baf.append(buffer, 0, bytesRead);
					}
					result = new String(baf.toByteArray(), "utf-8");
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Null for a non-200 reply, in which case neither stored cookie is changed.
		return result;
	}
}
