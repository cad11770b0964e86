/*
 * Declares the three Room operations on poster_video_data that the app uses: replace-insert,
 * delete by id, and read all rows.
 */
package com.quatator.app.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VideoDao {

    /**
     * A row whose key already exists is replaced, so saving the same video twice keeps one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVideo(PosterVideoData posterVideoData);

    @Query("DELETE FROM poster_video_data WHERE id = :videoId")
    void deleteVideo(String videoId);

    @Query("SELECT * FROM poster_video_data")
    List<PosterVideoData> getVideos();

}
