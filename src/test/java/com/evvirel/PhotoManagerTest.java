/*
 * Checks PhotoManager against a PhotosDbManager on photosdb05.db: cache() stores each photo twice,
 * as a database row and as a one-byte file named by prefix, face id, an underscore and the size
 * value, and each test checks that both are gone or kept. The manager is stopped after every test.
 */
package com.evvirel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirel.core.AppSettings;
import com.evvirel.core.PhotosDbManager;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.PhotoFace;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The photo cache: rows in photosdb05.db and files named by face id and size. */
public class PhotoManagerTest extends AppTest {
	private PhotosDbManager db;
	private PhotoManager pm;

	@Before
	public void openCache() throws Exception {
		AppSettings.context = app();
		db = new PhotosDbManager(app(), "photosdb05.db", null, 1);
		pm = new PhotoManager(db);
		// a first row, so that row ids and face ids differ
		cache(7, PhotoManager.SIZE_64x64, System.currentTimeMillis() / 1000, "face");
	}

	@After
	public void stop() {
		pm.stop();
	}

	private void cache(int faceId, int size, long accessed, String prefix) throws Exception {
		PhotoFace pf = new PhotoFace();
		pf.faceId = faceId;
		pf.size = size;
		pf.timeAccess = accessed;
		db.addPhoto(pf);
		// Mode 0 is private mode, replacing any file of the same name; only the file's existence
		// is checked.
		try (FileOutputStream file = app().openFileOutput(prefix + faceId + "_" + size, 0)) {
			file.write(1);
		}
	}

	@Test
	public void removingTheOwnPhotoDropsItsRowAndFile() throws Exception {
		cache(42, PhotoManager.SIZE_100x100, System.currentTimeMillis() / 1000, "me");

		pm.removeMePhoto(42, PhotoManager.SIZE_100x100);

		assertFalse(db.photoExists(PhotoManager.SIZE_100x100, 42));
		assertFalse(app().getFileStreamPath("me42_1").exists());
	}

	@Test
	public void cleanupDeletesTheFilesOfPhotosUnusedForFiveDays() throws Exception {
		// Accessed 1000 seconds after the epoch, far older than the seed row for face 7, which was
		// stamped with the current time.
		cache(42, PhotoManager.SIZE_100x100, 1000, "face");

		pm.cleanupCache();

		assertFalse(db.photoExists(PhotoManager.SIZE_100x100, 42));
		assertFalse(app().getFileStreamPath("face42_1").exists());
		assertTrue(app().getFileStreamPath("face7_3").exists());
	}
}
