package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.RoomDatabase;

/** The deleted-messages database (schema 15: delmessages, deleted_message_backup). */
public abstract class DelMessageDatabase extends RoomDatabase {
}
