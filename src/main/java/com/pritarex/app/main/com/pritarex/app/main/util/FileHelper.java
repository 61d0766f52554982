/*
 * Helpers for picture files on external storage: checking free space, building local paths,
 * decoding, shrinking, rotating, rounding corners, saving and deleting. The main path is
 * checkFileSize, which sends a file over its size limit to cropPic. cropPic decodes at a reduced
 * sample size, turns the result by the EXIF angle from readPictureDegree through rotateBitmap, and
 * for head pictures masks it with getRoundCornerBitmap before compressing it to the target path.
 * makeDir and savePicToSdCard write into CommonUtil.IMAGE_SDCARD_DIR, and only after checkSdCard
 * reports enough free space. The class holds no fields, so its methods share no state between
 * calls.
 */
package com.pritarex.app.main.com.pritarex.app.main.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.pritarex.app.main.CommonUtil;
import com.pritarex.app.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FileHelper {

	/**
     * 功能：检测sd卡是否有指定大小的空间
     * @param requestSize :所需空间大小
     * @return boolean :是否存在
     */
    public boolean checkSdCard(int requestSize) {
    	// Stays false when the card is not mounted, so callers get the same answer for a missing
    	// card as for a full one.
    	boolean flag = false;
    	if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
    		StatFs mStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    		long blockSize = mStatFs.getBlockSize();
    		long blocksTotal = mStatFs.getAvailableBlocks();
    		// Free bytes are turned into whole megabytes and compared with a strict greater-than.
    		// For example, 4096-byte blocks with 2560 available give 10 MB, which fails a request
    		// for 10.
    		long size = (blockSize * blocksTotal) / (1024 * 1024);
    		if(size > requestSize) {
    		    flag = true;
    		}
    	}
    	return flag;
    }
    
    /**
     * 功能：传入的网络图片路径，返回sd卡中的路径
     * @param photoURL
     * @return String
     */
    public String getDiskPicPath(String photoURL) {
    	File mFile = null;
    	String strDirName = null;
    	String filenameToSave = null;
    	if(photoURL == null) {
    		filenameToSave = null;
    	} else {
    		strDirName = CommonUtil.IMAGE_SDCARD_DIR;
    		// Only the text after the last slash is kept, so "img/b.jpg" maps to IMAGE_SDCARD_DIR
    		// + "b.jpg". A name with no slash is used whole, because lastIndexOf returns -1 and
    		// substring starts at 0.
    		filenameToSave = strDirName + photoURL.substring(photoURL.lastIndexOf("/") + 1);
    		mFile = new File(filenameToSave);
    		// A path is returned only when the file is already cached; a missing file or a
    		// directory gives null.
    		if(mFile.exists() && !mFile.isDirectory()) {
    			return mFile.getAbsolutePath();
    		} else {
    			return null;
    		}
    	}
    	return null;
    	
    }
    
    /**
     * 功能：创建文件夹和文件
     * @param fileName : 文件名
     * @return File
     */
    public File makeDir(String fileName) {
    	File file = null;
    	String path = CommonUtil.IMAGE_SDCARD_DIR;
    	try {
    		// Nothing is created unless more than 5 MB is free; in that case the method returns
    		// null.
    		if(checkSdCard(5)) {
    			File fileDir = new File(path);
    			if(!fileDir.exists()) {
    				fileDir.mkdirs();
    			}
    			file = new File(path + "/" + fileName);
    			if(!file.exists()) {
    				file.createNewFile();
    			}
    		}
    	}catch (Exception e) {
    		Log.i("File", "<---" + this.getClass().getName() + "错误--->" + e.getMessage());
    		// Any failure while creating the directory or file also yields null, so callers must
    		// check the result before writing.
    		file = null;
		}
    	return file;
    }
    
    /**
     * 获取当前时间的毫秒表示，保证生成的字符串的唯一
     * @return String
     */
    public String getMillisID(){
        // getTimeInMillis is epoch milliseconds, so the zone chosen here does not change the
        // digits returned.
        Calendar cNow = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        return Long.toString(cNow.getTimeInMillis());
    }

    /**
     * 功能：从路径中得到Bitmap
     */
    public Bitmap decodeUriAsBitmap(String uri) {
    	Bitmap bm = null;
    	InputStream in = null;
    	try {
    		//decode to bitmap
    		in = new FileInputStream(uri);
    		// A file that exists but is not a picture gives a null bitmap from decodeStream and no
    		// exception.
    		bm = BitmapFactory.decodeStream(in);
    		in.close();
    	} catch (Exception e) {
    		Log.i("File", "<---" + this.getClass().getName() + "错误--->" + e.getMessage());
    		bm = null;
		}
    	return bm;
    }
    
    /**
     * 功能：压缩图片并保存
     * @param sourcePath    ：图片源路径
     * @param targetPath    ：图片输出路径
     * @param isRoundConner :是否进行圆角处理
     * @return boolean :是否写入了输出文件
     */
    public boolean cropPic(String sourcePath, String targetPath, boolean isRoundConner) {
 	   Bitmap bitmap;
 	   Bitmap newbitmap;
 	   byte[] mContent ;
 	   FileOutputStream stream = null;
 	   int actualWidth = 1; //bitmap的实际宽度值
 	   int actualHeight = 1;//bitmap的实际高度值
 	   // These are the target dimensions for ordinary pictures; a head picture swaps in the
 	   // CommonUtil head size below.
 	   int desiredWidth = MainActivity.width; //需要动态得到的目标值
 	   int desiredHeight = MainActivity.heigth;//需要动态得到的目标值
 	   //判断是不是圆形的图片
 	   //若不是设置width,height不变。若是设置width = headWidth，height = headHeight
 	   int width = desiredWidth;
 	   int height = desiredHeight;
 	   
 	   if (isRoundConner) {
 		   //如果isRoundConner为true,则进行圆角处理，图片大小为CommonUtil中定义的大小
 		   width = CommonUtil.headWidth;
 		   height = CommonUtil.headHeight;
 	    }
 	   try {
 		 BitmapFactory.Options opts = new BitmapFactory.Options();
 		 //若是该值设为true，则解码器将bitmap不会把它加载到内存中,但可以对该图片的提取属性如长度和宽度
 		 opts.inJustDecodeBounds = true;
 		 // With inJustDecodeBounds set, only the outWidth and outHeight fields are filled and no
 		 // pixels are kept in memory.
 		 BitmapFactory.decodeFile(sourcePath,opts);
 		 actualWidth = opts.outWidth;
 		 actualHeight = opts.outHeight;
 		 //前面将opts.inJustDecodeBounds = true;所以这里要重新设置为false成为可解码状态
 		 opts.inJustDecodeBounds = false;
 		 //计算缩放的比例,inSampleSize的值只能时2的整倍数,官方文档解释：
 		 //(By default it is 1, and if you set it to 4, the decoder will return a bitmap that is 1/4
 		 //the width/height of the original, and 1/16 the number of pixels.)
 		 int be = 1;
 		 //若是宽度>高度
 		 if (actualWidth > actualHeight) {
 		  // The sample size is the smaller of the two whole-number ratios of actual to target
 		  // size. In the landscape branch, 4000x3000 against 800x600 gives 5 and 5, so 5 is used.
 		  be = actualWidth / width;
 		  //取宽度和高度缩放比例中的较小者
 		  if(actualHeight / height < be)
 		  {
 		   be = actualHeight / height;
 		  }
 		 } else {
 		  // For portrait images width and height are swapped, so the long side is compared with
 		  // the target width. For example, 3000x4000 gives 3000/600 and 4000/800, which is again
 		  // 5.
 		  be = actualWidth / height;
 		  if(actualHeight / width < be)
 		  {
 		   be = actualHeight / width;
 		  }
 		 }
 		 //保证最小缩放为1
 		 if (be <= 0) {
 		  // A source smaller than the target gives a ratio of 0, which is raised to 1 so the image
 		  // is decoded at full size.
 		  be = 1;
 		 }
 		 opts.inSampleSize = be;//设置缩放比例
 		 //读取出按照上面比例缩放的bitmap
 		 bitmap = BitmapFactory.decodeFile(sourcePath, opts);
 		 //获得缩放后的图片属性
 		 actualWidth = bitmap.getWidth();
 		 // If the source cannot be decoded, bitmap is null here, the exception is caught below,
 		 // and the method returns false.
 		 actualHeight = bitmap.getHeight();
 		 
 		 float scaleWidth;
 		 float scaleHeight;
 		 if (actualWidth > actualHeight) {
 		  scaleWidth = (float) width / actualWidth;
 		  scaleHeight = (float) height / actualHeight;
 		 } else {
 		  scaleWidth = (float) height / actualWidth;
 		  scaleHeight = (float) width / actualHeight;
 		 }
 		 
 		 newbitmap = bitmap;
 		 //两个方向都需缩放时，按1:1比例重新生成图片
 		 if (scaleHeight != 1.0 && scaleWidth != 1.0) {
 		  scaleWidth = 1.0f;
 		  scaleHeight = 1.0f;
 		  Matrix matrix = new Matrix();
 		  matrix.postScale(scaleWidth, scaleHeight);
 		  newbitmap = Bitmap.createBitmap(bitmap, 0, 0, actualWidth, actualHeight, matrix, false);
 		 }
 		 //读取图片的旋转角度
 		 int digree = 0;
 		 digree = readPictureDegree(sourcePath);
 		 //图片旋转
 		 if (Math.abs(digree) > 0) {
 			 // Rotation is applied before rounding, so the rounded mask matches the upright image.
 			 newbitmap = rotateBitmap(digree, newbitmap);
 		 }
 		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
 		 //若isRoundConner为true 说明是压缩头像图片，此时进行圆角处理
 		 if (isRoundConner) {
 		 	 newbitmap = getRoundCornerBitmap(newbitmap, 100.0f);
 		 }
 		 // PNG keeps the transparent corners of a head picture; JPEG has no alpha and saves them
 		 // black.
 		 newbitmap.compress(isRoundConner ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 50, baos);
 		 
 		 // Quality 50 affects only the JPEG output; PNG compression ignores the quality value.
 		 mContent = baos.toByteArray();
 		 // The compressed bytes are already copied out, so the bitmap can be freed before the file
 		 // write.
 		 newbitmap.recycle();
 		 File file = new File(targetPath);
 		 if (!file.exists()) file.createNewFile();
 		 stream = new FileOutputStream(file);
 		 stream.write(mContent, 0, mContent.length);
 		 // The stream is closed in the finally block, which also runs after this return.
 		 return true;
 	   } catch (java.lang.OutOfMemoryError err) {
 		   Log.i("File", "<---" + this.getClass().getName() + "内存溢出异常--->" + err.getMessage());
 	   } catch (Exception ex) {
 		   Log.i("File", "<---" + this.getClass().getName() + "错误--->" + ex.getMessage());
 	   } finally {
 		   try {
 			   if (stream != null)
 			   stream.close();
 		   } catch (IOException e) {
 			   Log.i("File", "<---" + this.getClass().getName() + "错误--->" + e.getMessage());
 		   }
 	   }
 	   // Reached only through one of the catch blocks, including the OutOfMemoryError catch that
 	   // large decodes can hit.
 	   return false;
    }
    
    /** 
     * 读取照片旋转角度 
     *  
     * @param path 
     *            照片路径 
     * @return 角度 
     */  
    public int readPictureDegree(String path) {  
        int degree = 0;  
        try {  
                ExifInterface exifInterface = new ExifInterface(path);  
                // A missing orientation tag defaults to normal, so the method returns 0 for it.
                int orientation = exifInterface.getAttributeInt(  
                		ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations map to an angle; flipped or transposed
                // orientations fall through and stay 0, as does an IOException.
                switch (orientation) {  
                case ExifInterface.ORIENTATION_ROTATE_90:  
                        degree = 90;  
                        break;  
                case ExifInterface.ORIENTATION_ROTATE_180:  
                        degree = 180;  
                        break;  
                case ExifInterface.ORIENTATION_ROTATE_270:  
                        degree = 270;  
                        break;  
                }  
        } catch (IOException e) {  
                e.printStackTrace();  
        }  
    return degree;  
    }  
    
    /** 
     * 旋转图片 
     *  
     * @param angle 
     * @param bitmap 
     * @return Bitmap 
     */  
    public Bitmap rotateBitmap(int angle, Bitmap bitmap) {  
        //旋转图片 动作  
        Matrix matrix = new Matrix();  
        // For 90 or 270 degrees, createBitmap returns a bitmap with width and height swapped. The
        // filter flag passed below smooths the turned pixels.
        matrix.postRotate(angle);  
        System.out.print("旋转度数是 angle=="+angle);
        // 创建新的图片  
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
    }  
    
    /**
     * 功能：用于将圆角处理
     * @param bitmap ： 图片对象 
     * @param roundPX : 圆角大小
     * @return 圆角处理后的图片
     */
    public Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPX) {
    	// ARGB_8888 gives the output an alpha channel, so the corners can stay transparent.
    	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(output);
    	Paint paint = new Paint();
    	Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	RectF rectF = new RectF(rect);
    	paint.setAntiAlias(true);
    	canvas.drawARGB(0, 0, 0, 0);
    	paint.setColor(0xff424242);
    	// The opaque rounded rectangle serves as a mask; its colour never appears in the result.
    	canvas.drawRoundRect(rectF, roundPX, roundPX, paint);
    	
    	// SRC_IN keeps source pixels only where the mask was drawn, so everything outside the
    	// rounded corners remains transparent.
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	canvas.drawBitmap(bitmap, rect, rect, paint);
    	return output;
    	
    }

    /**
     * 功能：删除指定文件夹下的文件
     * @return void
     */
    public void deleteFile(ArrayList<String> strings){
    	// Paths that do not exist are skipped. The result of delete is not checked, so a failure
    	// passes silently.
    	for(int i = 0; i < strings.size(); i++) {
    		File file = new File(strings.get(i));
    		if(file.exists()) {
    			file.delete();
    		}
    	}
    }
    
    public void deleteFile() {
    	
    }
	
    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * @param dir 将要删除的文件目录
     */
	public void deleteDir(File dir){
    	// The method recurses through subdirectories and deletes each plain file it finds.
    	// Directory entries are never passed to delete.
    	if (dir.isFile()) {
    		dir.delete();
    	} else if (dir.isDirectory()) {
    		File[] files = dir.listFiles();
    		// listFiles returns null when the directory cannot be read, and that case is skipped.
    		if (files != null && files.length != 0) {
    			for (int i = 0; i < files.length; i++) {
    				deleteDir(files[i]);
    			}
    		} 
    	}
    }
    
    /**
     * 功能：首先压缩二进制文件，然后将其转化为图片的Bitmap对象
     * @param byte[] ：要压缩的byte流
     * @return Bitmap ：压缩后的图片对象 
     */
    public Bitmap getMiddleBitmap(byte[] photo) {
    	Bitmap newBitmap = null;
    	// Only payloads over 51200 bytes are subsampled. Smaller ones are decoded at full size.
    	if(photo.length > (51200)) {//图片大于50k
    		BitmapFactory.Options mOptions = new BitmapFactory.Options();
    		//若是只读图片的范围不加载
    		mOptions.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(photo, 0, photo.length, mOptions);
    		// The sample size is the number of whole 50 KB units in the data. For example, 160000
    		// bytes gives 3; 60000 bytes gives 1, which decodes at full size.
    		int scale = photo.length / (51200);
    		scale = scale > 1 ? scale : 1;
    		mOptions.inSampleSize = scale;
    		mOptions.inJustDecodeBounds = false;
    		newBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, mOptions);
    	} else {
    		newBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
    	}
    	return newBitmap;
    }
    
    /**
     * 功能：将bitmap对象保存到SdCard中
     * @param String ：文件名
     * @param Bitmap ：图片对象 
     * @return String
     */
    public String savePicToSdCard(String fileName, Bitmap bitmap) {
    	File mFile = null;
    	String mPath = null;
    	// makeDir returns null when space is short or creation fails. The stream constructor then
    	// throws, and the method returns null.
    	mFile = makeDir(fileName);
    	try {
    		FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, mFileOutputStream);
    		mFileOutputStream.close();
    		mPath = mFile.getPath();
    	} catch (Exception e) {
    		mPath = null;
    		
    	}
    	return mPath;
    }
    
    /**
     * 功能：根据路径读取内存。可直接获取图片的byte流
     * @param String ：图片路径
     * @return byte[] ：返回的byte流 
     */
    public static byte[] readImageByte(String path) {
    	// The file is copied in 4096-byte chunks. On a read error the bytes gathered so far are
    	// still returned, and a missing file gives an empty array.
    	byte[] data = new byte[4096];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        //定义子图片读取输入流对象
        InputStream inputStream = null;
        try {
        	//读取子图片
            inputStream = new FileInputStream(path);
            int rc = 0;
            while ((rc = inputStream.read(data)) != -1) {
                os.write(data, 0, rc);
            }
        } catch (FileNotFoundException e) {
        	Log.i("File", "<---FileHelper错误--->" + e.getMessage());
        } catch (IOException e) {
        	Log.i("File", "<---FileHelper错误--->" + e.getMessage());
        } finally {
        	try {
        		if(inputStream != null) {
        			inputStream.close();
        		}
        	} catch (IOException e) {
        		Log.i("File", "<---FileHelper错误--->" + e.getMessage());
        	}
        }
        return os.toByteArray();
    }
    
    /**
     * 功能：检测sdcard中的文件长度，如果文件过大的话，将其压缩
     * @param String ：文件地址
     * @return String ：压缩后新的地址 
     */
    public String checkFileSize(String path, boolean isHeadPic){
    	String fileDir = null;
    	File file = new File(path);
    	if(isHeadPic) {
    		// Head pictures are shrunk above 20480 bytes and other pictures above 102400 bytes. A
    		// missing file has length 0, so its path is returned as given.
    		if(file.length() > 20480) {//大于20k
    			fileDir = CommonUtil.IMAGE_SDCARD_DIR_TEMP + System.currentTimeMillis() + ".jpg";
    	    	// If cropPic wrote no copy, the source path is returned unchanged.
    	    	if(!cropPic(path, fileDir, isHeadPic)) fileDir = path;//压缩图片保存在sdcard
    		} else {
    			fileDir = path;
    		}
    	} else {
    		if(file.length() > 102400) {//大于100k
    			// The timestamp name places each copy in IMAGE_SDCARD_DIR_TEMP with a .jpg suffix,
    			// even when cropPic writes PNG data for a head picture.
    			fileDir = CommonUtil.IMAGE_SDCARD_DIR_TEMP + System.currentTimeMillis() + ".jpg";
    	    	if(!cropPic(path, fileDir, isHeadPic)) fileDir = path;//压缩图片保存在sdcard
    		} else {
    			fileDir = path;
    		}
    	}
    	return fileDir;
    }
}
