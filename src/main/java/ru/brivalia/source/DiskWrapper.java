/*
 * Static file helpers: one creates a temporary file in a given directory, and the other builds a
 * path under Android's external storage root.
 */
package ru.brivalia.source;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class DiskWrapper {

	public static final File create_tmp_file(File dir) 
	throws IOException {
		if ( null == dir ) {
			throw new NullPointerException("dir must be not null");
		}
		if ( !dir.isDirectory() ) {
			throw new IllegalArgumentException("dir must be directory");
		}
		// Creates an empty file with a random name of the form wr_<random>.tmp, unique within dir.
		return File.createTempFile("wr_", ".tmp", dir);
	}
	
	public static final File create_sd_file_path(File fileName) 
	{
		// An unmounted storage state is reported as NullPointerException, and this check runs
		// before fileName is validated.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			throw new NullPointerException("SD card did not mount");
		}
		File baseDir = Environment.getExternalStorageDirectory();
		if ( null == fileName ) {
			throw new NullPointerException("fileName must be not null");
		}
		if ( null == baseDir ) {
			throw new NullPointerException("baseDir must be not null");
		}
		// Joins by string, so an absolute fileName is also appended. For example, root /mnt/ext
		// with fileName data/a.txt gives /mnt/ext/data/a.txt.
		File res = new File(baseDir.getAbsolutePath() + File.separatorChar + fileName.getPath());
		return res;
	}
}
