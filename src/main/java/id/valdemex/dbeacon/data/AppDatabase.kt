/*
 * Sets up the Room database of four tables, with Date fields stored as Long through DateConverter.
 * getDatabase lazily builds one shared instance. getDatabaseNewInstance builds a new one on the
 * same file at every call.
 */
package id.valdemex.dbeacon.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import id.valdemex.dbeacon.data.dao.BeaconDao
import id.valdemex.dbeacon.data.dao.BeaconOwnerDao
import id.valdemex.dbeacon.data.dao.BeaconTypeDao
import id.valdemex.dbeacon.data.dao.LogDao
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.data.entity.BeaconOwner
import id.valdemex.dbeacon.data.entity.BeaconType

/**
 * With fallbackToDestructiveMigration, raising this version without a migration drops and
 * recreates every table, so all stored rows are lost.
 */
@Database(
    entities = [BeaconType::class, Beacon::class, BeaconOwner::class, BeaconLog::class],
    version = 1
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun beaconType(): BeaconTypeDao

    abstract fun beacon(): BeaconDao

    abstract fun beaconOwner(): BeaconOwnerDao

    abstract fun log(): LogDao

    companion object {
        /**
         * Volatile lets a thread that reads outside the lock see an instance that another thread
         * has fully assigned.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // allowMainThreadQueries lets the non-suspend DAO methods run on the UI
                    // thread. Checked again under the lock, so two first callers share one.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context,
                        AppDatabase::class.java, "dbeacon"
                    ).fallbackToDestructiveMigration().allowMainThreadQueries().build()
                }
            }
            return INSTANCE!!
        }

        /**
         * The result is not stored in INSTANCE, and it opens the same "dbeacon" file alongside the
         * shared instance.
         */
        fun getDatabaseNewInstance(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java, "dbeacon"
            ).fallbackToDestructiveMigration().allowMainThreadQueries().build()
        }
    }
}
