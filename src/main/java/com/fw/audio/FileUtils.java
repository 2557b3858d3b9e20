package com.fw.audio;

import com.fw.gps.util.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files under the app's files directory, where AudioAdapter plays the voices from. */
public class FileUtils {
	/**
	 * Resolved once per instance from Application.getInstance(), so an instance can only be made
	 * after the Application's onCreate has run.
	 */
	private final File base = Application.getInstance().getApplicationContext().getFilesDir();

	/** relPath: relative to the files directory, e.g. "TestRecord/1.amr". */
	public boolean isFileExist(String relPath) {
		return new File(base, relPath).exists();
	}

	/** Writes in to <files>/dir/fileName; returns the file, or null (and no file) on failure. */
	public File write2SDFromInput(String dir, String fileName, InputStream in) {
		File folder = new File(base, dir);
		// The result is ignored: mkdirs returns false also when the folder already exists, and a
		// folder that cannot be made fails as an IOException below.
		folder.mkdirs();
		File file = new File(folder, fileName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// A partly written file is removed, so isFileExist never reports a broken copy as
			// present. The caller owns in; only out is closed here.
			file.delete();
			return null;
		}
	}
}
