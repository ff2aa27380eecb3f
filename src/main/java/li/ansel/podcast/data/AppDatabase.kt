package li.ansel.podcast.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's one Room database; Room builds [AppDatabase_Impl], found by its name. */
@Database(entities = [Episode::class, ArchiveEpisode::class], version = 5)
abstract class AppDatabase : RoomDatabase() {
    abstract fun episodes(): EpisodeDao
    abstract fun archive(): ArchiveDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database exists. The second check inside the
         * lock stops two threads from each building a database.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The application context keeps the singleton from holding on to an activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "podcast.db")
                .build().also { instance = it }
        }
    }
}
