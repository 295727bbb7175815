/*
 * Room entity describing one media download, stored as a row of the postcontent table; isStory and
 * isAvatar are kept only in memory. The three-argument constructor makes a picture, and the
 * four-argument one makes a video with a cover URL.
 */
package galrelia.android.webview.gm.version.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public class PostContent {
    public final static int PICTURE_TYPE = 1;
    public final static int VIDEO_TYPE = 2;

    public final static int FROM_LINK = 1;
    public final static int FROM_FEED = 2;
    public final static int FROM_DOWNLOADING = 3;
    public final static int FROM_SHARE = 4;

    /**
     * With autoGenerate, a row inserted with id 0 gets the next id from SQLite.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String content; // ins page url
    @NonNull
    public String srcId; // name.extension
    public String srcUrl; // mp4 or jpg url
    public int type; // PICTURE_TYPE or VIDEO_TYPE
    @NonNull
    public String path; // local storage path
    @NonNull
    public long timestamp = new Date().getTime(); // saved timestamp
    public int savedFrom;
    @Ignore
    public boolean isStory;
    @Ignore
    public boolean isAvatar;
    public String cover; // video cover url

    public PostContent() {

    }

    public PostContent(String content, String srcId, String srcUrl) {
        this.type = PICTURE_TYPE;
        this.content = content;
        this.srcId = srcId;
        this.srcUrl = srcUrl;
    }

    public PostContent(String content, String srcId, String srcUrl, String cover) {
        this.type = VIDEO_TYPE;
        this.content = content;
        this.srcId = srcId;
        this.srcUrl = srcUrl;
        this.cover = cover;
    }
}
