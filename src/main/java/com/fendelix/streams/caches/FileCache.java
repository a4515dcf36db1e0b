/*
 * Writes byte arrays to named files in the files directory under Settings.cachePath, creating that
 * directory as needed.
 */
package com.fendelix.streams.caches;

import com.fendelix.streams.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Methods for saving and loading cached files.
 * 
 */
public class FileCache {

    /**
     * Overwrites any existing file with the same name; open and write errors are swallowed, so
     * callers get no sign of failure.
     */
    public static void save(String fileName, byte[] data) {
        // try to creates empty files dir
        String cacheDir = Settings.cachePath + "cache/files/";
        File dir = new File(cacheDir);
        dir.mkdirs();
        // write file to files directory
        String filepath = cacheDir + fileName;
        File file = new File(filepath);
        try {
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(data);

            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    public static String load(String fileName, long maxAge) {
        return new String("");
    }
}
