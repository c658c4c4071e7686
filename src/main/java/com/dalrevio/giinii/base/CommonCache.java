/*
 * Resolves and creates cache folders on external storage. getSDCardPath picks a root path,
 * getStorageFolder adds a DashcamCache folder beneath it, and getSubFolder appends a named child,
 * creating any missing levels. The named getters are thin calls to getSubFolder, so they all
 * return null when no storage path is found.
 */
package com.dalrevio.giinii.base;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class CommonCache {
    /**
     * 聊天文件夹
     */
    private static String FOLDER_CHAT = "Chats";

    /**
     * 头像文件夹
     */
    private static String FOLDER_AVATARS = "Avatars";

    /**
     * 缓存视频文件夹
     */
    public static final String CACHE_VEDIO_PATH = "VedioCache";

    /**
     * 下载压缩包文件夹
     */
    public static final String APP_DROWN_ZIP = "downZip/";

    /**
     * 聊天文件夹
     *
     * @return
     */
    public static File getChatFolder() {
        return getSubFolder(FOLDER_CHAT);
    }

    public static File getAvatarFolder() {
        return getSubFolder(FOLDER_AVATARS);
    }

    /**
     * 获取图片根文件夹
     *
     * @return
     */
    public static File getImageFolder() {
        return getSubFolder("ImgCache");
    }

    /**
     * 获取webView产生的缓存根文件夹
     *
     * @return
     */
    public static File getWebCacheFolder() {
        return getSubFolder("webCache/tmp/");
    }

    /**
     * 获取netrecord缓存文件夹
     *
     * @return
     */
    public static File getNetrecordFolder() {
        return getSubFolder("netrecord");
    }

    /**
     * 获取视频文件夹
     *
     * @return
     */
    public static File getVedioFolder() {
        return getSubFolder(CACHE_VEDIO_PATH);
    }

    /**
     * 获取视频截图文件夹
     *
     * @return
     */
    public static File getImageShottFolder() {
        return getSubFolder("ImgShott");
    }

    /**
     * 获取缓存根目录下的子目录subFolder
     *
     * @param subFolder
     * @return
     */
    public static File getSubFolder(String subFolder) {
        // Example: with root /sdcard, getSubFolder("webCache/tmp/") yields
        // /sdcard/DashcamCache/webCache/tmp, and mkdirs creates both new levels at once.
        File root = getStorageFolder();
        if (null != root) {
            File file = new File(root.getAbsoluteFile() + File.separator
                    + subFolder);
            file.mkdirs();
            return file;
        } else
            return null;
    }

    /**
     * 获取SD卡上的缓存根目录 DashcamCache，不存在则创建
     *
     * @return SD卡不可用时返回null
     */
    private static File getStorageFolder() {
        String path = getSDCardPath();
        // An empty or null path means there is no usable storage, and callers then get a null
        // folder.
        if (!TextUtils.isEmpty(path)) {
            String name = "DashcamCache";
            File file = new File(path + File.separator + name);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    public static String getCacheImagePath() {
        File folder = CommonCache.getSubFolder("ImageCache");
        // Returns an empty string rather than null when storage is unavailable.
        return folder == null ? "" : folder.getPath();
    }

    public static String getCacheVedioPath() {
        String name = "";
        // This path is built directly under the SD card path, not inside DashcamCache, and the
        // folder is not created here.
        name = getSDCardPath() + File.separator + CACHE_VEDIO_PATH;
        return name;
    }

    /**
     * @return 返回"/mnt/sdcard"
     */
    public static String getSDCardPath() {
        File file = null;
        String path = null;
        // When storage is mounted, the reported external directory is used if it exists, else
        // /mnt/sdcard; otherwise /mnt/sdcard-ext is tried, and null results if it is absent.
        if (isExternalStorageWriteable()) {
            file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            path = file.exists() ? Environment.getExternalStorageDirectory()
                    .getAbsolutePath() : "/mnt/sdcard";
        } else {
            File file2 = new File("/mnt/sdcard-ext");
            path = file2.exists() ? file2.getAbsolutePath() : null;
        }
        return path;
    }

    public static boolean isExternalStorageWriteable() {

        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writeable; read-only or removed media give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
