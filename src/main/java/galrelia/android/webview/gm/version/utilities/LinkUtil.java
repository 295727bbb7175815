/*
 * String helpers that turn a link containing "instagram.com" into an embed URL or take the first
 * path segment from a profile link. Both return null for input they do not accept.
 */
package galrelia.android.webview.gm.version.utilities;

import android.os.Build;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import galrelia.android.webview.gm.version.views.NewLinkFragment;

public class LinkUtil {
    // instagram.com/p/CCbCAKhCYof/?xxx -> instagram.com/p/CCbCAKhCYof/embed/
    public static String formatLink(String link) {
        // Links rejected by NewLinkFragment.isAvailableLink give null.
        if (link != null && NewLinkFragment.isAvailableLink(link)) {
            String[] intentAr = link.split("/");
            int pathIndex = -1;
            for (int n = 0; n < intentAr.length; n++) {
                if (intentAr[n].contains("instagram.com")) {
                    pathIndex = n + 2;
                    break;
                }
            }
            if (pathIndex > 0) {
                String[] s = Arrays.copyOfRange(intentAr, 0, ++pathIndex);
                ArrayList<String> ls = new ArrayList<>(Arrays.asList(s));
                ls.add("embed");
                ls.add("");
                // Both branches join the same list with "/", and the trailing "" makes the result
                // end in a slash.
                return Build.VERSION.SDK_INT >= 26 ? String.join("/", ls) : ls.stream().collect(Collectors.joining("/"));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String usernameFromLink(String link) {
        if (link == null || !link.contains("instagram.com/")) {
            return null;
        }
        // Post, story, TV and reel links are not profile links and give null.
        if (link.contains("/p/") || link.contains("/stories/") || link.contains("/tv/") || link.contains("/reel")) {
            return null;
        }
        try {
            if (link.split("/").length>3) {
                String username;
                URL url = new URL(link);
                String[] subUrls = url.getPath().split("/");
                if (subUrls.length > 1 && subUrls[1].length() > 0) {
                    username = subUrls[1];
                } else username = null;
                return username;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
