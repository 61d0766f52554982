/*
 * Records the screen size in static fields and makes sure the temp image directory exists on
 * startup.
 */
package com.pritarex.app.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * 程序入口：得到屏幕大小，创建压缩图片的目录
 */
public class MainActivity extends Activity {

	//屏幕宽高，FileHelper.cropPic压缩图片的目标大小
	public static int width;
	public static int heigth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		heigth = dm.heightPixels;
		// mkdirs also creates the parent image directory, and its result is ignored, so an
		// existing directory is fine.
		new File(CommonUtil.IMAGE_SDCARD_DIR_TEMP).mkdirs();
	}
}
