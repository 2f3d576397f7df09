package com.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the kettle's address in a text file in the Kettle folder on external storage, beside the
 * sounds that PlaySoundHelper copies there.
 */
public class BaseConfigHelper {
	private static BaseConfigHelper instance = null;
	private String txtFile = "config.txt";

	/** The file lies on external storage, which needs no context. */
	public static BaseConfigHelper GetInstance(Context context) {
		if (instance == null) {
			instance = new BaseConfigHelper();
		}
		return instance;
	}

	public static BaseConfigHelper GetInstance() {
		return instance;
	}

	/**
	 * 把设备IP写入文本文件
	 */
	public void createTxtFile(String serverIP) throws IOException {
		File folder = new File(FileHelper.GetInstance().GetBootFilePath(), "Kettle");
		FileHelper.GetInstance().CreateFolder(folder.getAbsolutePath());
		FileWriter writer = new FileWriter(new File(folder, txtFile));
		try {
			writer.write(serverIP);
		} finally {
			writer.close();
		}
	}
}
