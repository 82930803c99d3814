package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.RoomDatabase;

/** The message-history database (schema 8: MessageHistory, hide_seen_messages, device_history). */
public abstract class MessageHistoryDatabase extends RoomDatabase {
}
