/*
 * Singleton of storage helpers: it checks external storage, deletes files and makes folders, loads
 * images, and copies a stream to a file only when that file is absent. Bitmaps are decoded at a
 * sample size picked from the file's byte length, so larger files load smaller.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	private static FileHelper _instance = null;

	private FileHelper() {
	}

	public static FileHelper GetInstance() {
		if (_instance == null) {
			_instance = new FileHelper();
		}
		return _instance;
	}

	public Boolean IsHasSD() {
		Boolean result = false;
		// "mounted" is the state string for readable and writable external storage; any other
		// state, read-only included, gives false.
		if (Environment.getExternalStorageState().equals("mounted")) {
			result = true;
		}
		return result;
	}

	public File GetBootFilePath() {
		return Environment.getExternalStorageDirectory();
	}

	public String GetFileName(File file) {
		return file.getName();
	}

	public Boolean DeleteFile(File file) {
		return file.delete();
	}

	public Boolean CreateFolder(String folderPath) {
		File fileFolder = new File(folderPath);
		// An existing path counts as success even if it is a plain file; mkdir makes only the last
		// segment, so the parent must exist.
		if (fileFolder.exists()) {
			return true;
		}
		return fileFolder.mkdir();
	}

	public android.graphics.drawable.Drawable CreateImgae(String url) {
		android.graphics.drawable.Drawable d = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			// Any failure, a missing file included, leaves d null, so callers get null instead of
			// an exception.
			d = android.graphics.drawable.Drawable.createFromStream(fis, url);
			fis.close();
		} catch (Exception e) {

		}
		return d;
	}

	public Bitmap getDefaultImg(String filePath) {
		Bitmap bm = null;

		if (filePath == null || filePath.length() < 1) {
			return bm;
		}
		File file = new File(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Equal density values keep the decoder from rescaling, so only inSampleSize shrinks the
		// image.
		options.inDensity = 1;
		options.inTargetDensity = 1;
		// A 500 KB file (512000 bytes) is not below 307200 but is below 819200, so it decodes at
		// sample size 2, half width and height.
		if (file.length() < 1024 * 300) {
			options.inSampleSize = 1;
		} else if (file.length() < 1024 * 800) {
			options.inSampleSize = 2;
		} else if (file.length() < 1024 * 1024) {
			options.inSampleSize = 4;
		} else {
			options.inSampleSize = 6;
		}

		bm = BitmapFactory.decodeFile(filePath, options);
		return bm;
	}

	public Bitmap fitSizeImg(String filePath) {
		Bitmap bm = null;

		if (filePath == null || filePath.length() < 1) {
			return bm;
		}
		File file = new File(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = 1;
		options.inTargetDensity = 1;
		// Steeper steps than getDefaultImg: a 40 KB file already gets 2, and anything from 1 MB up
		// gets 10.
		if (file.length() < 1024 * 20) {
			options.inSampleSize = 1;
		} else if (file.length() < 1024 * 50) {
			options.inSampleSize = 2;
		} else if (file.length() < 1024 * 300) {
			options.inSampleSize = 4;
		} else if (file.length() < 1024 * 800) {
			options.inSampleSize = 6;
		} else if (file.length() < 1024 * 1024) {
			options.inSampleSize = 8;
		} else {
			options.inSampleSize = 10;
		}
		bm = BitmapFactory.decodeFile(filePath, options);
		return bm;
	}

	public void WriteFile(InputStream inSteam, String pathFile) throws IOException {
		FileOutputStream fileOutputStream = null;
		try {
			File testFile = new File(pathFile);
			// An existing file is kept and the stream is not read, so a copy happens once per
			// path.
			if (!testFile.exists()) {
				fileOutputStream = new FileOutputStream(pathFile);
				byte[] buf = new byte[2048];
				int readCount = 0;
				while ((readCount = inSteam.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, readCount);
				}
				fileOutputStream.close();
				inSteam.close();
			}
		} catch (Exception e) {
			// A part of the file would pass for the whole at the next start: it goes, and the
			// caller hears of the failure.
			if (fileOutputStream != null) {
				fileOutputStream.close();
				new File(pathFile).delete();
			}
			inSteam.close();
			throw e;
		}
	}
}
