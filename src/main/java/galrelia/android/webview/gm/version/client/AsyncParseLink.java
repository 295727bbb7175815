/*
 * Downloads a post page over HTTP and turns it into a list of PostMedia items for the caller.
 * fetch queues the request with OkHttp. On a response the page is read into one string and parsed
 * with Jsoup, and media are taken from the JSON inside a data script, with the page's embedded
 * image as a fallback. The outcome goes to AsyncParseLinkCallback on the UI thread of the Activity
 * passed in, and each success is also reported with the link and any username found.
 */
package galrelia.android.webview.gm.version.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import galrelia.android.webview.gm.version.data.PostMedia;
import galrelia.android.webview.gm.version.utilities.Report;

public class AsyncParseLink {

    //-----------callback--------------------------------------------------------------------------
    public interface AsyncParseLinkCallback {
        /**
         * isDone is false with null medias on failure; when true, medias holds the parsed list,
         * which can be empty.
         */
        public void onCallback(boolean isDone, List<PostMedia> medias);
    }

    private Context ctx = null;
    private String link = null;
    private AsyncParseLinkCallback callback = null;

    public AsyncParseLink(Context ctx, String link, AsyncParseLinkCallback cb) {
        this.ctx = ctx;
        this.link = link;
        this.callback = cb;
    }

