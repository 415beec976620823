/*
 * Checks where AppDirectory puts its folders. Before external storage is marked mounted, the video
 * folder lies under happycam in the app's files dir. Once it is mounted, every folder lies under
 * happycam on external storage and exists as a directory, while the user and cache dirs are the
 * app's private ones.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.privetix.happycam.infrastructure.directory.AppDirectory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void foldersLieOnTheCardOrElseInTheAppFiles() {
		Application app = RuntimeEnvironment.getApplication();
		File inFiles = new File(app.getFilesDir(), "happycam");
		// External storage has not been marked mounted yet, so this takes the files-dir fallback.
		assertEquals(new File(inFiles, "video"), AppDirectory.getVideoDir());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(Environment.getExternalStorageDirectory(), "happycam");
		assertEquals(root, AppDirectory.getSaveRootPath());
		assertEquals(new File(root, "video"), AppDirectory.getVideoDir());
		assertEquals(new File(root, "video/thumb"), AppDirectory.getThumbDir());
		assertEquals(new File(root, "download"), AppDirectory.getDownloadDir());
		assertEquals(new File(root, "publish"), AppDirectory.getPublishPath());
		assertEquals(new File(root, "photo"), AppDirectory.getPhotoPath());
		assertEquals(new File(root, "work"), AppDirectory.getWorkPath());
		assertEquals(new File(root, "db"), AppDirectory.getDBDir());
		assertEquals(new File(root, "video/record_temp.mp4"), AppDirectory.getTempVideoFile());
		// Each direct entry of the root must be a directory; the temp video file lies inside
		// video, so it is not among them.
		for (File dir : root.listFiles()) {
			assertTrue(dir.isDirectory());
		}
		assertEquals(app.getDir("user", Context.MODE_PRIVATE), AppDirectory.getUserDir());
		assertEquals(app.getCacheDir(), AppDirectory.getCacheDir());
	}
}
