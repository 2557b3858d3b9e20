/*
 * Downloads a voice clip over HTTP into a path managed by FileUtils, skipping the download when
 * the file already exists. downloadmp opens the stream through getInputStreamFromUrl and returns 0
 * when written, -2 when already present, or -1 on an IOException or when nothing was written.
 */
package com.fw.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>
 * 类功能 下载音频
 * </p>
 * 
 * 
 */
public class DownloadVoice {

	/**
	 * 方法功能 下载音频
	 * 
	 * @param urlStr
	 *            音频网址
	 * @param path
	 *            保存路径
	 * @param fileName
	 *            音频名称
	 * @return 0 下载成功，-2 文件已存在，-1 下载失败
	 */
	public static int downloadmp(String urlStr, String path, String fileName) {
		// Starts at -1, so an IOException or a null result file reports failure.
		int fg = -1;
		try {
			FileUtils fileUtils = new FileUtils();
			if (fileUtils.isFileExist(path + fileName)) {
				fg = -2;
			} else {
				InputStream input = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName,
						input);
				input.close();
				if (resultFile != null) {
					fg = 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fg;
	}

	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlStr);
		// Uses the connection's default GET; an HTTP error status makes getInputStream throw an
		// IOException, which downloadmp turns into -1.
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		return urlConn.getInputStream();
	}
}
