/*
 * Looks up a user by name on a remote avatar service and returns the HD profile picture URL as a
 * PostMedia through a callback. fetch sends a search request and, on a usable reply, passes the
 * first user's id to loadHDAvatar. loadHDAvatar requests that user's profile and reads the picture
 * URL from it. Both requests share one cookie jar, whose stored list is replaced by each response
 * that sets cookies and sent with every request. Results reach the callback on the UI thread only
 * when the context is an Activity, and every failure path reports false with no media.
 */
package galrelia.android.webview.gm.version.data;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdAppProfile {

    private Context ctx;
    private String userName;
    private ThirdAppProfileCallback callback;

    /**
     * The last non-empty cookie list received by either request, sent back on later requests
     * through the jar.
     */
    private List<Cookie> cookies;

    private CookieJar cookieJar;

    public ThirdAppProfile(Context ctx, String userName, ThirdAppProfileCallback callback) {
        this.ctx = ctx;
        this.userName = userName;
        this.callback = callback;

        this.cookieJar = new CookieJar() {
            @Override
            public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> responseCookies) {
                // A null or empty list leaves the stored cookies unchanged, so a response without
                // cookies never clears earlier ones.
                if (responseCookies != null && responseCookies.size() > 0) {
                    cookies = responseCookies;
                }
            }

            @NonNull
            @Override
            public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
                if (cookies != null && cookies.size() > 0) {
                    return cookies;
                } else {
                    // Returns an empty list when nothing is stored, rather than null.
                    return Arrays.asList();
                }
            }
        };

    }

    /**
     * Each call builds a new client with the shared jar and runs the request asynchronously. The
     * outcome arrives later, from the network callback or posted to the UI thread.
     */
    public void fetch() {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request request = new Request.Builder()
                    .url("http://avatar-service.example:8880/search?key=" + userName+ "/")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failure is reported only when ctx is an Activity and a callback is set, and
                    // it is posted to the UI thread. With any other context no callback happens.
                    if (ctx instanceof Activity) {
                        if (callback != null) {
                            ((Activity) ctx).runOnUiThread(() -> callback.onCallback(false, null));
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response.isSuccessful()) {

                        HttpUrl url = request.url();
                        // The jar already holds any cookies this response set. So the body is read
                        // only when some response, this one or an earlier one, has set cookies;
                        // otherwise control falls to the failure report below.
                        List<Cookie> cookies = cookieJar.loadForRequest(url);
                        if (cookies != null && cookies.size()> 0) {
                            cookieJar.saveFromResponse(url, cookies);

                            String html = null;
                            try {
                                InputStream is = response.body().byteStream();
                                InputStreamReader isr = new InputStreamReader(is);
                                BufferedReader reader = new BufferedReader(isr);
                                StringBuilder builder = new StringBuilder();
                                String inputString;
                                // Lines are joined without separators, which keeps JSON valid
                                // because line breaks there are only whitespace between tokens.
                                while ((inputString = reader.readLine()) != null) {
                                    builder.append(inputString);
                                }
                                html = builder.toString();
                                response.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (html != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(html);
                                    JSONArray userList = jsonObject.getJSONArray("data");
                                    // Only the first entry of the data array is used. An empty
                                    // array, missing keys or bad JSON all end in the failure
                                    // report.
                                    if (userList.length() > 0) {
                                        JSONObject user = userList.getJSONObject(0);
                                        String id = user.getString("id");
                                        //fetch avatar
                                        loadHDAvatar(id);
                                        // Returning skips the failure report below, since the
                                        // outcome now comes from loadHDAvatar.
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Reached for an unsuccessful status, no stored cookies, an unreadable body or
                    // unusable JSON.
                    response.close();
                    if (ctx instanceof Activity) {
                        if (callback != null) {
                            ((Activity) ctx).runOnUiThread(() -> callback.onCallback(false, null));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the request are reported at once on the calling thread,
            // without the Activity check.
            e.printStackTrace();
            if (callback != null) {
                callback.onCallback(false, null);
            }
        }
    }

    /**
     * Second step after fetch: requests the profile for the id and expects
     * data.user.hd_profile_pic_url_info.url in the reply.
     */
    private void loadHDAvatar(String id) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            String getProfileUrl = "http://avatar-service.example:8880/gethd?id="+id+"/profile";
            Request request = new Request.Builder()
                    .url(getProfileUrl)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (ctx instanceof Activity) {
                        if (callback != null) {
                            ((Activity) ctx).runOnUiThread(() -> callback.onCallback(false, null));
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {

                        HttpUrl url = request.url();

                        List<Cookie> cookies = cookieJar.loadForRequest(url);
                        if (cookies != null && cookies.size()> 0) {
                            cookieJar.saveFromResponse(url, cookies);

                            String html = null;
                            try {
                                InputStream is = response.body().byteStream();
                                InputStreamReader isr = new InputStreamReader(is);
                                BufferedReader reader = new BufferedReader(isr);
                                StringBuilder builder = new StringBuilder();
                                String inputString;
                                while ((inputString = reader.readLine()) != null) {
                                    builder.append(inputString);
                                }
                                html = builder.toString();
                                response.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (html != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(html);
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    JSONObject user = data.getJSONObject("user");
                                    JSONObject hd_profile_pic = user.getJSONObject("hd_profile_pic_url_info");
                                    String url_info = hd_profile_pic.getString("url");

                                    // A non-empty URL is returned as both cover and URL of a
                                    // picture PostMedia. An empty one falls through to the failure
                                    // report.
                                    if (url_info != null && url_info.length() > 0) {
                                        if (ctx instanceof Activity) {
                                            if (callback != null) {
                                                ((Activity) ctx).runOnUiThread(() -> callback.onCallback(true, new PostMedia(PostMedia.TYPE_PICTURE, url_info, url_info)));
                                            }
                                        }
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Any path that did not deliver a picture ends here with false and null media.
                    response.close();
                    if (ctx instanceof Activity) {
                        if (callback != null) {
                            ((Activity) ctx).runOnUiThread(() -> callback.onCallback(false, null));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onCallback(false, null);
            }
        }
    }

    /**
     * status is true only together with a non-null avatar, and every false call passes null.
     */
    public interface ThirdAppProfileCallback {
        void onCallback(boolean status , PostMedia avatar);
    }

}
