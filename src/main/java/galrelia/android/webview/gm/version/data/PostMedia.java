/*
 * Holds one media item: a picture or video type code, a cover, a URL and an avatar flag.
 */
package galrelia.android.webview.gm.version.data;

public class PostMedia {

    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_VIDEO = 1;

    public int type;
    public String cover;
    public String url;

    public boolean isAvatar;

    public PostMedia(int type, String cover, String url) {
        this.type = type;
        this.cover = cover;
        this.url = url;
    }
}
