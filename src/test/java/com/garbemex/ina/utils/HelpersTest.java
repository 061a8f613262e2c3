/*
 * Exercises several helpers against the app's files folder and resources: ZipUtils extraction,
 * AppUtils's image sampling, file name, resource string and rotation helpers, asset lookup, and
 * UUIDUtils's stored id. The zip helper writes each entry's own name as its content, so the text
 * of each extracted file shows which entry produced it.
 */
package com.garbemex.ina.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.garbemex.ina.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HelpersTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An entry ending in "/" is written as a folder entry with no content.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void zipExtractsIntoItsFolderAndRejectsEscapingEntry() throws Exception {
        // "map/b.pdf" comes without a "map/" folder entry
        ZipUtils.openSaveZip(app, zip("data.zip", "disaster.json", "pdf/", "pdf/a.pdf", "map/b.pdf").getPath());
        File folder = new File(app.getFilesDir(), "data");
        assertEquals("pdf/a.pdf", Files.readString(new File(folder, "pdf/a.pdf").toPath()));
        assertEquals("map/b.pdf", Files.readString(new File(folder, "map/b.pdf").toPath()));
        assertEquals("disaster.json", Files.readString(new File(folder, "disaster.json").toPath()));

        // The entry "../outside.txt" would resolve outside the target folder. Extraction throws
        // IOException instead, and nothing is written there.
        String evil = zip("evil.zip", "../outside.txt").getPath();
        assertThrows(IOException.class, () -> ZipUtils.openSaveZip(app, evil));
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void appUtilsRules() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A 4000x3000 image for a 1000x1000 target samples by 3, which is not a power of two. An
        // image already smaller than the target gets 1, meaning no subsampling.
        assertEquals(3, AppUtils.calculateInSampleSize(options, 1000, 1000));
        options.outWidth = 800;
        options.outHeight = 600;
        assertEquals(1, AppUtils.calculateInSampleSize(options, 1000, 1000));
        // The file name is the URL's last path segment with the query removed; an empty URL yields
        // null.
        assertEquals("c.pdf", AppUtils.getFileName(app, "http://host/a/b/c.pdf?x=1"));
        assertNull(AppUtils.getFileName(app, ""));
        // Strings are looked up by resource name, and an unknown name yields null instead of
        // throwing.
        assertEquals("ja", AppUtils.getResString(app, "language"));
        assertNull(AppUtils.getResString(app, "no_such_string"));
        // A file that does not exist gives -1, not 0.
        assertEquals(-1, AppUtils.getRotateDegree(new File(app.getFilesDir(), "none.jpg").getPath()));
        // a TIFF turned 90 degrees, whose EXIF cannot be rewritten: the rotation is still read
        File tiff = new File(app.getFilesDir(), "turned.tif");
        Files.write(tiff.toPath(), new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(90, AppUtils.getRotateDegree(tiff.getPath()));
    }

    @Test
    public void assetsAndUuid() {
        assertNotNull(AssetsUtil.getAssetsFile(app.getResources(), "html/ja/guide_aed.html"));
        // A missing asset gives null for both the file lookup and the image lookup.
        assertNull(AssetsUtil.getAssetsFile(app.getResources(), "html/ja/none.html"));
        assertNull(AssetsUtil.getAssetsImage(app.getResources(), "html/ja/none.png"));

        String uuid = UUIDUtils.getUniqueUUID(app);
        // The id is stored, so a second call returns the same value.
        assertEquals(uuid, UUIDUtils.getUniqueUUID(app));
        // Once the value stored under UUID_KEY_V is overwritten, the next call generates a fresh
        // id in the standard 36-character UUID text form.
        PrefUtils.setPrefString("UUID_KEY_V", "", app);
        String renewed = UUIDUtils.getUniqueUUID(app);
        assertNotEquals(uuid, renewed);
        assertEquals(36, renewed.length());
    }
}
