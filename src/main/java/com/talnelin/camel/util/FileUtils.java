/*
 * Answers storage questions through Environment and StatFs, and reads an asset into a UTF-8
 * string, returning null when the asset cannot be opened or read.
 */
package com.talnelin.camel.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 存储空间及文件读取
 */
public class FileUtils {

    /** SD卡是否可用 */
    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 手机内部存储剩余空间（字节） */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The long cast comes before the multiply so the product cannot overflow int; e.g.
        // 3,000,000 blocks of 4096 bytes is 12,288,000,000 bytes.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /** 读取 assets 下的文本文件 */
    public static String readTestJson(Context ctx, String fileName) {
        try {
            InputStream in = ctx.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoding once at the end keeps multi-byte characters that were split across buffers
            // intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