    /**
     * Returns at once; the result arrives later through the callback.
     */
    public void fetch() {
        try {
            OkHttpClient client = new OkHttpClient();
            // Sends the request with a fixed User-Agent header.
            Request request = new Request.Builder()
                    .url(link)
                    .addHeader("User-Agent","AppleWebKit")
                    .build();

            // enqueue runs the call on OkHttp's own threads, so both handlers below post to the UI
            // thread before calling the callback.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Results are delivered only when the context is an Activity, since
                    // runOnUiThread needs one, and a callback exists; otherwise the outcome is
                    // dropped.
                    if (!(ctx instanceof Activity) || callback == null) {
                        return;
                    }

                    ((Activity) ctx).runOnUiThread(() -> {
                        callback.onCallback(false, null);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String htmlStr = null;
                    String username = null;
                    List<PostMedia> medias = new ArrayList<PostMedia>();
                    if (response.isSuccessful()) {
                        try {
                            InputStream is = response.body().byteStream();
                            InputStreamReader isr = new InputStreamReader(is);
                            BufferedReader reader = new BufferedReader(isr);
                            StringBuilder text = new StringBuilder();
                            String line;
                            // readLine drops the line breaks, so the page becomes one line; this
                            // lets the regexes below, whose dot does not match newlines, span the
                            // whole script.
                            while ((line = reader.readLine()) != null) {
                                text.append(line);
                            }

                            htmlStr = text.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (htmlStr != null) {
                            Document doc = Jsoup.parse(htmlStr);
                            if (doc != null) {
                                // The username is optional and is used only in the success report.
                                Element userEle = doc.select("span.UsernameText").first();
                                if(userEle != null) {
                                    username = userEle.ownText();
                                }

                                // The first embedded image's src is kept as a fallback picture and
                                // as the cover of a single video.
                                Element imgEle = doc.select("img.EmbeddedMediaImage").first(); //image
                                String pureImgUrl = null;
                                if (imgEle != null) {
                                    pureImgUrl = imgEle.attr("src");
                                }

                                Elements eles = doc.select("script");
                                String scriptData = null;
                                for (Element ele : eles) {
                                    String eleHtml = ele.toString();
                                    // Only the first script containing both markers is used, and
                                    // only its first data node.
                                    if (eleHtml.contains("__additionalDataLoaded") && eleHtml.contains("shortcode")) {
                                        List<DataNode> dataNodes = ele.dataNodes();
                                        for (DataNode dnode : dataNodes) {
                                            scriptData = dnode.getWholeData();
                                            break;
                                        }
                                        break;
                                    }
                                }

                                if (scriptData != null) {
                                    // strip the script call wrapper to get the JSON argument
                                    String jsonStr = scriptData.replaceAll("^.*?,", "");
                                    // For scriptData f('/p/x/',{"shortcode_media":{}}); the first
                                    // replace drops everything up to the first comma, leaving
                                    // {"shortcode_media":{}});, and this one removes the trailing
                                    // ");", leaving the JSON object.
                                    jsonStr = jsonStr.replaceAll("\\);$", "");

                                    String mainVideoUrl = null;
                                    try {
                                        JSONObject obj = new JSONObject(jsonStr).getJSONObject("shortcode_media");
                                        boolean isVideo = obj.getBoolean("is_video");
                                        if (isVideo) {
                                            mainVideoUrl = obj.getString("video_url");
                                        }

                                        // A post without edge_sidecar_to_children throws here, so
                                        // a single picture or video ends in the catch below, which
                                        // builds its item from the embedded image and
                                        // mainVideoUrl.
                                        JSONArray medias_arr = obj.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                                        int count = medias_arr.length();
                                        // This is reached only when the children array exists but
                                        // is empty.
                                        if (isVideo && count == 0 && mainVideoUrl != null && mainVideoUrl.length() > 0) {
                                            medias.add(new PostMedia(PostMedia.TYPE_VIDEO, pureImgUrl, mainVideoUrl));
                                        }
                                        for (int i = 0; i < count; ++i) {
                                            JSONObject m_obj = medias_arr.getJSONObject(i).getJSONObject("node");
                                            isVideo = m_obj.getBoolean("is_video");
                                            String videoUrl = null;
                                            if (isVideo) {
                                                videoUrl = m_obj.getString("video_url");
                                            }

                                            JSONArray resources = m_obj.getJSONArray("display_resources");
                                            // The last entry of display_resources gives the
                                            // picture URL.
                                            String photoUrl = resources.getJSONObject(resources.length() - 1).getString("src");
                                            if (isVideo) {
                                                // Video children without a URL are skipped; pictures
                                                // use the same URL for preview and source.
                                                if (videoUrl != null && videoUrl.length() > 0) {
                                                    medias.add(new PostMedia(PostMedia.TYPE_VIDEO, photoUrl, videoUrl));
                                                }
                                            } else {
                                                medias.add(new PostMedia(PostMedia.TYPE_PICTURE, photoUrl, photoUrl));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        //try to get in another way
                                        if(medias.size() == 0 && pureImgUrl != null && pureImgUrl.length() > 0) {
                                            if(mainVideoUrl != null && mainVideoUrl.length() > 0) {
                                                medias.add(new PostMedia(PostMedia.TYPE_VIDEO, pureImgUrl, mainVideoUrl));
                                            } else {
                                                medias.add(new PostMedia(PostMedia.TYPE_PICTURE, pureImgUrl, pureImgUrl));
                                            }
                                        }
                                    }
                                } else {
                                    // Without the data script, only the embedded image can be
                                    // returned.
                                    if(medias.size() == 0 && pureImgUrl != null && pureImgUrl.length() > 0) {
                                        medias.add(new PostMedia(PostMedia.TYPE_PICTURE, pureImgUrl, pureImgUrl));
                                    }
                                }
                            }
                        }
                    }

                    // Closing the response releases its body and connection. An unsuccessful
                    // status also reaches this point, carrying an empty list.
                    response.close();
                    if (!(ctx instanceof Activity) || callback == null) {
                        return;
                    }
                    // Links containing /tv/ whose first item is not a video are reported as
                    // failures; an empty list still counts as done.
                    if(link != null && link.contains("/tv/") && medias.size() > 0
                            && medias.get(0).type != PostMedia.TYPE_VIDEO) {
                        ((Activity) ctx).runOnUiThread(() -> {
                            callback.onCallback(false, null);
                        });
                    } else {
                        // This is an effectively final copy, so the lambda can capture it.
                        String finalUsername = username;
                        ((Activity) ctx).runOnUiThread(() -> {
                            callback.onCallback(true, medias);
                            // The success report carries the link and, when one was found, the
                            // username.
                            Bundle params = new Bundle();
                            if(finalUsername != null) {
                                params.putString("username", finalUsername);
                            }
                            params.putString("link", link);
                            Report.report(ctx, "download_user_link", params);
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building or enqueuing the request, such as a malformed URL, call the
            // callback right away on the caller's thread. This path skips the Activity check used
            // above.
            e.printStackTrace();
            if(callback != null) {
                callback.onCallback(false, null);
            }
        }
    }
}
