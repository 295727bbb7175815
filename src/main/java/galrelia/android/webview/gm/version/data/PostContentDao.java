/*
 * Room data-access interface for the postcontent table: lists every row newest first, inserts one
 * row, and deletes all rows whose srcId is in a given set.
 */
package galrelia.android.webview.gm.version.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.HashSet;
import java.util.List;

@Dao
public interface PostContentDao {
    @Query("SELECT * FROM postcontent order by timestamp desc")
    List<PostContent> getPostContents();

    @Insert
    void addPostContent(PostContent postContent);

    @Query("DELETE FROM postcontent where srcId IN (:srcIds)")
    void deletePostContents(HashSet<String> srcIds);
}
