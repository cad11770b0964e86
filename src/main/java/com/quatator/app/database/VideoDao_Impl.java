/*
 * Implements VideoDao over the poster_video_data table. Inserts replace any row with the same key,
 * deletes match on id, and reads map every column back onto PosterVideoData. Each write runs in
 * its own transaction and is marked successful only after its statement completes, so an exception
 * ends the transaction without committing. The insert and delete statements are built once in the
 * constructor and reused on every call; the select is acquired and released per call.
 */
package com.quatator.app.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "unchecked", "deprecation" })
public final class VideoDao_Impl implements VideoDao {
  // The database that every statement and transaction here runs against.
  private final RoomDatabase __db;
  // Builds and binds the INSERT OR REPLACE statement for one PosterVideoData at a time.
  private final EntityInsertionAdapter __insertionAdapterOfPosterVideoData;
  // Prepared once and shared between calls; acquire and release bracket each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteVideo;

  public VideoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPosterVideoData = new EntityInsertionAdapter<PosterVideoData>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices below, from title at 1 to path at 11.
        // Adding a column means changing this list and the bind indices together.
        return "INSERT OR REPLACE INTO `poster_video_data`(`title`,`dec`,`path_2`,`path_3`,`path_4`,`thumb`,`watchTime`,`subdomain`,`type`,`id`,`path`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PosterVideoData value) {
        // Each nullable value binds SQL NULL rather than passing null to bindString; title through
        // type are read directly as fields.
        if (value.title == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.title);
        }
        if (value.dec == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dec);
        }
        if (value.path_2 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path_2);
        }
        if (value.path_3 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path_3);
        }
        if (value.path_4 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.path_4);
        }
        if (value.thumb == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.thumb);
        }
        if (value.watchTime == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.watchTime);
        }
        if (value.subdomain == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.subdomain);
        }
        if (value.type == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.type);
        }
        final String _tmp;
        // id and path are read through getters instead of fields, but they get the same null
        // handling.
        _tmp = value.getId();
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = value.getPath();
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM poster_video_data WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertVideo(PosterVideoData posterVideoData) {
    // setTransactionSuccessful comes only after insert returns, so a failing insert reaches
    // endTransaction unmarked and is not committed.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPosterVideoData.insert(posterVideoData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVideo(String videoId) {
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVideo.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds NULL; since id = NULL is never true in SQL, no row is deleted.
      if (videoId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, videoId);
      }
      // The affected-row count is ignored, so deleting an id that has no row does nothing and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVideo.release(_stmt);
    }
  }

  @Override
  public List<PosterVideoData> getVideos() {
    final String _sql = "SELECT * FROM poster_video_data";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws before
      // any row is read.
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDec = _cursor.getColumnIndexOrThrow("dec");
      final int _cursorIndexOfPath2 = _cursor.getColumnIndexOrThrow("path_2");
      final int _cursorIndexOfPath3 = _cursor.getColumnIndexOrThrow("path_3");
      final int _cursorIndexOfPath4 = _cursor.getColumnIndexOrThrow("path_4");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfWatchTime = _cursor.getColumnIndexOrThrow("watchTime");
      final int _cursorIndexOfSubdomain = _cursor.getColumnIndexOrThrow("subdomain");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<PosterVideoData> _result = new ArrayList<PosterVideoData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PosterVideoData _item;
        _item = new PosterVideoData();
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.dec = _cursor.getString(_cursorIndexOfDec);
        _item.path_2 = _cursor.getString(_cursorIndexOfPath2);
        _item.path_3 = _cursor.getString(_cursorIndexOfPath3);
        _item.path_4 = _cursor.getString(_cursorIndexOfPath4);
        _item.thumb = _cursor.getString(_cursorIndexOfThumb);
        _item.watchTime = _cursor.getString(_cursorIndexOfWatchTime);
        _item.subdomain = _cursor.getString(_cursorIndexOfSubdomain);
        _item.type = _cursor.getString(_cursorIndexOfType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        // id and path go through setters, matching the getters used when binding.
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
