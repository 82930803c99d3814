/*
 * Runs DelMessageDatabase and MessageHistoryDatabase on real files in a temporary folder to check
 * how Room opens them: identity-hash checks, schema validation when the master table is missing, a
 * 7 to 8 migration, destructive fallback, and invalidation observers. Most tests create the
 * database, close it, change the file outside Room, then open it again. Room opens lazily, so
 * failures show up as IllegalStateException from the first query. Every database is closed before
 * its file is touched again.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LifecycleTest {
    /**
     * Room keeps its identity hash in a single room_master_table row whose id is 42, and the tests
     * read that row to see what Room wrote.
     */
    private static final String IDENTITY = "SELECT identity_hash FROM room_master_table WHERE id = 42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reopenKeepsRowsAndRefusesAnotherIdentity() throws Exception {
        File file = new File(folder.getRoot(), "del.db");
        DelMessageDatabase db = Db.deleted(file);
        Db.exec(db, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", "a@s", "M1");
        db.close();
        db = Db.deleted(file);
        assertEquals(List.of("a@s|M1"), Db.query(db, "SELECT jid, msgid FROM delmessages"));
        db.close();

        // With a different stored hash the file looks like it belongs to another schema, so
        // opening must fail with a message that names the hash DelMessageDatabase expects.
        Db.jdbc(file, "UPDATE room_master_table SET identity_hash = 'other' WHERE id = 42");
        DelMessageDatabase changed = Db.deleted(file);
        Exception e = assertThrows(IllegalStateException.class, () -> Db.query(changed, "SELECT 1"));
        assertTrue(e.getMessage(), e.getMessage().contains("38200843fe3d7a991fc2e3336dee7e25"));
        changed.close();
    }

    @Test
    public void validatesSchemaWithoutIdentity() throws Exception {
        File file = new File(folder.getRoot(), "history.db");
        create(Db.history(file));
        // With no master table Room has no hash to compare, so it validates the tables themselves
        // and, when they match, writes the master table back with its own hash.
        Db.jdbc(file, "DROP TABLE room_master_table");
        MessageHistoryDatabase db = Db.history(file);
        assertEquals(List.of("14cd8427a74576fc1c523c9adfeca698"), Db.query(db, IDENTITY));
        db.close();
        File deletedFile = new File(folder.getRoot(), "del.db");
        create(Db.deleted(deletedFile));
        Db.jdbc(deletedFile, "DROP TABLE room_master_table");
        DelMessageDatabase deleted = Db.deleted(deletedFile);
        assertEquals(List.of("38200843fe3d7a991fc2e3336dee7e25"), Db.query(deleted, IDENTITY));
        deleted.close();

        // MessageHistory is rebuilt with only three columns and the master table is dropped again,
        // so validation compares against a differing table and the message lists the entity with
        // its expected and found schema.
        Db.jdbc(file, "DROP TABLE room_master_table", "DROP TABLE MessageHistory",
                "CREATE TABLE MessageHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, row_id INTEGER NOT NULL, text_data TEXT NOT NULL)",
                "CREATE INDEX idx_message_history_row_id ON MessageHistory (row_id)");
        MessageHistoryDatabase differing = Db.history(file);
        Exception e = assertThrows(IllegalStateException.class, () -> Db.query(differing, "SELECT 1"));
        assertTrue(e.getMessage(), e.getMessage().matches("(?s).*MessageHistory\\(com\\.ralmefen\\.wppenhacer\\.xposed\\.core\\.db\\.entity\\.MessageEntity\\).*Expected:.*Found:.*"));
        differing.close();
    }

    @Test
    public void migrationRunsBetweenPreMigrateAndValidation() throws Exception {
        File file = new File(folder.getRoot(), "history.db");
        create(Db.history(file));
        // At user_version 7 the 7 to 8 migration runs on the next open, and device_history is
        // missing, so the migration must recreate it. The planted room_fts_content_sync_ trigger
        // checks that Room's pre-migrate step, which drops such triggers, runs before the
        // migration.
        Db.jdbc(file, "DROP TABLE device_history", "PRAGMA user_version = 7",
                "CREATE TRIGGER room_fts_content_sync_MessageHistory_BEFORE_UPDATE BEFORE UPDATE ON MessageHistory BEGIN SELECT 1; END");
        // An empty migration leaves device_history missing, so validation fails afterwards. The
        // second build below passes only if this failure left the file at version 7 so that the
        // migration runs again.
        MessageHistoryDatabase partial = migrated(file, connection -> { });
        Exception e = assertThrows(IllegalStateException.class, () -> Db.query(partial, "SELECT 1"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Migration didn't properly handle: device_history("));
        partial.close();

        MessageHistoryDatabase db = migrated(file, connection -> {
            SQLite.execSQL(connection, "CREATE TABLE device_history (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `userjid` TEXT NOT NULL, `message_id` TEXT NOT NULL, `device_type` INTEGER NOT NULL)");
            SQLite.execSQL(connection, "CREATE UNIQUE INDEX idx_device_userjid_message_id_unique ON device_history (userjid, message_id)");
            SQLite.execSQL(connection, "CREATE INDEX idx_device_message_id ON device_history (message_id)");
        });
        assertEquals(List.of("8"), Db.query(db, "PRAGMA user_version"));
        assertEquals(List.of("0"), Db.query(db, "SELECT count(*) FROM sqlite_master WHERE type = 'trigger' AND name LIKE 'room_fts_content_sync_%'"));
        db.close();
    }

    @Test
    public void destructiveFallbackRecreatesOnlyTheSchemaTables() throws Exception {
        File file = new File(folder.getRoot(), "del.db");
        DelMessageDatabase old = Db.deleted(file);
        Db.exec(old, "INSERT INTO delmessages (jid, msgid) VALUES (?, ?)", "a@s", "M1");
        old.close();
        // Version 3 has no migration path, so the next open falls back to destructive migration,
        // and the extra table is not part of the schema.
        Db.jdbc(file, "CREATE TABLE extra (x)", "INSERT INTO extra VALUES (1)", "PRAGMA user_version = 3");

        // With dropAllTables set to false, Room drops and recreates only its own schema's tables.
        // So delmessages ends up empty, extra keeps its row, and user_version becomes 15.
        DelMessageDatabase db = Db.builder(DelMessageDatabase.class, file, DelMessageDatabase_Impl::new)
                .fallbackToDestructiveMigration(false).build();
        assertEquals(List.of("0"), Db.query(db, "SELECT count(*) FROM delmessages"));
        assertEquals(List.of("1"), Db.query(db, "SELECT count(*) FROM extra"));
        assertEquals(List.of("15"), Db.query(db, "PRAGMA user_version"));
        db.close();
    }

    @Test
    public void observersAreToldOfWrites() throws Exception {
        observe(Db.deleted(new File(folder.getRoot(), "del.db")), "delmessages",
                "INSERT INTO delmessages (jid, msgid) VALUES ('a@s', 'M1')");
        observe(Db.history(new File(folder.getRoot(), "history.db")), "MessageHistory",
                "INSERT INTO MessageHistory (row_id, text_data) VALUES (1, 'text')");
    }

    /**
     * The first query makes Room create the file and its schema, and closing it lets the file be
     * edited directly.
     */
    private static void create(RoomDatabase db) throws InterruptedException {
        Db.query(db, "SELECT 1");
        db.close();
    }

    /**
     * Each call builds a new database on the same file, with a 7 to 8 migration whose body the
     * test supplies.
     */
    private static MessageHistoryDatabase migrated(File file, java.util.function.Consumer<SQLiteConnection> body) {
        return Db.builder(MessageHistoryDatabase.class, file, MessageHistoryDatabase_Impl::new).addMigrations(new Migration(7, 8) {
            @Override
            public void migrate(SQLiteConnection connection) {
                body.accept(connection);
            }
        }).build();
    }

    private static void observe(RoomDatabase db, String table, String insert) throws Exception {
        BlockingQueue<Set<String>> told = new LinkedBlockingQueue<>();
        // The flow is collected on Room's scope on the IO dispatcher, and with emitInitialState
        // true it first sends the table set once. The first poll therefore proves the collector is
        // running before the write.
        BuildersKt.launch(db.getCoroutineScope(), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, cont) -> db.getInvalidationTracker().createFlow(new String[]{table}, true).collect((tables, next) -> {
                    told.add(tables);
                    return Unit.INSTANCE;
                }, cont));
        // poll gives null after five seconds without a notice, which fails the assertion rather
        // than hanging the test.
        assertEquals(Set.of(table), told.poll(5, TimeUnit.SECONDS));
        Db.exec(db, insert);
        assertEquals(Set.of(table), told.poll(5, TimeUnit.SECONDS));
        db.close();
    }
}
