/*
 * Checks, on real files in a temporary folder, that first use of each database creates the
 * expected tables and indexes, stamps the version and identity hash, and applies column defaults,
 * and that the unique indexes refuse repeats. All SQL goes through Db, so every open passes
 * through Room and the open delegate.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.room.RoomDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabasesTest {
    /**
     * Lists every table and index as "type name", sorted. Excluding sqlite_ names drops the
     * sqlite_sequence table that AUTOINCREMENT creates; binary ordering puts "table
     * MessageHistory" before "table device_history".
     */
    private static final String SCHEMA = "SELECT type || ' ' || name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' ORDER BY 1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deletedMessagesDatabaseIsCreatedOnFirstUse() throws Exception {
        // The build leaves the file untouched; this first exec opens it and creates the schema.
        DelMessageDatabase db = Db.deleted(new File(folder.getRoot(), "del.db"));
        Db.exec(db, "INSERT INTO delmessages (jid, msgid, timestamp) VALUES (?, ?, ?)", "a@s", "M1", 5);
        // timestamp is omitted, so the DEFAULT 0 fills it and the row reads back as 2|b@s|M2|0.
        Db.exec(db, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", "b@s", "M2");

        assertEquals(Arrays.asList("index idx_deleted_backup_status_deleted_at", "index idx_delmessages_msgid",
                "index index_deleted_message_backup_message_unique_hash", "index index_delmessages_jid_msgid",
                "table deleted_message_backup", "table delmessages", "table room_master_table"), Db.query(db, SCHEMA));
        // user_version holds the version passed to the delegate constructor.
        assertEquals(List.of("15"), Db.query(db, "PRAGMA user_version"));
        assertEquals(List.of("38200843fe3d7a991fc2e3336dee7e25"), Db.query(db, "SELECT identity_hash FROM room_master_table WHERE id = 42"));
        assertEquals(Arrays.asList("1|a@s|M1|5", "2|b@s|M2|0"), Db.query(db, "SELECT * FROM delmessages ORDER BY _id"));
        db.close();
    }

    @Test
    public void messageHistoryDatabaseIsCreatedOnFirstUse() throws Exception {
        MessageHistoryDatabase db = Db.history(new File(folder.getRoot(), "history.db"));
        Db.exec(db, "INSERT INTO MessageHistory (row_id, text_data) VALUES (?, ?)", 7, "first");
        Db.exec(db, "INSERT INTO hide_seen_messages (jid, message_id) VALUES (?, ?)", "a@s", "M1");

        assertEquals(Arrays.asList("index idx_device_message_id", "index idx_device_userjid_message_id_unique",
                "index idx_hide_seen_jid_message_unique", "index idx_hide_seen_jid_played", "index idx_hide_seen_jid_read",
                "index idx_hide_seen_userjid_played", "index idx_hide_seen_userjid_read", "index idx_message_history_row_id",
                "table MessageHistory", "table device_history", "table hide_seen_messages", "table room_master_table"), Db.query(db, SCHEMA));
        assertEquals(List.of("8"), Db.query(db, "PRAGMA user_version"));
        assertEquals(List.of("14cd8427a74576fc1c523c9adfeca698"), Db.query(db, "SELECT identity_hash FROM room_master_table WHERE id = 42"));
        assertEquals(List.of("1|7|first|0"), Db.query(db, "SELECT * FROM MessageHistory"));
        // userjid was not given and is nullable, so it reads as null; read and played take their
        // default 0.
        assertEquals(List.of("1|a@s|null|M1|0|0"), Db.query(db, "SELECT * FROM hide_seen_messages"));
        db.close();
    }

    @Test
    public void uniqueIndexesRefuseRepeatedPairs() throws Exception {
        DelMessageDatabase deleted = Db.deleted(new File(folder.getRoot(), "del.db"));
        Db.exec(deleted, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", "a@s", "M1");
        assertRefused(deleted, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", "a@s", "M1");
        // Both rows have a null jid, so the unique index does not compare them and both are kept;
        // with the refused repeat adding nothing, the count is 1 + 2 = 3.
        Db.exec(deleted, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", null, "M2");
        Db.exec(deleted, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", null, "M2");
        assertEquals(List.of("3"), Db.query(deleted, "SELECT count(*) FROM delmessages"));
        deleted.close();

        MessageHistoryDatabase history = Db.history(new File(folder.getRoot(), "history.db"));
        Db.exec(history, "INSERT INTO hide_seen_messages (jid, message_id) VALUES (?, ?)", "a@s", "M1");
        // userjid differs, but the unique index covers only (jid, message_id), so this is still a
        // repeat.
        assertRefused(history, "INSERT INTO hide_seen_messages (jid, userjid, message_id) VALUES (?, ?, ?)", "a@s", "u@s", "M1");
        Db.exec(history, "INSERT INTO device_history (userjid, message_id, device_type) VALUES (?, ?, ?)", "u@s", "M1", 1);
        // Only device_type differs, and it is not part of the unique (userjid, message_id) index.
        assertRefused(history, "INSERT INTO device_history (userjid, message_id, device_type) VALUES (?, ?, ?)", "u@s", "M1", 2);
        history.close();
    }

    /**
     * The constraint failure comes out of Db.exec as a RuntimeException whose message names the
     * UNIQUE constraint.
     */
    private static void assertRefused(RoomDatabase db, String sql, Object... args) {
        Exception e = assertThrows(RuntimeException.class, () -> Db.exec(db, sql, args));
        assertEquals(true, e.getMessage().contains("UNIQUE constraint failed"));
    }
}
