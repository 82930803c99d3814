/*
 * Test helpers that open the two Room databases on a JDBC-backed SQLite driver and run SQL through
 * DBUtil.performSuspending, blocking on a coroutine so tests stay synchronous. exec and query
 * share step, which binds arguments, steps every row and renders each row as text; they differ
 * only in whether Room gives a write transaction or a read-only connection. jdbc reaches the file
 * without Room.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import sqlitejdbc.JdbcSQLiteDriver;

/** Opens the databases and runs SQL through Room as a caller does. */
final class Db {
    private Db() {
    }

    /**
     * The builder only records the path and driver; no migrations or fallback are configured.
     */
    static <T extends RoomDatabase> RoomDatabase.Builder<T> builder(Class<T> type, File file, Function0<T> factory) {
        return new RoomDatabase.Builder<>(JvmClassMappingKt.getKotlinClass(type), file.getPath(), factory).setDriver(new JdbcSQLiteDriver());
    }

    static DelMessageDatabase deleted(File file) {
        return builder(DelMessageDatabase.class, file, DelMessageDatabase_Impl::new).build();
    }

    static MessageHistoryDatabase history(File file) {
        return builder(MessageHistoryDatabase.class, file, MessageHistoryDatabase_Impl::new).build();
    }

    /**
     * write true means a writer connection inside a transaction; false means a read-only
     * connection with no transaction. runBlocking waits and rethrows any failure from block.
     */
    static <R> R perform(RoomDatabase db, boolean write, Function1<SQLiteConnection, R> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> DBUtil.performSuspending(db, !write, write, block, cont));
    }

    /**
     * On the write path a failing statement ends the transaction and its exception reaches the
     * caller; the row list step builds is discarded.
     */
    static void exec(RoomDatabase db, String sql, Object... args) throws InterruptedException {
        perform(db, true, connection -> step(connection, sql, args));
    }

    /** Each row as its columns' text joined by '|'. */
    static List<String> query(RoomDatabase db, String sql, Object... args) throws InterruptedException {
        return perform(db, false, connection -> step(connection, sql, args));
    }

    /**
     * Binds positions from 1. null binds NULL, any Number binds its long value, so 1.5 would bind
     * 1, and anything else binds its toString text. For ("a@s", "M1", 5) that is text, text, then
     * long 5.
     */
    private static List<String> step(SQLiteConnection connection, String sql, Object[] args) {
        List<String> rows = new ArrayList<>();
        try (SQLiteStatement statement = connection.prepare(sql)) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    statement.bindNull(i + 1);
                } else if (args[i] instanceof Number) {
                    statement.bindLong(i + 1, ((Number) args[i]).longValue());
                } else {
                    statement.bindText(i + 1, args[i].toString());
                }
            }
            // An INSERT yields no row, so step returns false at once and rows stays empty; a
            // SELECT row such as _id 1, a@s, M1, 5 becomes 1|a@s|M1|5.
            while (statement.step()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < statement.getColumnCount(); i++) {
                    columns.add(statement.isNull(i) ? "null" : statement.getText(i));
                }
                rows.add(String.join("|", columns));
            }
            return rows;
        }
    }

    /** Runs SQL on the file directly, outside Room, as another program would. */
    static void jdbc(File file, String... sql) throws Exception {
        // The file path is appended to the jdbc:sqlite: prefix, and the statements run one at a
        // time in the given order.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }
}
