/*
 * Declares the Room database over six entity tables at schema version 8 and hands out one shared
 * instance per process. get uses double-checked locking: the unlocked read returns an already
 * built instance quickly, and the second check inside synchronized stops two threads from both
 * building one.
 */
package io.torvoza.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        WordbookEntity::class,
        WordEntity::class,
        WrongStateEntity::class,
        StudyEventEntity::class,
        ReviewStateEntity::class,
        LearningFlagEntity::class,
    ],
    version = 8,
    exportSchema = true,
)
abstract class TorvoZaDatabase : RoomDatabase() {
  abstract fun dao(): TorvoZaDao

  companion object {
    /**
     * Volatile, so a thread that skips the lock still sees an instance another thread has
     * published.
     */
    @Volatile private var instance: TorvoZaDatabase? = null

    /** Returns the shared database instance, creating it on first use. */
    fun get(context: Context): TorvoZaDatabase =
        instance ?: synchronized(this) {
          // The application context avoids holding a shorter-lived caller context. The migrations
          // chain each version to the next, so a file at version 1 steps through all seven to
          // reach version 8.
          instance ?: Room.databaseBuilder(
                  context.applicationContext,
                  TorvoZaDatabase::class.java,
                  "torvoza-native.db",
              )
              .addMigrations(
                  MIGRATION_1_2,
                  MIGRATION_2_3,
                  MIGRATION_3_4,
                  MIGRATION_4_5,
                  MIGRATION_5_6,
                  MIGRATION_6_7,
                  Migration7To8(context.applicationContext),
              )
              .build()
              .also { instance = it }
        }
  }
}
