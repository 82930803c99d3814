/*
 * Static pass-throughs to SQLite.execSQL and TableInfo.read, so the open delegate runs all its DDL
 * and reads live table layouts through one place.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

/** Hands the delegate's SQL and schema reads on to androidx.sqlite and Room. */
final class ExceptionsKt {
    private ExceptionsKt() {
    }

    static void execSQL(SQLiteConnection connection, String sql) {
        SQLite.execSQL(connection, sql);
    }

    static TableInfo read(SQLiteConnection connection, String tableName) {
        return TableInfo.read(connection, tableName);
    }
}
