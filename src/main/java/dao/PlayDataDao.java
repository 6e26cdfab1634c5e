package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import app.sbox.leanback.catchontv.database.PlayData;

import java.util.List;

/** Resume positions in playDataTable (PlayDataDao_Impl is its implementation). */
@Dao
public interface PlayDataDao {
    @Query("SELECT * FROM playDataTable WHERE type = :type")
    List<PlayData> getByType(String type);

    /** Returns the new row id. */
    @Insert
    long insert(PlayData data);

    /**
     * The row is matched by id; data whose id has no row changes nothing.
     */
    @Update
    void update(PlayData data);
}
