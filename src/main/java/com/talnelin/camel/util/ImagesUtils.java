/*
 * Supplies the photo steps of a report: starting the camera or gallery, turning a picked Uri into
 * a readable file path, and shrinking a file to a size budget. takePhoto and pickAPicture only
 * start the activity. The result comes later to the activity's onActivityResult, where the path
 * from takePhoto or from getRealPathFromURI can be passed to resizeAndCompress.
 */
package com.talnelin.camel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照、选图、压缩
 */
public class ImagesUtils {

    /** 压缩后图片的最长边（像素） */
    private static final int MAX_SIDE = 1280;

    /**
     * 调用系统相机拍照，照片存入应用目录下的新文件；结果回到 act（fragment 不用，调用方都传 null）
     * @return 照片文件路径（结果 Intent 中不带路径）
     */
    public static String takePhoto(Activity act, Fragment fragment, int requestCode) {
        File file = new File(act.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to share the files directory; the Uri lets the camera write into
        // app-private storage.
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivityForResult(intent, requestCode);
        // new File creates nothing on disk, so the path names a file that exists only once a photo
        // is taken.
        return file.getPath();
    }

    /** 从相册选图，结果回到 act（fragment 不用）；结果 Intent 的 getData() 为图片 Uri */
    public static void pickAPicture(Activity act, Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        act.startActivityForResult(intent, requestCode);
    }

    /** 图片 Uri 对应的文件路径；取不到时复制到缓存目录 */
    public static String getRealPathFromURI(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // Some providers return no DATA value or a path the app cannot read; both fall through
            // to copying.
            Cursor cursor = ctx.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                String path = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: copying the stream gives a file path even for providers that expose no file.
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            File file = new File(ctx.getCacheDir(), "PICK_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 缩小并压缩图片
     * @param destPath 目标路径，null 时新建临时文件
     * @param size 目标大小（KB）
     * @return 压缩后的文件路径，失败返回 null
     */
    public static String resizeAndCompress(String srcPath, String destPath, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        opts.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIDE: a 4000x3000 image gives
        // 4000, 2000, then 1000, so inSampleSize is 4 and about 1000x750 is decoded. If the file
        // cannot be decoded, the bounds stay at -1, the loop is skipped and the full decode below
        // returns null.
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(srcPath, opts);
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Lowers quality in steps of 10 from 90 until the JPEG fits size KB; e.g. size 200 allows
        // 204,800 bytes. At quality 10 the loop stops and the bytes are kept even if still larger.
        while (out.size() > size * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The bitmap is no longer needed once the JPEG bytes are in out.
        bm.recycle();
        try {
            File dest = destPath != null ? new File(destPath) : File.createTempFile("IMG_", ".jpg");
            FileOutputStream fos = new FileOutputStream(dest);
            out.writeTo(fos);
            fos.close();
            return dest.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 读取本地图片，文件不存在返回 null */
    public static Bitmap getLocalBitmap(String path) {
        try {
            FileInputStream in = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
