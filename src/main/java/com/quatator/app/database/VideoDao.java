package com.quatator.app.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VideoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCategory(PosterVideoData posterVideoData);

    @Query("DELETE FROM poster_video_data WHERE id = :categoryId")
    void deleteVideo(String categoryId);

    @Query("SELECT * FROM poster_video_data")
    List<PosterVideoData> getVideos();

}
