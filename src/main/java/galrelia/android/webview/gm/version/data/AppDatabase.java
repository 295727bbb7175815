package galrelia.android.webview.gm.version.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The saved posts database. Room's builder loads AppDatabase_Impl for it.
 */
@Database(entities = {PostContent.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract PostContentDao postContentDao();
}
