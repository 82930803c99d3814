package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;

/** Hands the delegate's pre-migration step on to Room. */
final class ResultKt {
    private ResultKt() {
    }

    static void dropFtsSyncTriggers(SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }
}
