/*
 * Concrete Room database for the deleted-messages schema. createOpenDelegate passes this object to
 * MessageDatabasesOpenDelegate, whose overload for this type fixes version 15 and the
 * deleted-messages kind, and that delegate's onOpen calls back into initInvalidationTracker. No
 * auto-migrations, migration specs or type converters are declared.
 */
package com.ralmefen.wppenhacer.xposed.core.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KClass;

public final class DelMessageDatabase_Impl extends DelMessageDatabase {
    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        return new MessageDatabasesOpenDelegate(this);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The tracked names must match the tables createAllTables makes for this kind; the two
        // empty maps mean no shadow tables and no views.
        return new InvalidationTracker(this, Collections.emptyMap(), Collections.emptyMap(), "delmessages", "deleted_message_backup");
    }

    @Override
    public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
        return Collections.emptySet();
    }

    @Override
    public List<Migration> createAutoMigrations(Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
        return Collections.emptyList();
    }

    @Override
    protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
        return Collections.emptyMap();
    }

    /** Lets the open delegate start invalidation tracking, which RoomDatabase keeps protected. */
    void initInvalidationTracker(SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
    }
}
