/*
 * Deletes an app's stored data with java.io.File. Each clean method picks one location, either
 * from the Context or from a path built on the package name. It passes that location to
 * deleteCacheByFile(path, isAllDel), which deletes the files below it except names ending in
 * user.xml, and removes directories only when isAllDel is true. The one-argument overload deletes
 * files but keeps directories, and deleteCacheByFileDir removes the whole tree. Failed deletes are
 * ignored.
 */
package com.raldavik.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 清除本应用所有的数据
 * 如/data/data/ <包名> /files.
 * 如/data/data/ <包名> /cache.
 */
public class CacheUtils {

    /**
     * Runs the internal cache pass before the external one; the external pass is skipped silently
     * when storage isn't mounted.
     */
    public static void cleanApplicationData(Context context) {
        cleanInternalCache(context);
        cleanExternalCache(context);
    }

    /**
     * ***********    clean SDCard or /data/data/packageName   ***************
     */
    // 清除本应用内部的缓存
    // /data/data/com.xxx.xxx/cache
    public static void cleanInternalCache(Context context) {
        File file = context.getCacheDir();
        if (file != null) {
            // Passing true also removes the cache directory itself once it has been emptied.
            deleteCacheByFile(file.getAbsolutePath(), true);
        }
    }

    // 清除本应用所有的数据库
    // /data/data/com.xxx.xxx/databases
    public static void cleanDatabase(Context context) {
        deleteCacheByFile("/data/data/" + context.getPackageName() + "/databases", false);

    }

    // * 清除本应用SharedPreference
    // * (/data/data/com.xxx.xxx/shared_prefs)
    public static void cleanSharedPreferences(Context context) {
        File file = new File("data/data/" + context.getPackageName() + "/shared_prefs");
        if (file != null && file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            // Top-level entries follow the same user.xml rule, but subdirectories are cleaned with
            // false, so the folder structure under shared_prefs survives.
            for (File f2 : files) {
                if (f2.isDirectory()) {
                    deleteCacheByFile(f2.getAbsolutePath(), false);
                } else if (!f2.getName().endsWith("user.xml")) {
                    f2.delete();
                }
            }
        }
    }

    public static void cleanAllInternalData(Context context) {
        // Removes the whole package directory tree, sparing only files ending in user.xml and the
        // directories that still hold them.
        deleteCacheByFile("/data/data/" + context.getPackageName(), true);
    }

    // 清除本应用在SDCard中缓存
    // (/mnt/sdcard/android/data/com.xxx.xxx)
    public static void cleanExternalCache(Context context) {

        // getExternalCacheDir can return null even after the state check, hence the null test
        // below.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalCacheDir();
            if (file != null) {
                deleteCacheByFile(file.getAbsolutePath(), true);
            }
        }
    }

    public static void cleanAllExternalData(Context context) {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + context.getPackageName());
            deleteCacheByFile(file.getAbsolutePath(), true);
        }
    }

    // 清理文件夹里面的内容
    public static void cleanInternalFiles(Context context) {
        File file = context.getFilesDir();
        deleteCacheByFile(file.getAbsolutePath(), false);

    }

    // 根据路径删除文件
    public static void deleteCacheByFile(String path, boolean isAllDel) {
        // Directories are visited depth first, and with isAllDel true each one is deleted after
        // its contents, because File.delete fails on a non-empty directory. Example: with true,
        // cache/a/x.tmp and cache/b/user.xml leave only cache/b/user.xml, so b and cache stay.
        File root = new File(path);
        if (root != null && root.exists()) {
            if (root.isDirectory()) {
                File[] files = root.listFiles();
                for (File f : files) {
                    if (f.isDirectory()) {
                        CacheUtils.deleteCacheByFile(f.getAbsolutePath(), isAllDel);
                    } else if (!f.getName().endsWith("user.xml")) {
                        f.delete();
                    }
                }
            }
            if (isAllDel) {
                root.delete();
            }
        }
    }

    // 根据路径删除文件
    public static void deleteCacheByFile(String path) {
        // A null or empty path is ignored; directories are only emptied, never deleted, and a path
        // naming a plain file deletes that file.
        if (!TextUtils.isEmpty(path)) {
            File root = new File(path);
            if (root != null && root.exists()) {
                if (root.isDirectory()) {
                    File[] files = root.listFiles();
                    for (File f : files) {
                        if (f.isDirectory()) {
                            CacheUtils.deleteCacheByFile(f.getAbsolutePath());
                        } else {
                            f.delete();
                        }
                    }
                } else {
                    root.delete();
                }
            }
        }
    }

    // 根据路径删除文件所有内容
    public static void deleteCacheByFileDir(String path) {
        // Children go before the root so that root.delete() sees an empty directory; unlike the
        // two-argument overload, user.xml files are deleted too.
        File root = new File(path);
        if (root != null && root.exists()) {
            if (root.isDirectory()) {
                File[] files = root.listFiles();
                for (File f : files) {
                    if (f.isDirectory()) {
                        CacheUtils.deleteCacheByFileDir(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            }
            root.delete();
        }

    }
}
