/*
 * Supplies Room with the create, drop, open and validation steps for both message databases. Each
 * _Impl's createOpenDelegate passes itself, and overload resolution on its type picks the
 * constructor that fixes version, identity hashes and kind together; every override then branches
 * on kind. createAllTables writes the DDL and the room_master_table hash, while onValidateSchema
 * rebuilds the same layout as TableInfo objects and compares it with the file, so a column, index
 * or default changed in one place must change in the other. onOpen uses the stored database to
 * start its invalidation tracker.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLiteConnection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Open delegate shared by the deleted-messages database and the message-history database;
 * {@link #kind} selects which schema is handled.
 */
public final class MessageDatabasesOpenDelegate extends RoomOpenDelegate {
    /**
     * Tags for kind; because kind is final, one delegate serves one schema for its whole lifetime.
     */
    private static final int KIND_DEL_MESSAGES = 0;
    private static final int KIND_MESSAGE_HISTORY = 1;

    /**
     * Set only by the constructors and read by every switch below. Any value other than
     * KIND_DEL_MESSAGES is handled as the message-history schema.
     */
    public final int kind;
    /**
     * The owning _Impl, kept only so onOpen can call its package-private initInvalidationTracker.
     * Each constructor stores a database of the type onOpen later casts to for that kind.
     */
    public final RoomDatabase database;

    /**
     * Reached from MessageHistoryDatabase_Impl.createOpenDelegate. The third super argument is
     * Room's legacy identity hash, which Room also accepts when comparing the stored hash, so a
     * file stamped with either value passes that check.
     */
    public MessageDatabasesOpenDelegate(MessageHistoryDatabase_Impl database) {
        // Version 8 and the first hash belong to the message-history schema. That hash must equal
        // the one written to room_master_table in createAllTables, or the stored identity will not
        // match on the next open.
        super(8, "14cd8427a74576fc1c523c9adfeca698", "46e889a0e31c65692f1c3c306cfd4208");
        this.kind = KIND_MESSAGE_HISTORY;
        this.database = database;
    }

    public MessageDatabasesOpenDelegate(DelMessageDatabase_Impl database) {
        // Version 15 and the first hash belong to the deleted-messages schema. Keep that hash
        // identical to the value inserted into room_master_table whenever this schema changes.
        super(15, "38200843fe3d7a991fc2e3336dee7e25", "0f238a4b16422bb496cbf41746aa2d9f");
        this.kind = KIND_DEL_MESSAGES;
        this.database = database;
    }

