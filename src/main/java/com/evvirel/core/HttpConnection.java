/*
 * Performs one queued grid request over HTTPS and reports its outcome. create stores the queue
 * entry, the listener, the connection manager and the user agent, then hands this object to the
 * manager with push. run sends the request, stores either the response body or a GridManager
 * TIMEOUT or ERROR marker in entry.response, and then calls the listener before calling
 * conn.didComplete.
 */
package com.evvirel.core;

import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection implements Runnable {
        
        private ConnectionManager conn;
        
    	private GridManager.QueueEntry entry;
    	private GridListener listener;
    	private String userAgent;
    	
    	/**
    	 * Every field is set before push, so the object is complete by the time the manager
    	 * receives it.
    	 */
    	public void create( GridManager.QueueEntry entry, GridListener _listener, ConnectionManager conn, String userAgent  ) {
    		this.entry = entry;
    		this.listener = _listener;
    		this.conn = conn;
    		this.userAgent = userAgent;
    		
    		conn.push(this);
    	}
    
        public void run() {
        	HttpsURLConnection urlConnection = null;
        	try {
        		URL url = new URL(entry.request);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.addRequestProperty("User-Agent", this.userAgent );
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // Without a loaded SSLContext, the connection keeps the platform's default socket
                // factory.
                if( AppSettings.sslContext != null )
                	urlConnection.setSSLSocketFactory(AppSettings.sslContext.getSocketFactory());
                if( entry.httpMethod == GridManager.METHOD_POST ) {
                	urlConnection.setDoOutput(true);
                	// A chunk length of 0 tells HttpURLConnection to use its default chunk size,
                	// so the body length is not needed in advance.
                	urlConnection.setChunkedStreamingMode(0);
                	urlConnection.setRequestProperty("Content-Type", "application/json" );
                	DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());
                    // write JSON body
                	wr.writeBytes(entry.requestBody);
                }
                
                // For 4xx and 5xx statuses getInputStream throws an IOException, so those
                // responses end as ERROR in the catch below. A 2xx status other than 200 reaches
                // the else branch and also yields ERROR.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                if( urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK ) {
	                BufferedReader r = new BufferedReader(new InputStreamReader(in));
	                StringBuilder response = new StringBuilder();
	                // Lines are joined without their line breaks, so a body of "a\nb" is stored as
	                // "ab".
	                for (String line = r.readLine(); line != null; line = r.readLine()) {
	                    response.append(line);
	                }
	                entry.response = response.toString();
                }
                else 
                	entry.response = GridManager.ERROR;
            }
        	catch( ConnectException e ) {
        		// Refused connections and timeouts both count as TIMEOUT. These catches must stay
        		// ahead of the IOException catch, because both exceptions are subclasses of it.
        		entry.response = GridManager.TIMEOUT;
        	}
        	catch( SocketTimeoutException e) {
        		entry.response = GridManager.TIMEOUT;
        	}
        	catch (IOException e) {
            	entry.response = GridManager.ERROR;
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            
            // The listener sees the filled entry before the manager is told this request is
            // finished.
            if( listener != null )  listener.GridEvent(entry);
            conn.didComplete(this);
        } 
    }
