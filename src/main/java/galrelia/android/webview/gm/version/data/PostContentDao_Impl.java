/*
 * Implements access to the Room posts table. An insertion adapter maps a PostContent's ten fields
 * onto the insert statement's placeholders. getPostContents maps every row back through the same
 * column names, and deletePostContents removes rows by src_id. The insert and the delete each run
 * in their own transaction, which is committed only when the statement finishes without throwing.
 */
package galrelia.android.webview.gm.version.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PostContentDao_Impl implements PostContentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PostContent> __insertionAdapterOfPostContent;

  public PostContentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPostContent = new EntityInsertionAdapter<PostContent>(__db) {
      @Override
      public String createQuery() {
        // A zero id is turned into NULL by nullif, which lets the table pick the id. Any other id
        // is stored as given, and OR ABORT makes a conflicting row throw instead of replacing it.
        // Example: id 0 gets a fresh id, while id 7 is stored as 7.
        return "INSERT OR ABORT INTO `posts` (`id`,`create_time`,`type`,`src_id`,`src_url`,`path`,`cover`,`content`,`saved_from`,`is_story`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostContent value) {
        // Placeholder indexes 1 to 10 follow the column order in createQuery. Changing one side
        // without the other shifts values into the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timestamp);
        stmt.bindLong(3, value.type);
        if (value.srcId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.srcId);
        }
        if (value.srcUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.srcUrl);
        }
        if (value.path == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.path);
        }
        if (value.cover == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.cover);
        }
        if (value.content == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.content);
        }
        stmt.bindLong(9, value.savedFrom);
        final int _tmp;
        // The boolean is stored as 1 or 0, and getPostContents turns it back with a non-zero test.
        _tmp = value.isStory ? 1 : 0;
        stmt.bindLong(10, _tmp);
      }
    };
  }

  @Override
  public void addPostContent(final PostContent content) {
    // The write and the commit share one transaction. If insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPostContent.insert(content);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PostContent> getPostContents() {
    final String _sql = "SELECT * FROM posts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so a missing column throws
      // here rather than on a row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSrcId = CursorUtil.getColumnIndexOrThrow(_cursor, "src_id");
      final int _cursorIndexOfSrcUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "src_url");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfIsStory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_story");
      final List<PostContent> _result = new ArrayList<PostContent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PostContent _item;
        _item = new PostContent();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.srcId = _cursor.getString(_cursorIndexOfSrcId);
        _item.srcUrl = _cursor.getString(_cursorIndexOfSrcUrl);
        _item.path = _cursor.getString(_cursorIndexOfPath);
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        _item.savedFrom = _cursor.getInt(_cursorIndexOfSavedFrom);
        final boolean _tmpIsStory;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsStory);
        _tmpIsStory = _tmp != 0;
        _item.isStory = _tmpIsStory;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deletePostContents(final HashSet<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM posts WHERE src_id IN (");
    final int _inputSize = ids.size();
    // Adds one placeholder per id, so three ids give IN (?,?,?). Placeholders are numbered from 1
    // in the set's iteration order, which the binding loop below follows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      // A null element is bound as NULL, which never equals a src_id under SQL comparison, so it
      // deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is compiled and bound outside the transaction. Only its execution is wrapped,
    // so a failure there rolls the deletion back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
