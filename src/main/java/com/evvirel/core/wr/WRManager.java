/*
 * Runs web requests one at a time on a background thread started in the constructor. Callers build
 * a URL, and for POSTs a JSON body, wrap them in a QueueEntry tagged with a WRMethod code, and
 * enqueue it. The worker takes entries in FIFO order: it sends a GET when there is no body and a
 * JSON POST otherwise, stores the response text or an ERROR or TIMEOUT marker in the entry, and
 * then calls its listener on the worker thread. Callers and the worker share the queue under its
 * own monitor.
 */
package com.evvirel.core.wr;

import com.evvirel.core.AppSettings;
import com.evvirel.model.MessagesOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class WRManager implements Runnable {
	/**
	 * Set by stop(); run exits once it is set and the queue is empty.
	 */
	private boolean stop;

	/**
	 * Stored in QueueEntry.response in place of a body when a request fails.
	 */
	public static final String ERROR = "ERROR";
	public static final String TIMEOUT = "TIMEOUT";

	private final ArrayList<QueueEntry> _queue = new ArrayList<QueueEntry>();
	/**
	 * Resolved once, when the class loads, from WROptions' "wrurl" value, so later changes to that
	 * option are not seen. WR_VERSION is a compile-time constant, so it is already inlined here
	 * even though it is declared below.
	 */
	private static String WR_BASE_URL =  WROptions.getInstance().Get(WROptions.OPTION_WR_URL) + WRManager.WR_VERSION ;

	private static final String WR_VERSION = "/wr/02/";
	private static final String WR_CLIENT_NAME = "evvirel-android-";
	private static final String MAP_BASE_URL =  "http://map.service.example/";


	/**
	 * One request and its outcome. The method code lets a listener shared by several requests tell
	 * their responses apart.
	 */
	public class QueueEntry {

		public int method;
		String request;
		/**
		 * null selects a GET in HTTPrequest; any non-null value, even an empty one, selects a
		 * POST.
		 */
		String requestBody;
		WRListener listener;
		/**
		 * The 200 response body, or ERROR or TIMEOUT.
		 */
		public String response;

		public boolean useSession = true;

		public QueueEntry(int method, String request, String requestBody, boolean useSession, WRListener listener) {

			this.method = method;
			this.request = request;
			this.requestBody = requestBody;
			this.useSession = useSession;
			this.listener = listener;
		}

		/**
		 * Leaves requestBody null, so the entry is sent as a GET.
		 */
		public QueueEntry(int method, String request, boolean useSession, WRListener listener) {

			this.method = method;
			this.request = request;
			this.requestBody = null;
			this.useSession = useSession;
			this.listener = listener;
		}

	}

	private Hashtable<String, String> _options;

	/**
	 * The worker starts immediately and waits until the first enqueue.
	 */
	public WRManager() {

		new Thread(this).start();

		_options = new Hashtable<String, String>();
		_options.put("ua", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; PC36100 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
	}

	/**
	 * notify wakes the waiting worker.
	 */
	public void enqueue(QueueEntry e) {

		synchronized (_queue) {
			_queue.add(e);
			_queue.notify();
		}
	}

	/**
	 * Same drain loop as PhotoManager.run; an interrupt during the wait is printed and waiting
	 * resumes.
	 */
	public void run() {

		while (!stop || !_queue.isEmpty()) {

			QueueEntry e = null;

			synchronized (_queue) {
				while (!stop && _queue.isEmpty()) {

					try {
						_queue.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}

				if (!_queue.isEmpty()) {
					e = _queue.get(0);
					_queue.remove(0);
				}
			}

			// Request and callback run outside the lock, one entry at a time, so a slow listener
			// delays every later request.
			if (e != null) {
				HTTPrequest(e);
				notifyListeners(e);
			}
		}
	}

	private void notifyListeners(QueueEntry e) {
		if (e.listener != null) {
			e.listener.WRevent(e);
		}
	}

	/**
	 * Pending entries are dropped without their listeners being called. An entry already taken by
	 * the worker still finishes and is delivered.
	 */
	public void stop() {

		synchronized (_queue) {
			stop = true;
			_queue.clear();
			_queue.notify();
		}
	}

	/**
	 * A fresh client per request, with 30-second connect and read timeouts.
	 */
	private void HTTPrequest(QueueEntry e) {
		int timeoutConnection = 30000;
		// Set the conn timeout in miliseconds
		int timeoutSocket = 30000;
		// Set the socket timeout in milliseconds
		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse response = null;
		try {
			if (e.requestBody == null) {
				//GET
				HttpGet httpGet = new HttpGet(e.request);
				httpGet.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; PC36100 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
				response = httpClient.execute(httpGet);
			} else {
				HttpPost httpPost = new HttpPost(e.request);
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; PC36100 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
				httpPost.addHeader("Content-Type", "application/json");
				// The body is sent as UTF-8 bytes.
				StringEntity se = new StringEntity(e.requestBody, "UTF-8");
				se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httpPost.setEntity(se);
				response = httpClient.execute(httpPost);
			}
			// Only status 200 counts as success; any other status gives ERROR and the body is
			// discarded.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity responseBody = response.getEntity();
				BufferedReader br = new BufferedReader(new InputStreamReader(responseBody.getContent(), "UTF-8"));
				String readLine;
				String str = "";
				// readLine strips line terminators and the lines are joined with no separator, so
				// a body "a\nb" becomes "ab".
				while ((readLine = br.readLine()) != null) {
					str = str + readLine;
				}
				e.response = str;
			} else {
				e.response = ERROR;
			}
		} catch (SocketTimeoutException ste) {
			e.response = TIMEOUT;
		} catch (IOException ex) {
			e.response = ERROR;
		} catch (Exception ex) {
			e.response = ERROR;
		} finally {
			// Releases the per-request client's connections whatever the outcome.
			httpClient.getConnectionManager().shutdown();
		}
	}

	// Escapes quotes, backslashes and control characters for a JSON string value
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Sends a one-element JSON array with to, subj and body as a POST. A null argument comes back
	 * null from escapeJson, and StringBuilder then writes the text null inside the quotes.
	 */
	public void sendEmail(String to, String subject, String message, WRListener listener) {

		StringBuilder sb = new StringBuilder(100);
		sb.append("[{\"to\":\"").append(escapeJson(to)).append("\",");
		sb.append("\"subj\":\"").append(escapeJson(subject)).append("\",");
		sb.append("\"body\":\"").append(escapeJson(message)).append("\"}]");
		String data = sb.toString();
		try {
			// Encoding to UTF-8 and decoding back gives an equal string, except that unpaired
			// surrogates become '?'.
			byte[] bytes = data.getBytes("UTF-8");
			data = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// A fixed URL, not built from WR_BASE_URL.
		String request = "http://portal.example/wr/02/_?op=send";
		QueueEntry e = new QueueEntry(WRMethod.SEND_EMAIL, request, data, true, listener);
		enqueue(e);
	}

	/**
	 * GET on the base URL with op=anonses and a version made of the client name followed by
	 * WROptions.CLIENT_Version.
	 */
	public void getAnonSession(WRListener listener) {
		StringBuilder sb = new StringBuilder(80);
		sb.append(WR_BASE_URL).append("?op=anonses&vers=").append(WR_CLIENT_NAME).append(WROptions.CLIENT_Version);
		QueueEntry e = new QueueEntry(WRMethod.OPTIONS, sb.toString(), true, listener);
		enqueue(e);
	}

	/**
	 * POSTs a JSON object to the map host. Numbers are written unquoted and text fields are placed
	 * inside quotes as they are; lang is Locale.toString, for example "en_US". mapadv joins mcc,
	 * mnc and app name, so mcc 250, mnc 1 and app "x" give "250,1,x".
	 */
	public void getMessages(MessagesOptions options, WRListener listener) {
		StringBuilder sb = new StringBuilder(80);
		sb.append(MAP_BASE_URL).append("location/02/context/messages");

		StringBuilder mess = new StringBuilder(200);
		mess.append("{").append("\"lat\" : ").append(options.lat).append(", \"lon\" : ").append(options.lon);
		mess.append(", \"ulat\" : ").append(options.userLat).append(", \"ulon\" :").append(options.userLon);
		mess.append(", \"lang\" : \"").append(Locale.getDefault()).append("\"");
		mess.append(",").append("\"zoom\" : ").append(options.zoom).append(", \"mapsrc\" : \"gm\"");
		mess.append(",").append("\"maptype\" : \"").append(options.maptype).append("\"");
		mess.append(", \"statkey\" : \"").append(options.statKey).append("\"");
		mess.append(", \"service\" : \"").append(options.service).append("\"");
		mess.append(", \"mcc\" : \"").append(options.mcc).append("\"");
		mess.append(", \"mnc\" : \"").append(options.mnc).append("\"");
		mess.append(", \"app\" : \"").append(AppSettings.wrAppName).append("\"");
		mess.append(", \"mapadv\" : \"").append(options.mcc).append(",").append(options.mnc).append(",").append(AppSettings.wrAppName).append("\"")
				.append("}");

		QueueEntry e = new QueueEntry(WRMethod.GET_MESSAGES, sb.toString(), mess.toString(), true, listener);
		enqueue(e);
	}

	public void searchAddress(String q, WRListener listener) {
		//http://maps.googleapis.com/maps/api/geocode/json?address=cyprus&sensor=false
		StringBuilder sb = new StringBuilder(80);
		// The one-argument encode uses the platform default charset, which is UTF-8 on Android;
		// for example, spaces become '+'.
		sb.append("http://maps.googleapis.com/maps/api/geocode/json?address=").append(URLEncoder.encode(q)).append("&sensor=false");
		QueueEntry e = new QueueEntry(WRMethod.SEARCH, sb.toString(), false, listener);
		enqueue(e);
	}
}
