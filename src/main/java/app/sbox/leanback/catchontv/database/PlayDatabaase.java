/*
 * Declares the Room database that exposes the play data DAO and hands out one shared instance,
 * built lazily on the first request.
 */
package app.sbox.leanback.catchontv.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.PlayDataDao;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class PlayDatabaase extends RoomDatabase {

    public static final Companion Companion = new Companion(null);

    /**
     * Volatile so that the unlocked read in getInstance sees a fully built database published by
     * another thread.
     */
    public static volatile PlayDatabaase INSTANCE;

    public abstract PlayDataDao getPlayDataDao();

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        public static PlayDatabaase getInstance(Context context) {
            PlayDatabaase tmpInstance = INSTANCE;
            if (tmpInstance != null) {
                return tmpInstance;
            }
            synchronized (Companion.class) {
                // another thread may have built the database while this one waited
                if (INSTANCE == null) {
                    // The application context is stored, so a short-lived context passed in is not
                    // retained; the database file is named playDatabase.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), PlayDatabaase.class, "playDatabase").build();
                }
                return INSTANCE;
            }
        }
    }
}
