package ru.brivalia.io;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Storage roots of the device: the mount points that /proc/mounts lists on a /dev/ device.
 */
public class FileUtils {
    private static final String LOG_TAG = "FILE_UTILS";
    private static final String MOUNTS = "/proc/mounts";

    private ILog _log;

    public FileUtils() {
        _log = LogInstance.get_log(FileUtils.class);
    }

    /**
     * Returns each readable mounted directory once, in the order of /proc/mounts; an empty array
     * when the table cannot be read.
     */
    public File[] get_mount_file() {
        Set<File> res = new LinkedHashSet<File>();
        java.io.BufferedReader reader = null;
        try {
            reader = new java.io.BufferedReader(new FileReader(MOUNTS));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length > 1 && parts[0].startsWith("/dev/")) {
                    // the table writes a space in a path as \040
                    File file = new File(parts[1].replace("\\040", " "));
                    if (file.isDirectory() && file.canRead()) {
                        res.add(file);
                    }
                }
            }
        } catch (IOException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, FileUtils.class.getName(), exc);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exc) {
                    if (_log != null) {
                        _log.error(LOG_TAG, FileUtils.class.getName(), exc);
                    }
                }
            }
        }
        return res.toArray(new File[res.size()]);
    }
}
