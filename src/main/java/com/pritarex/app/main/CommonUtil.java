/*
 * Shared constants: the image and temp directories under external storage, fixed once when the
 * class loads, and the 200x200 round head size.
 */
package com.pritarex.app.main;

import android.os.Environment;

/**
 * 公共常量：sd卡中的图片目录，头像图片的大小
 */
public class CommonUtil {

	//图片在sd卡中的目录，以"/"结尾
	public static final String IMAGE_SDCARD_DIR = Environment.getExternalStorageDirectory().getPath() + "/pritarex/images/";
	//压缩后的图片目录
	public static final String IMAGE_SDCARD_DIR_TEMP = IMAGE_SDCARD_DIR + "temp/";
	//头像图片的大小（圆形）
	public static final int headWidth = 200;
	public static final int headHeight = 200;
}
