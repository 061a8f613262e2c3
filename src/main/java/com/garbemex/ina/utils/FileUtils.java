/*
 * Static helpers that test a path for existence and match or strip a file name's extension.
 */
package com.garbemex.ina.utils;

import java.io.File;

/**
 * ファイルとファイル名の小さな処理をまとめたものです。
 */
public class FileUtils {

    /**
     * パスにファイルかフォルダがあるか
     */
    public static boolean exist(String path) {
        return new File(path).exists();
    }

    /**
     * ファイル名の拡張子が extension（"." なし、大文字小文字を区別しない）か。例: ("a.PDF", "pdf") は true
     */
    public static boolean checkExtension(String fileName, String extension) {
        return fileName.toLowerCase().endsWith("." + extension.toLowerCase());
    }

    /**
     * 最後の "." から後ろを取り除いたファイル名を返す。例: "alert.mp3" は "alert"、拡張子がなければそのまま
     */
    public static String removeExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        // index > 0 keeps a name that starts with a dot whole: ".nomedia" stays as it is, and
        // "a.b.mp3" becomes "a.b".
        return (index > 0) ? fileName.substring(0, index) : fileName;
    }
}
