/*
 * Robolectric tests of three database singletons: T_Message for delivered messages,
 * T_DownloadFileData for download dates kept per language, and T_MessageSound for each message's
 * sound settings. Each test writes rows through a store's setters and reads them back, checking
 * ordering, the limit on rows, hidden rows, merged updates and replacement scoped by language. Ids
 * and category names are chosen so they do not clash with other tests' data.
 */
package com.garbemex.ina.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbemex.ina.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StoresTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A higher minute means a later sentTime; the 2099 date keeps these test messages ahead of any
     * others.
     */
    private static MessageData message(long id, int minute, boolean invisible, String category) {
        MessageData data = new MessageData();
        data._id = id;
        data.invisible = invisible;
        data.title = "title " + id;
        data.category = category;
        // Zero-padded, so minute 5 gives "2099-01-01 00:05:00" and the strings sort in time order.
        data.sentTime = String.format("2099-01-01 00:%02d:00", minute);
        return data;
    }

    private static DownloadFileData file(String name, String date, String language) {
        DownloadFileData data = new DownloadFileData();
        data.fileName = name;
        data.updateDate = date;
        data.language = language;
        return data;
    }

    @Test
    public void messagesNewestFirstAtMostFiftyInvisibleHiddenReadFlagKept() {
        T_Message store = T_Message.getInstance();
        List<MessageData> list = new ArrayList<>();
        // Ids 9001 to 9055 with minutes 1 to 55; only 9055 is invisible, and even ids get
        // store-even.
        for (int i = 1; i <= 55; i++) list.add(message(9000 + i, i, i == 55, i % 2 == 0 ? "store-even" : "store-odd"));
        store.setMessageDatas(app, list);

        List<MessageData> shown = store.getMessageDatas(app, null);
        // 54 visible messages are cut to the newest 50: 9054 down to 9005.
        assertEquals(50, shown.size());
        assertEquals(9054, shown.get(0)._id);
        assertEquals(9005, shown.get(49)._id);
        // An invisible message is not returned even by its id.
        assertNull(store.getMessageData(app, 9055));
        List<MessageData> even = store.getMessageDatas(app, "store-even");
        // Even ids 9002 to 9054 give 27 rows, under the limit so none are cut.
        assertEquals(27, even.size());
        assertEquals(9054, even.get(0)._id);

        // read, then delivered again (changed, one now invisible): the read flag stays
        MessageData read = store.getMessageData(app, 9054);
        read.alreadyRead = true;
        store.setMessageData(app, read);
        // the hidden 9055 is not counted as unread either
        assertEquals(53, store.getUnreadMessageCount(app));
        MessageData again = message(9054, 54, false, "store-even");
        again.title = "changed";
        // Redelivery updates the title yet keeps the stored read flag, and marks 9053 invisible.
        store.setMessageDatas(app, List.of(again, message(9053, 53, true, "store-odd")));
        MessageData stored = store.getMessageData(app, 9054);
        assertTrue(stored.alreadyRead);
        assertEquals("changed", stored.title);
        assertNull(store.getMessageData(app, 9053));
        assertFalse(store.getMessageDatas(app, null).stream().anyMatch(m -> m._id == 9053));
    }

    @Test
    public void downloadDatesAreKeptPerLanguage() {
        T_DownloadFileData files = T_DownloadFileData.getInstance();
        files.setDownloadFileDatas(app, List.of(file("disaster.json", "2025-01-01", "ja"), file("a.pdf", "2025-01-02", "ja")), "ja");
        files.setDownloadFileDatas(app, List.of(file("disaster.json", "2025-02-01", "en")), "en");
        // a new list replaces that language's rows only
        files.setDownloadFileDatas(app, List.of(file("disaster.json", "2025-03-01", "ja")), "ja");
        // The new ja list dropped a.pdf and replaced the disaster.json date, while the en row is
        // left untouched.
        assertNull(files.getDownloadFileData(app, "", "a.pdf", "ja"));
        assertEquals("2025-03-01", files.getDownloadFileData(app, "", "disaster.json", "ja").updateDate);
        assertEquals("2025-02-01", files.getDownloadFileData(app, "", "disaster.json", "en").updateDate);

        // Single-row writes change only that language's row: en moves to its new date and ja keeps
        // the earlier one.
        files.setDownloadFileData(app, "disaster.json", "2025-04-01", "en", true);
        files.setDownloadFileData(app, "b.pdf", "2025-04-02", "en", false);
        assertEquals("2025-04-01", files.getDownloadFileData(app, "", "disaster.json", "en").updateDate);
        assertEquals("2025-03-01", files.getDownloadFileData(app, "", "disaster.json", "ja").updateDate);
        assertEquals("en", files.getDownloadFileData(app, "", "b.pdf", "en").language);

        // Deleting by language removes en rows only.
        files.deleteDownloadFileDatasFromLanguage(app, "en");
        assertNull(files.getDownloadFileData(app, "", "b.pdf", "en"));
        assertEquals("2025-03-01", files.getDownloadFileData(app, "", "disaster.json", "ja").updateDate);
    }

    @Test
    public void messageSoundIsStoredByMessageId() {
        T_MessageSound sounds = T_MessageSound.getInstance();
        // Arguments are message id, play type, play count and the sound file list.
        sounds.setMessageSoundData(app, 8801, 2, 3, "a.wav,b.wav,c.wav");
        T_MessageSound.MessageSoundData data = sounds.getMessageSoundData(app, "", 8801);
        assertEquals(2, data.playType);
        assertEquals(3, data.playCount);
        assertEquals("a.wav,b.wav,c.wav", data.sounds);
        // An unknown message id gives null.
        assertNull(sounds.getMessageSoundData(app, "", 8802));
        // set again (played once more), then read some columns in another order
        sounds.setMessageSoundData(app, 8801, 2, 4, "a.wav");
        // Names a subset of columns in another order; the fields read must still match.
        data = sounds.getMessageSoundData(app, "sounds, play_count", 8801);
        assertEquals(4, data.playCount);
        assertEquals("a.wav", data.sounds);
    }
}
