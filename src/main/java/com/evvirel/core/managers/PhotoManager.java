/*
 * Downloads person photos on one background thread and caches them as files plus database rows.
 * Callers build a request URL from an id, a size code and an optional path, then enqueue a
 * QueuePhotoEntry. The worker started in the constructor takes entries in FIFO order, fetches and
 * decodes each image, writes it as PNG to an app-private file, adds or updates its row, and then
 * calls the entry's listener on the worker thread. getPhoto and getMePhoto read those files back
 * and refresh the row's access time, and cleanupCache removes rows and files the database reports
 * as unused. Callers and the worker share the queue under its own monitor.
 */
package com.evvirel.core.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evvirel.core.AppSettings;
import com.evvirel.core.PhotosDbManager;
import com.evvirel.model.Face;
import com.evvirel.model.PhotoFace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class PhotoManager implements Runnable {
    /**
     * Size codes passed as photoSize; each one becomes part of the cache file name and the
     * database key, and selects the URL path segments.
     */
    public static final int SIZE_100x100 = 1;
    public static final int SIZE_64x64 = 3;
    public static final int SIZE_240x320 = 4;
    public static final int SIZE_480x800 = 5;
    public static final int SIZE_100x100_VIGNETTE = 6;
    /**
     * Values doRequest stores in QueuePhotoEntry.response before the listener is called.
     */
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String TIMEOUT = "TIMEOUT";
    /**
     * Sent as the user-agent parameter on every download; nothing in this class assigns it, so it
     * stays null until set from outside.
     */
    public static String FACES_UAGENT;

    /**
     * Carries one request in and its result out. It is a non-static inner class, so it is built
     * from a PhotoManager instance (manager.new QueuePhotoEntry(...)).
     */
    public class QueuePhotoEntry {
        public String request;
        public PhotoListener listener;
        public int id;
        /**
         * Chooses the "me" file prefix instead of "face" when the download is saved.
         */
        public boolean isMe;
        public int size;
        /**
         * Set by doRequest to OK, ERROR or TIMEOUT; a failure after the OK assignment overwrites
         * it.
         */
        public String response;
        /**
         * Decoded image. It is set as soon as decoding succeeds, so it can be non-null even when
         * response ends as ERROR.
         */
        public Bitmap photo;
        public String photopath;

        /**
         * Defaults isMe to false, so the result is saved under the "face" prefix.
         */
        public QueuePhotoEntry(String request, int id, int size, PhotoListener listener, String photopath) {
            this(request, id, size, listener, photopath, false);
        }

        public QueuePhotoEntry(String request, int id, int size, PhotoListener listener, String photopath, boolean isMe) {
            this.id = id;
            this.request = request;
            this.listener = listener;
            this.size = size;
            this.isMe = isMe;
            this.photopath = photopath;
        }
    }

    /**
     * FIFO of pending requests, read and written only while holding its own monitor; the worker
     * removes from index 0 and enqueue appends at the end.
     */
    private final ArrayList<QueuePhotoEntry> _queue = new ArrayList<QueuePhotoEntry>();
    private PhotosDbManager db;
    /**
     * Once set, run exits as soon as the queue is empty.
     */
    private boolean stop;

    /**
     * db is assigned before start(), so the worker thread is guaranteed to see it; the thread
     * waits until the first enqueue.
     */
    public PhotoManager(PhotosDbManager db) {
        this.db = db;
        new Thread(this).start();
    }

    /**
     * notify wakes the single worker if it is waiting on the empty queue.
     */
    public void enqueue(QueuePhotoEntry e) {
        synchronized (_queue) {
            _queue.add(e);
            _queue.notify();
        }
    }

    /**
     * Pending entries are dropped without their listeners being called; an entry the worker has
     * already taken still completes. The worker wakes, finds the queue empty and waits again.
     */
    public void clear() {
        synchronized (_queue) {
            _queue.clear();
            _queue.notify();
        }
    }

    /**
     * Outer loop keeps draining until stop is set and the queue is empty; the inner wait loop
     * blocks while there is no work.
     */
    public void run() {
        while (!stop || !_queue.isEmpty()) {
            QueuePhotoEntry e = null;
            synchronized (_queue) {
                // Re-checking in a loop covers wakeups from clear() with nothing queued; an
                // interrupt is swallowed and waiting resumes.
                while (!stop && _queue.isEmpty()) {
                    try {
                        _queue.wait();
                    } catch (InterruptedException ie) {
                    }
                }
                // The queue can be empty here when the wait ended because stop was set.
                if (!_queue.isEmpty()) {
                    e = _queue.get(0);
                    _queue.remove(0);
                }
            }
            // Download and callback run outside the lock, so enqueue is not blocked during network
            // I/O. The next entry is only taken after the listener returns.
            if (e != null) {
                doRequest(e);
                notifyListeners(e);
                System.gc();
            }
        }
    }

    /**
     * Sets stop, clears the queue and wakes the worker, so run's outer condition fails and the
     * thread ends; queued listeners are never called. Entries enqueued after the worker has ended
     * are never processed.
     */
    public void stop() {
        synchronized (_queue) {
            Iterator<QueuePhotoEntry> it = _queue.iterator();
            while (it.hasNext()) {
                QueuePhotoEntry qe = it.next();
                if (qe.photo != null)
                    qe.photo.recycle();
            }
            stop = true;
            // From here on, getPhoto, getMePhoto and removeMePhoto end in their catch blocks, and
            // cleanupCache does nothing because it checks for null.
            db = null;
            _queue.notify();
            // Clearing after notify is fine: the worker cannot run until this block releases the
            // monitor, and it then sees an empty queue with stop set.
            _queue.clear();
        }
    }

    private void notifyListeners(QueuePhotoEntry e) {
        if (e.listener != null)
            e.listener.PhotoEvent(e);
    }

    /**
     * A fresh client per request with a 15-second read timeout; no connect timeout is set here.
     */
    private void doRequest(QueuePhotoEntry e) {
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(client.getParams(), 15000);
        client.getParams().setParameter("http.useragent", FACES_UAGENT);
        try {
            HttpResponse execute = client.execute(new HttpGet(e.request));
            if (execute != null) {

                // The whole body is buffered in memory before decoding, whatever the status code.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(execute.getEntity());

                // decodeStream returns null for data it cannot decode. The compress call then
                // throws a NullPointerException, which the general catch turns into ERROR.
                e.photo = BitmapFactory.decodeStream(bufHttpEntity.getContent());

                e.response = OK;
                FileOutputStream outputStream;
                if (!e.isMe) {
                    // Example: id 42 with size code 1 is saved as "face42_1", or as "me42_1" when
                    // isMe is set; the readers and cleanupCache rebuild the same names.
                    outputStream = AppSettings.context.openFileOutput("face" + e.id + "_" + e.size, Context.MODE_PRIVATE);
                } else {
                    outputStream = AppSettings.context.openFileOutput("me" + e.id + "_" + e.size, Context.MODE_PRIVATE);
                }
                try {
                    // PNG is lossless, so the quality argument 90 has no effect; every size is
                    // stored as PNG, whatever the URL's file extension.
                    e.photo.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                } finally {
                    outputStream.close();
                }
                // Seconds since the epoch, truncated to int for the row's time fields.
                long time = (new Date().getTime()) / 1000;
                // The row is keyed by size and id only, so a "face" file and a "me" file with the
                // same id and size share one row.
                PhotoFace pf = new PhotoFace();
                pf.size = e.size;
                pf.faceId = e.id;
                pf.timeAccess = (int) time;
                pf.timeUpdate = (int) time;
                // New rows get their creation time; an update keeps the row's own.
                if (!db.photoExists(e.size, e.id)) {
                    pf.timeCreate = (int) time;
                    db.addPhoto(pf);
                } else {
                    pf.timeCreate = db.getPhoto(e.size, e.id).timeCreate;
                    db.updatePhoto(pf);
                }
            } else {
                e.response = ERROR;
            }
        } catch (OutOfMemoryError oome) {
            e.response = ERROR;
        } catch (SocketTimeoutException ste) {
            e.response = TIMEOUT;
        } catch (Exception ex) {
            e.response = ERROR;
        } finally {
            // Releases the per-request client's connections on every path.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the "face" file directly, with no database check and no access-time update. It returns
     * null when the file is missing, cannot be decoded, or reading fails or runs out of memory.
     */
    public Bitmap getPhotoSuperFast(int id, int photoSize) {
        File f = AppSettings.context.getFileStreamPath("face" + id + "_" + photoSize);
        if (f.exists()) {
            InputStream ima;
            try {
                ima = AppSettings.context.openFileInput("face" + id + "_" + photoSize);
                Bitmap bitmap = BitmapFactory.decodeStream(ima);
                ima.close();
                return bitmap;
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Requires a database row first, and refreshes its access time so cleanupCache keeps it. If
     * the row exists but the file does not, decodeFile returns null. Any exception, including the
     * one raised once stop has nulled db, also yields null.
     */
    public Bitmap getPhoto(int id, int photoSize) {
        try {
            if (db.photoExists(photoSize, id)) {
                PhotoFace pf = db.getPhoto(photoSize, id);
                long time = (new Date().getTime()) / 1000;
                pf.timeAccess = (int) time;
                db.updatePhoto(pf);
                // Builds the same "face<id>_<size>" name that openFileOutput wrote inside the
                // files directory.
                return BitmapFactory.decodeFile(AppSettings.context.getFilesDir() + "/face" + id + "_" + photoSize);
            }
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Deletes the "me" file and the shared (size, id) row. A "face" file with the same id and size
     * stays on disk without its row.
     */
    public void removeMePhoto(int id, int photoSize) {
        try {
            if (db.photoExists(photoSize, id)) {
                AppSettings.context.deleteFile("me" + id + "_" + photoSize);
                db.deletePhoto(photoSize, id);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Same flow as getPhoto, but reads the "me" file; any exception is printed and null is
     * returned.
     */
    public Bitmap getMePhoto(int id, String photopath, int photoSize) {
        try {
            if (db.photoExists(photoSize, id)) {
                PhotoFace pf = db.getPhoto(photoSize, id);
                long time = (new Date().getTime()) / 1000;
                pf.timeAccess = (int) time;
                db.updatePhoto(pf);
                return BitmapFactory.decodeFile(AppSettings.context.getFilesDir() + "/me" + id + "_" + photoSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cutoff is now minus 432000 seconds (five days). Example: at 1,000,000 s the cutoff is
     * 568,000 s.
     */
    public void cleanupCache() {
        long time = (new Date().getTime()) / 1000;
        time = time - (5 * 24 * 60 * 60);
        if (db != null) {
            // The list has to be read before the rows are deleted, so the file names are still
            // known afterwards.
            ArrayList<PhotoFace> deadFaces = db.getUnusedPhotos(time);
            db.deleteUnusedPhotos(time);
            for (PhotoFace pf : deadFaces) {
                AppSettings.context.deleteFile("face" + pf.faceId + "_" + pf.size);
                // A row does not record which prefix its file used, so both names are deleted.
                AppSettings.context.deleteFile("me" + pf.faceId + "_" + pf.size);
            }
        }
    }

    /**
     * With no photopath, the base is the default "mesn" prefix plus id/10000 and id; for example,
     * id 123456 gives ".../12/123456". The second segment is "vignette" for the vignette code and
     * "rounded" for every other code. Only codes 1 and 3 append a file name, so any other code
     * leaves the URL ending at that segment.
     */
    public void postRequestPhotoMe(int id, int photoSize, String photopath, PhotoListener listener) {
        StringBuilder sb = new StringBuilder(100);
        if (photopath == null || photopath.equals("")) {
            int _divider = id / 10000;
            sb.append("http://im.service.example/mesn/").append(_divider).append("/").append(id);
        } else {
            sb.append(photopath);
        }
        if (photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
            sb.append("/").append("vignette");
        } else {
            sb.append("/").append("rounded");
        }
        if (photoSize == PhotoManager.SIZE_100x100) {
            sb.append("/100x100.png");
        } else if (photoSize == PhotoManager.SIZE_64x64) {
            sb.append("/64x64.png");
        }
        // isMe true, so doRequest saves the result under the "me" prefix.
        QueuePhotoEntry entry = new QueuePhotoEntry(sb.toString(), id, photoSize, listener, photopath, true);
        enqueue(entry);
    }

    /**
     * The base comes from photopath, or from the default "friend" prefix plus id/10000 and id.
     * Example: id 123456 with SIZE_240x320 gives ".../12/123456/default/240x320.jpg", and code 6
     * gives ".../vignette/100x100.png".
     */
    public void postRequestPhoto(int id, int photoSize, String photopath, PhotoListener listener) {
        StringBuilder sb = new StringBuilder(100);
        if (TextUtils.isEmpty(photopath)) {
            int _divider = id / 10000;
            sb.append("http://im.service.example/friend/").append(_divider).append("/").append(id);
        } else {
            sb.append(photopath);
        }
        if (photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
            sb.append("/").append("vignette");
        } else if (photoSize == PhotoManager.SIZE_240x320 || photoSize == PhotoManager.SIZE_480x800) {
            sb.append("/").append("default");
        } else {
            sb.append("/").append("rounded");
        }
        if (photoSize == PhotoManager.SIZE_100x100 || photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
            sb.append("/100x100.png");
        } else if (photoSize == PhotoManager.SIZE_64x64) {
            sb.append("/64x64.png");
        } else if (photoSize == PhotoManager.SIZE_240x320) {
            sb.append("/240x320.jpg");
        } else if (photoSize == PhotoManager.SIZE_480x800) {
            sb.append("/480x800.jpg");
        }
        QueuePhotoEntry entry = new QueuePhotoEntry(sb.toString(), id, photoSize, listener, photopath);
        enqueue(entry);
    }

    /**
     * Does nothing, and never calls the listener, when face or its photopath is null. An empty
     * photopath is replaced by a path built from sn and snid, so the id-based default of the other
     * overload is not used from here.
     */
    public void postRequestPhoto(Face face, int photoSize, PhotoListener listener) {
        if (face != null && face.photopath != null) {
            String myPath = face.photopath;
            if (android.text.TextUtils.isEmpty(myPath)) {
                myPath = "http://im.service.example/face/".concat(face.sn).concat("/").concat(face.snid);
            }
            postRequestPhoto(face.id, photoSize, myPath, listener);
        }
    }

    /**
     * Builds the same URL as postRequestPhoto(int, int, String, PhotoListener) without enqueuing
     * anything; the two mappings must be kept identical.
     */
    public String getRequestPhotoUrl(int id, int photoSize, String photopath) {
        StringBuilder sb = new StringBuilder(100);
        if (android.text.TextUtils.isEmpty(photopath)) {
            int _divider = id / 10000;
            sb.append("http://im.service.example/friend/").append(_divider).append("/").append(id);
        } else {
            sb.append(photopath);
        }
        if (photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
            sb.append("/").append("vignette");
        } else if (photoSize == PhotoManager.SIZE_240x320 || photoSize == PhotoManager.SIZE_480x800) {
            sb.append("/").append("default");
        } else {
            sb.append("/").append("rounded");
        }
        if (photoSize == PhotoManager.SIZE_100x100 || photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
            sb.append("/100x100.png");
        } else if (photoSize == PhotoManager.SIZE_64x64) {
            sb.append("/64x64.png");
        } else if (photoSize == PhotoManager.SIZE_240x320) {
            sb.append("/240x320.jpg");
        } else if (photoSize == PhotoManager.SIZE_480x800) {
            sb.append("/480x800.jpg");
        }
        return sb.toString();
    }

    /**
     * Returns "" when face or its photopath is null. Otherwise it builds the URL the same way as
     * postRequestPhoto(Face, ...).
     */
    public String getPhotoUrl(Face face, int photoSize) {
        if (face != null && face.photopath != null) {
            StringBuilder sb = new StringBuilder(100);
            String myPath = face.photopath;
            if (android.text.TextUtils.isEmpty(myPath)) {
                myPath = "http://im.service.example/face/".concat(face.sn).concat("/").concat(face.snid);
            }
            if (android.text.TextUtils.isEmpty(myPath)) {
                int _divider = face.id / 10000;
                sb.append("http://im.service.example/friend/").append(_divider).append("/").append(face.id);
            } else {
                sb.append(myPath);
            }
            if (photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
                sb.append("/").append("vignette");
            } else if (photoSize == PhotoManager.SIZE_240x320 || photoSize == PhotoManager.SIZE_480x800) {
                sb.append("/").append("default");
            } else {
                sb.append("/").append("rounded");
            }
            if (photoSize == PhotoManager.SIZE_100x100 || photoSize == PhotoManager.SIZE_100x100_VIGNETTE) {
                sb.append("/100x100.png");
            } else if (photoSize == PhotoManager.SIZE_64x64) {
                sb.append("/64x64.png");
            } else if (photoSize == PhotoManager.SIZE_240x320) {
                sb.append("/240x320.jpg");
            } else if (photoSize == PhotoManager.SIZE_480x800) {
                sb.append("/480x800.jpg");
            }
            return sb.toString();
        } else
            return "";
    }
}
