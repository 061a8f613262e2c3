/*
 * Extracts a zip archive into a destination directory, which is either given or derived by
 * dropping the extension from the zip path. Entries are read in order from one ZipInputStream.
 * Each entry's target is canonicalized and checked to lie inside the destination before anything
 * is written; otherwise an IOException stops the extraction. Directory entries are created, and
 * file entries are copied in 8 KB chunks.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public static final String TAG = "ZipUtils";
    static final int BUFFER = 8192;

    /**
     * zip path の拡張子を除いたフォルダを作成し、そこへ解凍します。
     */
    public static void openSaveZip(Context context, String zipPath) throws IOException {
        // For example, "/data/x/pack.zip" gives "/data/x/pack". A path with no dot makes extIdx
        // -1, and substring then throws StringIndexOutOfBoundsException.
        final int extIdx = zipPath.lastIndexOf('.');
        String destPath = zipPath.substring(0, extIdx);
        File f = new File(destPath);
        f.mkdirs();
        ZipUtils.openSaveZip(context, zipPath, destPath);
    }

    /**
     * zip fileを解凍する
     */
    public static void openSaveZip(Context context, String zipPath, String destPath) throws IOException {

        Log.d(TAG, "Unzip file path = " + zipPath);

        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        // Reads through bis stop at the end of the current entry because ZipInputStream returns -1
        // there; getNextEntry then moves to the next one.
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER);
        ZipEntry zipEntry;
        try {
            while ((zipEntry = in.getNextEntry()) != null) {
                // Canonicalizing resolves ".." segments, so an entry named "../evil" lands outside
                // the destination and fails the check below.
                File file = new File(destPath, zipEntry.getName()).getCanonicalFile();

                // zip解凍後に解凍パスの外へのエクスプロイトを回避.
                ZipUtils.ensureZipPathSafety(file, destPath);

                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    Log.d(TAG, "開始=========================\n" + file.getPath());

                    // Archives often list files in subfolders without separate folder entries,
                    // so the file's parent folder is created here.
                    file.getParentFile().mkdirs();

                    byte[] data = new byte[BUFFER];
                    // An existing file at this path is overwritten.
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

                    try {
                        int readSize;
                        while ((readSize = bis.read(data, 0, BUFFER)) != -1) {
                            bos.write(data, 0, readSize);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }

                    //close()する前に、in.closeEntry()する。
                    //これをしないと、次の新しいentryに行く前に現在のentryが処理済みにならず、1つ手前のfileしかunzipされない
                    in.closeEntry();

                    Log.d(TAG, "終了=========================");
                }
            }
        } finally {
            // Closing the buffered wrapper also closes the zip stream and the file stream beneath
            // it, even when an entry fails.
            bis.close();
        }

        Log.d(TAG, "END_UNZIP");
    }

    private static void ensureZipPathSafety(final File outputFile, final String destDirectory) throws IOException {
        String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();
        String outputFileCanonicalPath = outputFile.getCanonicalPath();

        // An exact match allows the destination itself. Requiring the separator suffix stops a
        // sibling such as "/data/pack2" from passing as being inside "/data/pack".
        if(!outputFileCanonicalPath.equals(destDirCanonicalPath)
                && !outputFileCanonicalPath.startsWith(destDirCanonicalPath + File.separator))
            throw new IOException(String.format("Found Zip Path Traversal Vulnerability with %s", outputFileCanonicalPath));
    }
}
