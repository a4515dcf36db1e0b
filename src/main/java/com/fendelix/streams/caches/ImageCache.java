/*
 * Caches images at two levels: an in-memory LruCache of decoded bitmaps, and disk files named by
 * the MD5 hex digest of their URL. Disk files live in numbered directories, each covering a fixed
 * time slice. Lookups search the current slice and the three before it and move older hits into
 * the current one, while cleanupImageCache deletes one out-of-range directory per call. Memory
 * calls do nothing until initBitmapCache has run, and getBitmapFromSomewhere checks memory before
 * falling back to disk. Reads always use Settings.cachePath, so files saved under any other base
 * directory are never found.
 */
package com.fendelix.streams.caches;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.fendelix.streams.Settings;
import com.fendelix.streams.util.FileUtil;
import com.fendelix.streams.util.MiscUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Methods for saving and loading (thumbnail) images.
 * 
 */
public class ImageCache {

    private static LruCache<String, Bitmap> bitmapCacheHard = null;
    /**
     * Exponential moving average in milliseconds, updated by each successful disk read in
     * getImageFromCache.
     */
    public static long averageImageLoadingTime = 1000; // Start off with a safe but fast image loading time
    

    public static void initBitmapCache(int heapSize) {
        // heapSize uses the same unit as sizeOf, 4 bytes per pixel, so a 100 by 50 bitmap counts
        // as 20000. Calling this again replaces the cache and drops its contents.
        bitmapCacheHard = new LruCache<String, Bitmap>(heapSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getWidth() * value.getHeight() * 4;
            }
        };
    }

    // BITMAP CACHE
    public static Bitmap getBitmapFromCache(String url) {
        Bitmap bitmap = null;
        if (bitmapCacheHard != null) {
            synchronized (bitmapCacheHard) { // Need to lock whenever manipulating bitmapCacheHard
                // Try the hard, in-memory cache
                bitmap = bitmapCacheHard.get(url);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }
    // Caches a bitmap in memory
    public static void cacheBitmap(String url, Bitmap bitmap) {
        // A null bitmap is never stored, and before initBitmapCache this call does nothing.
        if (bitmap != null && bitmapCacheHard != null) {
            synchronized (bitmapCacheHard) { // Need to lock whenever manipulating bitmapCacheHard
                // Add to memory cache
                bitmapCacheHard.put(url, bitmap);
            }
        }
    }

    // Evicts all bitmaps from the memory cache
    public static void cleanupBitmapCache() {
        if (bitmapCacheHard!=null) {
            synchronized (bitmapCacheHard) {
                bitmapCacheHard.evictAll();
            }
        }
    }
    

    // IMAGE CACHE

    public static String urlToImageCacheIdent(String url) {
        MessageDigest md;
        try {
            // If MD5 is unavailable, every URL maps to the same name "none".
            md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes());
            byte[] messageDigest = md.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            url = hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
            /* Nothing we can do about this */
            url = "none";
        }
        return url;
    }

    public static int getCacheDirNumber() {
        // Update cache-dir every 1.5 day, except for one special device type
        double timePerFolder = 86400000 * 1.5;
        if (Settings.specialDevice == Settings.DEVICE_NOOK) {
            timePerFolder = 86400000 * 1.0;
        }
        // Integer truncation gives the same number for every moment within a slice.
        return (int)(System.currentTimeMillis() / timePerFolder);
    }
    
    public static void saveImageToCache(String cacheDir, String url, byte[] buffer) {
        String fileName = urlToImageCacheIdent(url);
        // cacheDir is only the base path; the writer appends the images directory and the current
        // slice number.
        writeImageToCacheFile(cacheDir, fileName, buffer);
    }
    
    public static void saveImageToCache(String cacheDir, String url, InputStream saveStream) {
        String fileName = urlToImageCacheIdent(url);
        writeImageToCacheFile(cacheDir, fileName, saveStream);
    }

    public static boolean hasImageInCache(String urlIm) {
        String fileName = urlToImageCacheIdent(urlIm);
        // The lookup can move the file into the current directory as a side effect.
        File imageFile = findImageInCache(urlIm, fileName);
        return imageFile!=null;
    }
    
    public static byte[] getImageFromCache(String urlIm) {
        String fileName = urlToImageCacheIdent(urlIm);
        long startTime = System.currentTimeMillis();
        File imageFile = findImageInCache(urlIm, fileName);
        if (imageFile!=null) {
            try {
                // The buffer is sized from the file length, so the whole file is read in one call.
                byte[] buffer = new byte[(int)imageFile.length()];
                FileInputStream fis = new FileInputStream(imageFile);
                BufferedInputStream fstream = new BufferedInputStream(fis);
                fstream.read(buffer,0,buffer.length);
                fstream.close();
                fis.close();
                // Update average
                long timeToLoadImage = System.currentTimeMillis() - startTime;
                // Each new time counts for one tenth, so an average of 1000 and a 200 ms read give
                // 920.
                averageImageLoadingTime = (long) (averageImageLoadingTime*0.9 + timeToLoadImage*0.1);
                // Return
                return buffer;
            } catch (FileNotFoundException e) {
                // Ignored, not in cache
            } catch (IOException e) {
                // Ignored, treated as not in cache
            }
        }
        
        return null;
    }
    // Used to check the current directory, and the three previous directories
    public static File findImageInCache(String urlIm, String fileName) {
        // Look in the current directory, as well as the three previous ones
        int currentCacheDirNumber = getCacheDirNumber();
        // For example, at slice 500 the directories 500, 499, 498 and 497 are checked in that
        // order, so the newest copy wins.
        for (int i=currentCacheDirNumber; i>currentCacheDirNumber-4; i--) {
            String cacheDir = Settings.cachePath + "cache/images/" + i + "/";
            String filepath = cacheDir + fileName;
            File file = new File(filepath);
            if (!file.exists()) {
                // Not found, try the next
                continue;
            } else {
                // Files of 10 bytes or less are returned where they are, without being moved.
                if (i<currentCacheDirNumber && file.length()>10) {
                    // Move the file to the current directory (only if file is larger than 10 bytes)
                    try {
                        File newFile = new File(Settings.cachePath + "cache/images/" + currentCacheDirNumber + "/" + fileName);
                        // If the rename fails, the file is returned from its older directory.
                        if (file.renameTo(newFile)) {
                            file = newFile;
                        }
                    } catch (Exception e) {}
                }
                return file;
            }
        }
        return null;
    }
    
    public static Bitmap getBitmapFromSomewhere(String url) {
        Bitmap bitmap = getBitmapFromCache(url);
        // A disk hit is decoded but not put into the memory cache, so repeated calls decode the
        // file again.
        if (bitmap==null) {
            File imageFile = findImageInCache(url, urlToImageCacheIdent(url));
            if (imageFile!=null) {
                try {
                    FileInputStream fis = new FileInputStream(imageFile);
                    // decodeStream returns null for data it cannot decode, and that null is passed
                    // on to the caller.
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (FileNotFoundException e) {
                    // File not found, result already inited to null
                } catch (IOException e) {
                    // Closing failed, bitmap already decoded
                }
            }
        }
        return bitmap;
    }

    // Saves an image to disk, overwriting any previous file
    private static void writeImageToCacheFile(String cacheDir, String fileName, byte[] data) {
        // try to creates empty picture dir
         String myDir = cacheDir + "cache/images/" +
         getCacheDirNumber() + "/";
         // write file to picture directory
         String filepath = myDir + fileName;
         File dir = new File(myDir);
         // Writes always go to the current slice, the first place findImageInCache looks.
         dir.mkdirs();
         try {
             FileOutputStream fos = new FileOutputStream(filepath);
             fos.write(data);
             fos.close();
         } catch (Exception e) {}
    }
    /**
     * Copies the stream in 1024-byte chunks and leaves dataStream open for its owner to close.
     */
    private static void writeImageToCacheFile(String cacheDir, String fileName, InputStream dataStream) {
        // try to creates empty picture dir
        String myDir = cacheDir + "cache/images/" + getCacheDirNumber() + "/";
        // write file to picture directory
        String filepath = myDir + fileName;
        File dir = new File(myDir);
        dir.mkdirs();
        OutputStream output = null;
        try {
            // write the inputStream to a FileOutputStream
            output = new BufferedOutputStream(new FileOutputStream(filepath));
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = dataStream.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // After a read or write error the partial file is closed and deleted, so a
                // truncated image is never found later.
                if (output != null) output.close();
            } catch (IOException e2) {}
            new File(filepath).delete();
        }
    }
    
    public static void cleanupImageCache() {
        // Deletes one picture-directory that is too old (or in the future).
        int maxCacheDayAge = 3;
        if (MiscUtil.getFreeSpaceOnSDCard() < 1000) {
            // Keep cache really small when there's little space available on sdcard
           maxCacheDayAge = 1;
        }
        String cacheDir = Settings.cachePath + "cache/images/";
        File file = new File(cacheDir);
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            int currentCacheDirNumber = getCacheDirNumber();
            for( File f : list ){
                if (f.isDirectory()) {
                    // Check if we want to delete this directory
                    boolean deleteThisDir = false;
                    String testPath = f.getAbsolutePath();
                    if (testPath!=null && testPath.lastIndexOf("/")>1) {
                        try {
                            // Directory names that are not whole numbers throw here and are left
                            // alone.
                            int day = Integer.parseInt(testPath.substring(testPath.lastIndexOf("/")+1));
                            // For example, at slice 13000 with a limit of 3, directories 12997 to
                            // 13000 are kept and any lower or higher number is removed.
                            if (day<currentCacheDirNumber-maxCacheDayAge || day>currentCacheDirNumber) {
                                // Outside the allowed directories, delete it
                                deleteThisDir = true;
                            }
                        } catch (NumberFormatException e) {
                            // Not a valid directory name
                        }
                    }
                    // Only the first matching directory is deleted per call, so clearing several
                    // takes repeated calls.
                    if (deleteThisDir) {
                        FileUtil.deleteDirForSomeTime(new File(testPath), true, 15000, 5);
                        // Remove the folder itself too
                        new File(testPath).delete();
                        // Only delete one directory per call
                        break;
                    }
                }
            }
        }
    }
    
}