    /**
     * Lays down the selected schema on a fresh file: entity tables, then their indexes, then
     * room_master_table and its hash row. The tests list exactly these objects after first use.
     */
    @Override
    public final void createAllTables(SQLiteConnection connection) {
        switch (kind) {
            case KIND_DEL_MESSAGES:
                // Each table is created before its indexes, since an index cannot be built on a
                // missing table. IF NOT EXISTS lets this block run again without error.
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS `delmessages` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jid` TEXT, `msgid` TEXT, `timestamp` INTEGER DEFAULT 0)");
                // SQLite treats NULLs as distinct in a unique index. Rows with a null jid or msgid
                // are therefore never rejected as duplicates, and only fully populated (jid,
                // msgid) pairs are kept unique.
                ExceptionsKt.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_delmessages_jid_msgid` ON `delmessages` (`jid`, `msgid`)");
                // Gives msgid its own leading-column index; the unique index starts with jid, so
                // it does not have msgid as its first key.
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_delmessages_msgid` ON `delmessages` (`msgid`)");
                // Besides the auto-assigned _id, six columns are NOT NULL with no default:
                // deleted_at, restore_status, restored_at, message_unique_hash, key_id and
                // message_json. An insert that omits any of them fails.
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS `deleted_message_backup` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deleted_at` INTEGER NOT NULL, `restore_status` TEXT NOT NULL, `restore_error` TEXT, `restored_at` INTEGER NOT NULL, `message_unique_hash` TEXT NOT NULL, `key_id` TEXT NOT NULL, `chat_raw_string` TEXT, `chat_phone_raw_string` TEXT, `sender_raw_string` TEXT, `sender_phone_raw_string` TEXT, `from_me` INTEGER, `message_type` INTEGER, `message_timestamp` INTEGER, `message_json` TEXT NOT NULL, `message_media_json` TEXT, `message_text_json` TEXT)");
                // message_unique_hash is NOT NULL, so unlike index_delmessages_jid_msgid this
                // index refuses every repeated value.
                ExceptionsKt.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_deleted_message_backup_message_unique_hash` ON `deleted_message_backup` (`message_unique_hash`)");
                // Keys on restore_status first, then deleted_at, the same column order
                // onValidateSchema expects.
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_deleted_backup_status_deleted_at` ON `deleted_message_backup` (`restore_status`, `deleted_at`)");
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 holds the identity hash that is compared with the constructor's hash.
                // INSERT OR REPLACE keeps a single such row even if this block runs more than
                // once.
                ExceptionsKt.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38200843fe3d7a991fc2e3336dee7e25')");
                return;
            default:
                // Unlike delmessages, _id lacks NOT NULL in all three tables of this schema;
                // onValidateSchema mirrors that with not-null false for each _id.
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS `MessageHistory` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `row_id` INTEGER NOT NULL, `text_data` TEXT NOT NULL, `editTimestamp` INTEGER DEFAULT 0)");
                // Non-unique, so several edits may share one row_id.
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_message_history_row_id` ON `MessageHistory` (`row_id`)");
                // read and played are NOT NULL DEFAULT 0, so inserting only jid and message_id
                // stores 0 in both; the test reads back 1|a@s|null|M1|0|0.
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS `hide_seen_messages` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `jid` TEXT NOT NULL, `userjid` TEXT, `message_id` TEXT NOT NULL, `read` INTEGER NOT NULL DEFAULT 0, `played` INTEGER NOT NULL DEFAULT 0)");
                // Both columns are NOT NULL, so this index rejects every repeated (jid,
                // message_id) pair.
                ExceptionsKt.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `idx_hide_seen_jid_message_unique` ON `hide_seen_messages` (`jid`, `message_id`)");
                // These four indexes pair either jid or userjid with read or played; each appears
                // with the same name and column order in onValidateSchema.
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_hide_seen_jid_read` ON `hide_seen_messages` (`jid`, `read`)");
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_hide_seen_jid_played` ON `hide_seen_messages` (`jid`, `played`)");
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_hide_seen_userjid_read` ON `hide_seen_messages` (`userjid`, `read`)");
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_hide_seen_userjid_played` ON `hide_seen_messages` (`userjid`, `played`)");
                // userjid is NOT NULL here, unlike in hide_seen_messages, so the unique (userjid,
                // message_id) index covers every row.
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_history` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `userjid` TEXT NOT NULL, `message_id` TEXT NOT NULL, `device_type` INTEGER NOT NULL)");
                ExceptionsKt.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `idx_device_userjid_message_id_unique` ON `device_history` (`userjid`, `message_id`)");
                // message_id gets its own index besides the unique pair, whose first column is
                // userjid.
                ExceptionsKt.execSQL(connection, "CREATE INDEX IF NOT EXISTS `idx_device_message_id` ON `device_history` (`message_id`)");
                ExceptionsKt.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Same row id as the other branch; this hash must equal the first hash passed by
                // the message-history constructor.
                ExceptionsKt.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '14cd8427a74576fc1c523c9adfeca698')");
                return;
        }
    }

    /**
     * Dropping a table also drops its indexes, and IF EXISTS lets this run on a file where some
     * tables are already missing.
     */
    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        // Only entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables. No foreign keys are declared, so drop order does not matter.
        switch (kind) {
            case KIND_DEL_MESSAGES:
                ExceptionsKt.execSQL(connection, "DROP TABLE IF EXISTS `delmessages`");
                ExceptionsKt.execSQL(connection, "DROP TABLE IF EXISTS `deleted_message_backup`");
                return;
            default:
                ExceptionsKt.execSQL(connection, "DROP TABLE IF EXISTS `MessageHistory`");
                ExceptionsKt.execSQL(connection, "DROP TABLE IF EXISTS `hide_seen_messages`");
                ExceptionsKt.execSQL(connection, "DROP TABLE IF EXISTS `device_history`");
                return;
        }
    }

    /**
     * Empty: createAllTables already makes every table and index, and no seed rows are written.
     */
    @Override
    public final void onCreate(SQLiteConnection connection) {
    }

    /**
     * Runs each time Room opens the file and hands the connection to the owning _Impl, so its
     * tracker starts watching the tables named in that _Impl's createInvalidationTracker. The cast
     * matches kind because both fields come from the same constructor.
     */
    @Override
    public final void onOpen(SQLiteConnection connection) {
        switch (kind) {
            case KIND_DEL_MESSAGES:
                ((DelMessageDatabase_Impl) this.database).initInvalidationTracker(connection);
                return;
            default:
                ((MessageHistoryDatabase_Impl) this.database).initInvalidationTracker(connection);
                return;
        }
    }

    /**
     * DBUtil.dropFtsSyncTriggers removes Room's full-text-search content-sync triggers; neither
     * schema here creates full-text tables.
     */
    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        // Runs before migration for both kinds.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    /**
     * Empty: neither _Impl supplies auto-migrations, and nothing is rebuilt afterwards.
     */
    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
    }

    /**
     * Builds the expected TableInfo for each table of the selected schema, reads the live one with
     * TableInfo.read and compares them with equals. Returns true with a null message only when
     * every table matches; otherwise the message names the table, its entity class and both
     * layouts.
     */
    @Override
    public final ValidationResult onValidateSchema(SQLiteConnection connection) {
        // Same split as the switches elsewhere: KIND_DEL_MESSAGES checks delmessages and
        // deleted_message_backup, and every other kind falls to the three message-history tables
        // below.
        if (kind == KIND_DEL_MESSAGES) {
            LinkedHashMap _columns = new LinkedHashMap();
            // The column arguments are name, type, not-null, primary-key position, default and
            // created-from flag. They must mirror the CREATE TABLE statement exactly, including
            // the "0" default for timestamp.
            _columns.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, (String) null, 1));
            _columns.put("jid", new TableInfo.Column("jid", "TEXT", false, 0, (String) null, 1));
            _columns.put("msgid", new TableInfo.Column("msgid", "TEXT", false, 0, (String) null, 1));
            _columns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, "0", 1));
            // The foreign-key set is empty, matching the CREATE statement, which declares none.
            TableInfo _info = new TableInfo("delmessages", _columns, new LinkedHashSet(), SetsKt.setOf(new TableInfo.Index[]{new TableInfo.Index("index_delmessages_jid_msgid", true, CollectionsKt.listOf(new String[]{"jid", "msgid"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_delmessages_msgid", false, CollectionsKt.listOf("msgid"), CollectionsKt.listOf("ASC"))}));
            // TableInfo.read looks at the file through this connection; a missing table reads back
            // with no columns, so equals fails.
            TableInfo _existing = ExceptionsKt.read(connection, "delmessages");
            // The first table that differs ends validation with false and a message showing the
            // expected and found layouts. Tables after it are not checked.
            if (!_info.equals(_existing)) {
                return new ValidationResult(false, "delmessages(com.ralmefen.wppenhacer.xposed.core.db.entity.DelMessage).\n Expected:\n" + _info + "\n Found:\n" + _existing);
            }
            // Not-null flags follow the CREATE statement column by column: true for _id and the
            // six NOT NULL columns, false for the rest, and no column here has a default.
            LinkedHashMap _columns2 = new LinkedHashMap();
            _columns2.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, (String) null, 1));
            _columns2.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, (String) null, 1));
            _columns2.put("restore_status", new TableInfo.Column("restore_status", "TEXT", true, 0, (String) null, 1));
            _columns2.put("restore_error", new TableInfo.Column("restore_error", "TEXT", false, 0, (String) null, 1));
            _columns2.put("restored_at", new TableInfo.Column("restored_at", "INTEGER", true, 0, (String) null, 1));
            _columns2.put("message_unique_hash", new TableInfo.Column("message_unique_hash", "TEXT", true, 0, (String) null, 1));
            _columns2.put("key_id", new TableInfo.Column("key_id", "TEXT", true, 0, (String) null, 1));
            _columns2.put("chat_raw_string", new TableInfo.Column("chat_raw_string", "TEXT", false, 0, (String) null, 1));
            _columns2.put("chat_phone_raw_string", new TableInfo.Column("chat_phone_raw_string", "TEXT", false, 0, (String) null, 1));
            _columns2.put("sender_raw_string", new TableInfo.Column("sender_raw_string", "TEXT", false, 0, (String) null, 1));
            _columns2.put("sender_phone_raw_string", new TableInfo.Column("sender_phone_raw_string", "TEXT", false, 0, (String) null, 1));
            _columns2.put("from_me", new TableInfo.Column("from_me", "INTEGER", false, 0, (String) null, 1));
            _columns2.put("message_type", new TableInfo.Column("message_type", "INTEGER", false, 0, (String) null, 1));
            _columns2.put("message_timestamp", new TableInfo.Column("message_timestamp", "INTEGER", false, 0, (String) null, 1));
            _columns2.put("message_json", new TableInfo.Column("message_json", "TEXT", true, 0, (String) null, 1));
            _columns2.put("message_media_json", new TableInfo.Column("message_media_json", "TEXT", false, 0, (String) null, 1));
            _columns2.put("message_text_json", new TableInfo.Column("message_text_json", "TEXT", false, 0, (String) null, 1));
            TableInfo _info2 = new TableInfo("deleted_message_backup", _columns2, new LinkedHashSet(), SetsKt.setOf(new TableInfo.Index[]{new TableInfo.Index("index_deleted_message_backup_message_unique_hash", true, CollectionsKt.listOf("message_unique_hash"), CollectionsKt.listOf("ASC")), new TableInfo.Index("idx_deleted_backup_status_deleted_at", false, CollectionsKt.listOf(new String[]{"restore_status", "deleted_at"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"}))}));
            TableInfo _existing2 = ExceptionsKt.read(connection, "deleted_message_backup");
            if (!_info2.equals(_existing2)) {
                return new ValidationResult(false, "deleted_message_backup(com.ralmefen.wppenhacer.xposed.core.db.entity.DeletedMessageBackupEntity).\n Expected:\n" + _info2 + "\n Found:\n" + _existing2);
            }
            return new ValidationResult(true, null);
        }
        LinkedHashMap _columns = new LinkedHashMap();
        // Not-null is false because the MessageHistory `_id` column is declared without NOT NULL.
        // Setting it to true without changing the CREATE statement makes every open fail
        // validation.
        _columns.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, (String) null, 1));
        // row_id and text_data are NOT NULL, while editTimestamp is nullable with the text default
        // "0", as in the CREATE statement.
        _columns.put("row_id", new TableInfo.Column("row_id", "INTEGER", true, 0, (String) null, 1));
        _columns.put("text_data", new TableInfo.Column("text_data", "TEXT", true, 0, (String) null, 1));
        _columns.put("editTimestamp", new TableInfo.Column("editTimestamp", "INTEGER", false, 0, "0", 1));
        // Only one index is expected here; adding an index to the CREATE statements without
        // listing it here fails validation.
        TableInfo _info = new TableInfo("MessageHistory", _columns, new LinkedHashSet(), SetsKt.setOf(new TableInfo.Index("idx_message_history_row_id", false, CollectionsKt.listOf("row_id"), CollectionsKt.listOf("ASC"))));
        TableInfo _existing = ExceptionsKt.read(connection, "MessageHistory");
        if (!_info.equals(_existing)) {
            return new ValidationResult(false, "MessageHistory(com.ralmefen.wppenhacer.xposed.core.db.entity.MessageEntity).\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        LinkedHashMap _columns2 = new LinkedHashMap();
        _columns2.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, (String) null, 1));
        _columns2.put("jid", new TableInfo.Column("jid", "TEXT", true, 0, (String) null, 1));
        _columns2.put("userjid", new TableInfo.Column("userjid", "TEXT", false, 0, (String) null, 1));
        _columns2.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 0, (String) null, 1));
        // Not-null true together with default "0" mirrors NOT NULL DEFAULT 0 for read and played.
        _columns2.put("read", new TableInfo.Column("read", "INTEGER", true, 0, "0", 1));
        _columns2.put("played", new TableInfo.Column("played", "INTEGER", true, 0, "0", 1));
        // All five hide_seen_messages indexes must be listed; only the (jid, message_id) one is
        // marked unique.
        TableInfo _info2 = new TableInfo("hide_seen_messages", _columns2, new LinkedHashSet(), SetsKt.setOf(new TableInfo.Index[]{new TableInfo.Index("idx_hide_seen_jid_message_unique", true, CollectionsKt.listOf(new String[]{"jid", "message_id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_hide_seen_jid_read", false, CollectionsKt.listOf(new String[]{"jid", "read"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_hide_seen_jid_played", false, CollectionsKt.listOf(new String[]{"jid", "played"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_hide_seen_userjid_read", false, CollectionsKt.listOf(new String[]{"userjid", "read"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_hide_seen_userjid_played", false, CollectionsKt.listOf(new String[]{"userjid", "played"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"}))}));
        TableInfo _existing2 = ExceptionsKt.read(connection, "hide_seen_messages");
        if (!_info2.equals(_existing2)) {
            return new ValidationResult(false, "hide_seen_messages(com.ralmefen.wppenhacer.xposed.core.db.entity.HideSeenEntity).\n Expected:\n" + _info2 + "\n Found:\n" + _existing2);
        }
        LinkedHashMap _columns3 = new LinkedHashMap();
        // userjid is not-null true here, unlike in hide_seen_messages, matching device_history's
        // CREATE statement.
        _columns3.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, (String) null, 1));
        _columns3.put("userjid", new TableInfo.Column("userjid", "TEXT", true, 0, (String) null, 1));
        _columns3.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 0, (String) null, 1));
        _columns3.put("device_type", new TableInfo.Column("device_type", "INTEGER", true, 0, (String) null, 1));
        TableInfo _info3 = new TableInfo("device_history", _columns3, new LinkedHashSet(), SetsKt.setOf(new TableInfo.Index[]{new TableInfo.Index("idx_device_userjid_message_id_unique", true, CollectionsKt.listOf(new String[]{"userjid", "message_id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})), new TableInfo.Index("idx_device_message_id", false, CollectionsKt.listOf("message_id"), CollectionsKt.listOf("ASC"))}));
        TableInfo _existing3 = ExceptionsKt.read(connection, "device_history");
        if (!_info3.equals(_existing3)) {
            return new ValidationResult(false, "device_history(com.ralmefen.wppenhacer.xposed.core.db.entity.DeviceEntity).\n Expected:\n" + _info3 + "\n Found:\n" + _existing3);
        }
        return new ValidationResult(true, null);
    }
}
