package galrelia.android.webview.gm.version;

import android.widget.EditText;

import com.example.gmwebview.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.data.SavedManager;

/**
 * A local stand-in of the site: embed pages whose URL path holds the site's domain before /p/ID/,
 * and the media they name. Media named "missing" answer 404 while missingFails is set.
 */
final class SiteServer {
    final MockWebServer server = new MockWebServer();
    volatile boolean missingFails = true;

    static SiteServer start() throws Exception {
        SiteServer site = new SiteServer();
        site.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("/embed/")) {
                    return new MockResponse().setBody(site.embedPage(path.split("/")[3]));
                }
                if (path.startsWith("/media/") || path.startsWith("/avatars/")) {
                    return path.contains("missing") && site.missingFails ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setBody(new Buffer().write(new byte[3000]));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        site.server.start();
        return site;
    }

    String postLink(String id) {
        return server.url("/instagram.com/p/" + id + "/").toString() + "?igshid=x";
    }

    /**
     * ONE: a single picture; MANY: a picture and a video; BROKEN: a picture and a missing video;
     * any other id: a page with no media.
     */
    String embedPage(String id) {
        String media = server.url("/media/").toString();
        switch (id) {
            case "ONE":
                return "<html><body><span class=\"UsernameText\">someone</span>"
                        + "<img class=\"EmbeddedMediaImage\" src=\"" + media + "one.jpg\"></body></html>";
            case "MANY":
            case "BROKEN":
                String second = id.equals("MANY") ? "many_2.mp4" : "missing_2.mp4";
                String json = "{\"shortcode_media\":{\"shortcode\":\"" + id + "\",\"is_video\":false,"
                        + "\"edge_sidecar_to_children\":{\"edges\":["
                        + "{\"node\":{\"is_video\":false,\"display_resources\":[{\"src\":\"" + media + id.toLowerCase() + "_1.jpg\"}]}},"
                        + "{\"node\":{\"is_video\":true,\"video_url\":\"" + media + second + "\","
                        + "\"display_resources\":[{\"src\":\"" + media + "cover.jpg\"}]}}]}}}";
                return "<html><body><script>window.__additionalDataLoaded('extra'," + json + ");</script></body></html>";
            default:
                return "<html><body><p>Sorry, this page isn't available.</p></body></html>";
        }
    }

    static void paste(MainActivity activity, String text) {
        EditText address = activity.getMainAdapter().getNewLinkFragment().getView().findViewById(R.id.addressField);
        address.setText(text);
    }

    /**
     * Downloads a post through the link tab, as a user does, until the app holds savedCount items.
     */
    void download(MainActivity activity, String id, int savedCount) throws InterruptedException {
        paste(activity, postLink(id));
        activity.linkDownloadButtonDidTap(null);
        AppTestSupport.waitFor(() -> SavedManager.getManager(activity).getSavedPostContents().size() == savedCount);
    }
}
