/*
 * Downloads icon images on one background thread and caches them in app-private files, with one
 * database row per icon. postRequestIcon or enqueue adds an entry to a shared queue and wakes the
 * worker; run takes entries in arrival order, doRequest fetches and stores each, and the entry's
 * listener is then called on that worker thread. getIcon serves the cache by looking up the row
 * for a url, refreshing its access time and decoding the file the row names. stop ends the loop
 * and drops queued entries.
 */
package com.evvirel.core.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvirel.core.AppSettings;
import com.evvirel.core.IconsDbManager;
import com.evvirel.model.PhotoIcon;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class IconsManager implements Runnable {
	
	private final ArrayList<QueueIconEntry> _queue = new ArrayList<QueueIconEntry>();
	private boolean stop;
	private IconsDbManager db;
	
	//USER AGENT
	public static String FACES_UAGENT;

	/**
	 * Pre-defined error Strings
	 */
	public static final String ERROR = "ERROR";
	public static final String OK = "OK";
	public static final String TIMEOUT = "TIMEOUT";
	
	public IconsManager(IconsDbManager db) {
		this.db = db;
		new Thread(this).start();
	}
	
	public void enqueue(QueueIconEntry entry) {
		synchronized (_queue) {
			_queue.add(entry);
			_queue.notify();
		}
	}
	
	public void run() {
		
		while (!stop) {
			QueueIconEntry entry = null;
			
			synchronized (_queue) {
				// The inner loop guards against spurious wakeups; a notify from enqueue or stop
				// ends the wait.
				while (!stop && _queue.isEmpty()) {
					try {
						_queue.wait();
					} catch (InterruptedException e) { }
				}
				
				if (!_queue.isEmpty()) {
					entry = _queue.get(0);
					// Taking from index 0 while enqueue appends to the end gives first-in,
					// first-out order.
					_queue.remove(0);
				}
			}
			
			//Do request if a new entry was found
			if (entry != null) {
				doRequest(entry);
				// Listeners run on this worker thread after every request, whatever its outcome,
				// so a listener must check entry.response before using entry.photo.
				notifyListeners(entry);
			}
			
		}
		
	}
	
	/**
	 * Stop the iconsManager looper thread
	 */
	public void stop() {
		
		synchronized (_queue) {
			for (QueueIconEntry queueEntry : _queue) { 
				if (queueEntry.photo != null)
					queueEntry.photo.recycle();
			}
			
			stop = true;
			db = null;
			// The notify wakes a worker waiting on an empty queue so it sees stop and leaves run;
			// a request already in progress is not interrupted.
			_queue.notify();
			_queue.clear();

		}
	}
	
	private void notifyListeners(QueueIconEntry entry) {
		if (entry.listener != null)
			entry.listener.IconEvent(entry);
		
	}
	
	private void doRequest(QueueIconEntry entry) {
		
		HttpClient httpClient = new DefaultHttpClient();
		// Only the socket read timeout is set, at 15000 ms; when it expires the
		// SocketTimeoutException is mapped to TIMEOUT below.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, FACES_UAGENT);
		
		try {
			
			HttpGet request = new HttpGet(entry.request);
			HttpResponse response = httpClient.execute(request);
			
			if (response == null) {
				entry.response = ERROR;
			} else {
				// Buffering the whole body in memory lets the decoder read a complete stream
				// instead of the live connection.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				entry.photo = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				// A body that is no image, such as an error page, is neither stored nor OK.
				if (entry.photo == null)
					throw new IOException("not an image");
				// OK is set before the icon is saved and replaced by ERROR if the database row or
				// the file cannot be written, while entry.photo still holds the decoded bitmap.
				entry.response = OK;
				
				//Obtenemos el siguiente id
				long newid = AppSettings.dbicons.getNextIndex();
				
				//Guardamos el nuevo icono en el disco
				PhotoIcon pi = new PhotoIcon();
				long now = new Date().getTime() / 1000l;
				pi.id = newid;
				// The file name and the stored name are the same string, which is how getIcon
				// later finds the file under getFilesDir().
				pi.name = "icon"+newid;
				pi.timeAccess = now;
				pi.timeUpdate = now;
				pi.timeCreate = now;
				pi.url = entry.request;
				
				if (db.addNewIcon(pi) != -1) {
				
					FileOutputStream file;
					try {
						
						file = AppSettings.context.openFileOutput("icon" + newid,
								Context.MODE_PRIVATE);
						try {
							entry.photo.compress(Bitmap.CompressFormat.PNG, 90, file);
						} finally {
							file.close();
						}
				        
					} catch (Exception e) {
						entry.response = ERROR;
					}
					
				} else {
					entry.response = ERROR;
				}
				
			}
		} catch (OutOfMemoryError e) {
			entry.response = ERROR;
		} catch (SocketTimeoutException e) {
			entry.response = TIMEOUT;
		} catch (Exception e) {
			entry.response = ERROR;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	}
	
	public Bitmap getIcon(String url) {
		
		Bitmap bitmap = null;
		
		try {
			
			
			if (db.iconExists(url)) {
				
				PhotoIcon pf = db.getPhoto(url);
				long now = new Date().getTime() / 1000;
				
				//Update access time
				pf.timeAccess = (int)now;
				db.updateIcon(pf);
				
				//Decode it
				try {
				
					bitmap = BitmapFactory.decodeFile(AppSettings.context.getFilesDir()+"/"+pf.name);
				
				} catch (Exception e) { }
			}
		} catch(NullPointerException npe) {
			
		}
		
		return bitmap;
		
	}
	
	public void postRequestIcon(String url, IconListener listener) {
		QueueIconEntry qentry = new QueueIconEntry(url, listener);
		enqueue(qentry);
	}
	
	public class QueueIconEntry {
		public String request;
		public String response;
		public Bitmap photo;
		public IconListener listener;
		
		public QueueIconEntry(String request, IconListener listener) {
			this.request = request;
			this.listener = listener;
		}
	}
}
