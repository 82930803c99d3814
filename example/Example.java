/*
 * Opens the deleted-messages and message-history databases in one folder, adds one row to each
 * with the same timestamp, then prints both tables. Each insert runs in its own write transaction
 * through write, and print reads on a read-only connection; both block on Room's suspending
 * DBUtil.performSuspending. The two databases share no connection or transaction, so the second
 * insert can fail while the first stays committed.
 */
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.ralmefen.wppenhacer.xposed.core.db.DelMessageDatabase;
import com.ralmefen.wppenhacer.xposed.core.db.DelMessageDatabase_Impl;
import com.ralmefen.wppenhacer.xposed.core.db.MessageHistoryDatabase;
import com.ralmefen.wppenhacer.xposed.core.db.MessageHistoryDatabase_Impl;

import java.io.File;
import java.util.function.Function;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;
import sqlitejdbc.JdbcSQLiteDriver;

/**
 * Usage: Example folder jid msgid rowId text. Records a deleted message and an edit of its text,
 * then lists both tables.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        // Room opens the file lazily, so building creates nothing yet; the first write runs the
        // delegate's createAllTables.
        DelMessageDatabase deleted = new RoomDatabase.Builder<>(JvmClassMappingKt.getKotlinClass(DelMessageDatabase.class),
                new File(folder, "delmessages.db").getPath(), DelMessageDatabase_Impl::new).setDriver(new JdbcSQLiteDriver()).build();
        MessageHistoryDatabase history = new RoomDatabase.Builder<>(JvmClassMappingKt.getKotlinClass(MessageHistoryDatabase.class),
                new File(folder, "MessageHistory.db").getPath(), MessageHistoryDatabase_Impl::new).setDriver(new JdbcSQLiteDriver()).build();
        try {
            long now = System.currentTimeMillis();
            // This transaction commits before the next write starts. If the history insert then
            // fails, for example because args[3] is not a number and Long.parseLong throws, the
            // delmessages row remains.
            write(deleted, connection -> {
                // Running twice with the same jid and msgid breaks the unique (jid, msgid) index,
                // and the exception also skips the history insert.
                try (SQLiteStatement insert = connection.prepare("INSERT INTO delmessages (jid, msgid, timestamp) VALUES (?, ?, ?)")) {
                    insert.bindText(1, args[1]);
                    insert.bindText(2, args[2]);
                    insert.bindLong(3, now);
                    return insert.step();
                }
            });
            write(history, connection -> {
                try (SQLiteStatement insert = connection.prepare("INSERT INTO MessageHistory (row_id, text_data, editTimestamp) VALUES (?, ?, ?)")) {
                    insert.bindLong(1, Long.parseLong(args[3]));
                    insert.bindText(2, args[4]);
                    insert.bindLong(3, now);
                    return insert.step();
                }
            });
        } catch (RuntimeException e) {
            // Execution falls through to printing, so the output shows whatever did commit.
            System.out.println("refused: " + e.getMessage());
        }
        print(deleted, "delmessages");
        print(history, "MessageHistory");
        deleted.close();
        history.close();
    }

    /**
     * Passes isReadOnly false and inTransaction true, so block runs on a writer connection inside
     * a transaction; runBlocking holds the caller until it ends and rethrows any failure.
     */
    private static <R> R write(RoomDatabase db, Function<SQLiteConnection, R> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> DBUtil.performSuspending(db, false, true, block::apply, cont));
    }

    private static void print(RoomDatabase db, String table) throws InterruptedException {
        System.out.println(table + ":");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> DBUtil.performSuspending(db, true, false, connection -> {
            try (SQLiteStatement select = connection.prepare("SELECT * FROM " + table)) {
                while (select.step()) {
                    StringBuilder row = new StringBuilder(" ");
                    for (int i = 0; i < select.getColumnCount(); i++) {
                        // Every value is read as text, with SQL NULL shown as null; a row prints
                        // as two spaces then pairs such as _id=1 jid=a@s msgid=M1 timestamp=5.
                        row.append(' ').append(select.getColumnName(i)).append('=').append(select.isNull(i) ? "null" : select.getText(i));
                    }
                    System.out.println(row);
                }
            }
            return null;
        }, cont));
    }
}
