/*
 * Robolectric tests for the picture and file helper, run against a shadowed external storage that
 * each test starts with mounted and reporting 10 MiB free. Small builders make solid or
 * random-noise bitmaps and write them out as raw bytes, PNG or JPEG, optionally stamping an EXIF
 * orientation. Each test then calls one helper method and checks the files, sizes or pixels it
 * leaves behind. Tests that crop or compress first build the main activity, because the expected
 * output sizes depend on the 320x470 screen.
 */
package com.pritarex.app.main.com.pritarex.app.main.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import com.pritarex.app.main.CommonUtil;
import com.pritarex.app.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

	/**
	 * JUnit makes a new test-class instance per test, so each test gets its own helper.
	 */
	private final FileHelper helper = new FileHelper();
	/**
	 * Root of the shadowed external storage, set in the setup method and used as the parent of
	 * every file the tests write.
	 */
	private File dir;

	@Before
	public void mountStorage() {
		// Free space is reset to 10 MiB after mounting; tests that need less space or unmounted
		// storage change it afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = Environment.getExternalStorageDirectory();
		setFreeMiB(10);
	}

	private void setFreeMiB(int mib) {
		// Converts MiB to bytes and then to a block count; total, free and available blocks are
		// all registered as the same number.
		int blocks = mib * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	//随机像素的图片，PNG压缩后很大
	private static byte[] noisyPng(int size) {
		int[] pixels = new int[size * size];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		Bitmap bm = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private String write(String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file.getPath();
	}

	private String writeJpeg(String name, Bitmap bm, int orientation) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		String path = write(name, baos.toByteArray());
		// Zero means leave EXIF alone; otherwise the tag is written into the JPEG already on disk,
		// so the file must be written first.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return path;
	}

	@Test
	public void checkSdCardNeedsMountedStorageWithMoreThanRequested() {
		// With 10 MiB free, 9 passes and 10 fails, so the request must be strictly below the free
		// space.
		assertTrue(helper.checkSdCard(9));
		assertFalse(helper.checkSdCard(10));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(helper.checkSdCard(1));
	}

	@Test
	public void makeDirCreatesFileInPictureDir() {
		File file = helper.makeDir("a.txt");
		assertTrue(file.isFile());
		assertEquals(new File(CommonUtil.IMAGE_SDCARD_DIR, "a.txt"), file);
	}

	@Test
	public void makeDirAndSaveGiveNullWithoutSpace() {
		// 5 MiB free is too little, and neither call may leave a file behind.
		setFreeMiB(5);
		assertNull(helper.makeDir("b.txt"));
		assertNull(helper.savePicToSdCard("b.jpg", solid(4, 4, Color.RED)));
		assertFalse(new File(CommonUtil.IMAGE_SDCARD_DIR, "b.txt").exists());
	}

	@Test
	public void savePicToSdCardWritesJpeg() throws IOException {
		String path = helper.savePicToSdCard("c.jpg", solid(30, 20, Color.RED));
		assertEquals(new File(CommonUtil.IMAGE_SDCARD_DIR, "c.jpg").getPath(), path);
		//保存后文件已关闭，没有指向它的句柄
		for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(new File(path).getCanonicalPath(), fd.getCanonicalPath());
		assertEquals(30, BitmapFactory.decodeFile(path).getWidth());
	}

	@Test
	public void getDiskPicPathFindsSavedPictureByUrl() {
		String path = helper.savePicToSdCard("d.jpg", solid(4, 4, Color.RED));
		// A URL whose file name is d.jpg resolves to the picture saved under that name; an unknown
		// name or null gives null.
		assertEquals(path, helper.getDiskPicPath("http://example.com/pics/d.jpg"));
		assertNull(helper.getDiskPicPath("http://example.com/pics/never.jpg"));
		assertNull(helper.getDiskPicPath(null));
	}

	@Test
	public void getMillisIdIsCurrentTime() {
		long before = System.currentTimeMillis();
		// The id must be a plain decimal string lying between the two clock readings.
		long id = Long.parseLong(helper.getMillisID());
		assertTrue(id >= before && id <= System.currentTimeMillis());
	}

	@Test
	public void decodeUriAsBitmapReadsPictureOrGivesNull() throws IOException {
		String path = writeJpeg("e.jpg", solid(30, 20, Color.BLUE), 0);
		assertEquals(20, helper.decodeUriAsBitmap(path).getHeight());
		// Undecodable bytes and a missing file both give null rather than throwing.
		assertNull(helper.decodeUriAsBitmap(write("e.bin", new byte[] {1, 2, 3})));
		assertNull(helper.decodeUriAsBitmap(new File(dir, "missing.jpg").getPath()));
	}

	@Test
	public void readPictureDegreeFollowsExif() throws IOException {
		assertEquals(270, helper.readPictureDegree(writeJpeg("f.jpg", solid(8, 8, Color.RED), ExifInterface.ORIENTATION_ROTATE_270)));
		assertEquals(0, helper.readPictureDegree(writeJpeg("g.jpg", solid(8, 8, Color.RED), 0)));
	}

	@Test
	public void rotateBitmapTurnsPicture() {
		Bitmap turned = helper.rotateBitmap(90, solid(40, 10, Color.RED));
		assertEquals(10, turned.getWidth());
		assertEquals(40, turned.getHeight());
	}

	@Test
	public void getRoundCornerBitmapClearsCorners() {
		Bitmap round = helper.getRoundCornerBitmap(solid(100, 100, Color.RED), 50f);
		assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
		assertEquals(Color.RED, round.getPixel(50, 50));
	}

	@Test
	public void cropPicDownsamplesAndRotates() throws IOException {
		Robolectric.buildActivity(MainActivity.class).setup();
		//屏幕320x470：横图1600x1200的缩放比例为min(1600/320, 1200/470) = 2
		String source = writeJpeg("h.jpg", solid(1600, 1200, Color.GREEN), ExifInterface.ORIENTATION_ROTATE_90);
		String target = new File(dir, "h-small.jpg").getPath();
		helper.cropPic(source, target, false);
		Bitmap out = BitmapFactory.decodeFile(target);
		assertEquals(600, out.getWidth());
		assertEquals(800, out.getHeight());
	}

	@Test
	public void cropPicRoundsHeadPicture() throws IOException {
		Robolectric.buildActivity(MainActivity.class).setup();
		String target = new File(dir, "i-head.jpg").getPath();
		helper.cropPic(writeJpeg("i.jpg", solid(400, 400, Color.RED), 0), target, true);
		Bitmap out = BitmapFactory.decodeFile(target);
		assertEquals(CommonUtil.headWidth, out.getWidth());
		// The corner pixel must be cleared by the rounding, while the centre stays red; the >200
		// check allows for lossy JPEG colour drift.
		assertEquals(Color.TRANSPARENT, out.getPixel(2, 2));
		assertTrue(Color.red(out.getPixel(100, 100)) > 200);
	}

	@Test
	public void cropPicWritesNothingForUndecodableSource() throws IOException {
		Robolectric.buildActivity(MainActivity.class).setup();
		File target = new File(dir, "j-small.jpg");
		helper.cropPic(write("j.jpg", new byte[] {1, 2, 3}), target.getPath(), false);
		assertFalse(target.exists());
	}

	@Test
	public void deleteFileRemovesListedFiles() throws IOException {
		String a = write("k1.txt", new byte[] {1});
		String b = write("k2.txt", new byte[] {2});
		// A missing path sits between the two real files, and both still get deleted, so one
		// failed entry does not stop the rest.
		helper.deleteFile(new ArrayList<String>(Arrays.asList(a, new File(dir, "missing").getPath(), b)));
		assertFalse(new File(a).exists());
		assertFalse(new File(b).exists());
	}

	@Test
	public void deleteDirRemovesFilesAndKeepsFolders() throws IOException {
		File sub = new File(dir, "l/sub");
		sub.mkdirs();
		File a = new File(write("l/a.txt", new byte[] {1}));
		File b = new File(write("l/sub/b.txt", new byte[] {2}));
		// Deletion goes down into subfolders but only removes files, so the empty sub folder
		// survives.
		helper.deleteDir(new File(dir, "l"));
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(sub.isDirectory());
	}

	@Test
	public void getMiddleBitmapDownsamplesAbove50KiB() {
		byte[] big = noisyPng(200);
		// 51200 bytes is 50 KiB; 200x200 noise is well above it, while 20x20 noise stays far below
		// and keeps its width.
		assertTrue(big.length > 51200);
		assertTrue(helper.getMiddleBitmap(big).getWidth() < 200);
		assertEquals(20, helper.getMiddleBitmap(noisyPng(20)).getWidth());
	}

	@Test
	public void readImageByteReadsWholeFile() throws IOException {
		byte[] data = noisyPng(60);
		assertArrayEquals(data, FileHelper.readImageByte(write("m.png", data)));
		// A missing file gives an empty array, not null.
		assertEquals(0, FileHelper.readImageByte(new File(dir, "missing").getPath()).length);
	}

	@Test
	public void checkFileSizeWritesCompressedCopy() throws IOException {
		Robolectric.buildActivity(MainActivity.class).setup();
		// 400x400 noise is far above the 102400-byte limit checked below, so a compressed copy
		// lands in the temp picture folder.
		String copy = helper.checkFileSize(write("n.png", noisyPng(400)), false);
		assertTrue(copy.startsWith(CommonUtil.IMAGE_SDCARD_DIR_TEMP));
		assertTrue(BitmapFactory.decodeFile(copy).getWidth() > 0);
	}

	@Test
	public void checkFileSizeKeepsPathAtThresholdOrWhenCropFails() throws IOException {
		Robolectric.buildActivity(MainActivity.class).setup();
		String head = write("o1.bin", new byte[20480]);
		String other = write("o2.bin", new byte[102400]);
		// 20480 bytes for a head picture and 102400 for any other are exactly at the limits, so
		// the original path comes back.
		assertEquals(head, helper.checkFileSize(head, true));
		assertEquals(other, helper.checkFileSize(other, false));
		// 100x100 noise is over 20480 bytes, so a head picture of that size is compressed into the
		// temp folder.
		assertTrue(helper.checkFileSize(write("o3.png", noisyPng(100)), true).startsWith(CommonUtil.IMAGE_SDCARD_DIR_TEMP));
		//大于20k但无法解码：没有压缩，返回原路径
		String bigHead = write("o4.bin", new byte[20481]);
		assertEquals(bigHead, helper.checkFileSize(bigHead, true));
	}
}
