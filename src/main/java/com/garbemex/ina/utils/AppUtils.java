/*
 * Static helpers for image handling and small lookups. calculateInSampleSize derives a decode
 * downscale factor from either BitmapFactory bounds or an existing Bitmap. getRotateDegree reads
 * the EXIF orientation of a file and then clears it, and reRotationBitmap uses that angle to
 * rotate a bitmap. getFileName takes the last path segment of a URI, and getResString looks up a
 * string resource by name.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class AppUtils {

    private static final String PREF_NAME = "ina";

    //========================================================
    // サンプルサイズ計算
    //========================================================
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads the bounds that a decode with inJustDecodeBounds filled in.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // The ratio is taken on the shorter side. For example, 4000x3000 with a 1000x1000
            // target gives round(3000/1000) = 3. Rounding can give 0, as for 400x1400 against
            // 1000x1000, and BitmapFactory treats values below 1 as 1.
            inSampleSize = (width > height) ? Math.round(
                    (float) height / reqHeight) : Math.round(
                    (float) width / reqWidth);
        }
        return inSampleSize;
    }

    public static int calculateInSampleSize(
            Bitmap bitmap, int reqWidth, int reqHeight) {
        // A null bitmap gives 1, meaning no downscaling.
        if (bitmap == null) {
            return 1;
        }

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Same shorter-side rule as the Options overload, applied to an already decoded
            // bitmap's size.
            inSampleSize = (width > height) ? Math.round(
                    (float) height / reqHeight) : Math.round(
                    (float) width / reqWidth);
        }
        return inSampleSize;
    }

    //========================================================
    // 回転角再計算 / 補正
    //========================================================
    public static int getRotateDegree(String filepath) {
        // Returns -1 on a read failure, 0 when there is no rotation, or else 90, 180 or 270. A
        // rotation that is read is returned even when clearing it in the file fails.
        int result = -1;

        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Only the three rotation tags map to an angle. Flip and transpose values, and the
            // absent default 0, all give 0.
            result = (orientation == ExifInterface.ORIENTATION_ROTATE_90) ? 90 :
                (orientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180 :
                (orientation == ExifInterface.ORIENTATION_ROTATE_270) ? 270 :
                0;

            // Attribute をクリアする
            if (result != 0) {
                try {
                    // Resetting the tag means a second call on the same file returns 0. Callers
                    // must keep the first result.
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + 0);
                    exifInterface.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public static Bitmap reRotationBitmap(
            Context context, String filepath,
            Bitmap defaultBitmap) {
        // Called even when the bitmap is null, so the file's orientation tag is cleared in every
        // case.
        int degree = getRotateDegree(filepath);

        if (defaultBitmap != null) {
            // Results of 0 and -1 (read failure) both return the input bitmap unchanged.
            if (0 < degree) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // createBitmap with a rotation matrix returns a new bitmap with swapped bounds for
                // 90 and 270 degrees. The true flag applies filtering.
                defaultBitmap =
                        Bitmap.createBitmap(
                                defaultBitmap,
                                0, 0,
                                defaultBitmap.getWidth(),
                                defaultBitmap.getHeight(),
                                matrix, true);
            }
        }

        return defaultBitmap;
    }

    //========================================================
    // パスからファイル名だけを取得
    //========================================================
    public static String getFileName(Context context, String fileUri) {
        String result = null;

        if (TextUtils.isEmpty(fileUri)) {
            return null;
        }

        try {
            // Trailing empty segments are dropped by split, so "a/b/" gives "b". An input of "/"
            // yields an empty array, whose index error is caught and returns null.
            String[] splits = fileUri.split("/");
            result = splits[splits.length - 1];
            // Cuts any query string; for example, ".../img/a.jpg?x=1" gives "a.jpg".
            if (-1 < result.indexOf("?")) {
                result = result.substring(0, result.indexOf("?"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    //========================================================
    // 文字列リソースを返す
    //========================================================
    @Nullable
    public static String getResString(Context context,
                                      String resourceKey) {
        if (resourceKey == null) {
            return null;
        }

        if (context == null) {
            return null;
        }

        // Looks the resource up by name at runtime. An id of 0 means no string of that name exists
        // in this package.
        int resId = context.getResources().getIdentifier(
                resourceKey, "string", context.getPackageName());
        if (resId == 0) {
            return null;
        }

        return context.getResources().getString(resId);
    }
}
