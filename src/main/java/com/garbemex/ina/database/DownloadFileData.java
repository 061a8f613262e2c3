/*
 * Holds one download_file row as read and written by T_DownloadFileData; toString leaves out the
 * language.
 */
package com.garbemex.ina.database;

public class DownloadFileData {

    public long _id;

    // ファイル名
    public String fileName;

    // 更新日付
    public String updateDate;

    // 言語
    public String language;

    public String toString() {
        return "_id = " + _id + " fileName = " + fileName + " updateDate = " + updateDate;
    }
}
