/*
 * Starts MainActivity on mounted shadow storage and checks that startup copies the display size
 * into the statics and creates the temp image directory.
 */
package com.pritarex.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startTakesScreenSizeAndMakesTempDir() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() drives the activity through onCreate, which is what fills the statics and makes
		// the directory.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		assertEquals("com.pritarex.app.main", activity.getPackageName());
		assertEquals(dm.widthPixels, MainActivity.width);
		assertEquals(dm.heightPixels, MainActivity.heigth);
		// The temp directory is nested under the image directory, so both exist after this passes.
		assertTrue(new File(CommonUtil.IMAGE_SDCARD_DIR_TEMP).isDirectory());
	}
}
