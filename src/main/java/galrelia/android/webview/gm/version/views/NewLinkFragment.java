/*
 * Turns a pasted post or profile link into media entries, hands them to MediaDownloadManager, and
 * then shows that manager's progress in its own progress row and in the manager's overlay. goLink
 * picks the path. A link that LinkUtil.formatLink accepts is parsed by AsyncParseLink. Otherwise a
 * username read from the link is fetched as one avatar through ThirdAppProfile, and any other link
 * shows the help panel. Both lookups open a LoadingDialog that their callback closes. Each call of
 * updateDownloading re-reads the manager's current list and keeps no progress state of its own.
 */
package galrelia.android.webview.gm.version.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.gmwebview.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import tech.gujin.toast.ToastUtil;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.PreviewActivity;
import galrelia.android.webview.gm.version.client.AsyncParseLink;
import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.data.DownloadTask;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.PostMedia;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.data.ThirdAppProfile;
import galrelia.android.webview.gm.version.utilities.AppRouter;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.LinkUtil;
import galrelia.android.webview.gm.version.utilities.Report;

public class NewLinkFragment extends Fragment {
    private EditText address;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private FrameLayout progressContent;
    private LinearLayout helpResult;
    private FrameLayout shareBtn;
    public WebView webView;
    private FrameLayout linkContentContainer;
    private FrameLayout linkContent;
    private ImageView linkContentCover;

    //ad
    private LinearLayout adContainer;
    private TemplateView templateView;
    /**
     * Holds the one dialog made by showLoadingDialog. It is set back to null only after a
     * successful dismiss.
     */
    private LoadingDialog loadingDialog;

    public NewLinkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_link, container, false);
        address = rootView.findViewById(R.id.addressField);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_GO or IME_NULL (sent for a hardware Enter key) runs the same path as
                // tapping the download button in MainActivity. Returning true consumes the action
                // so the keyboard does not handle it again. A hardware Enter calls this on key down
                // and again on key up, so only the key down runs it.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((MainActivity)AppUtils.mainActivity).linkDownloadButtonDidTap(null);
                    }
                    return true;
                }
                return false;
            }
        });
        // When the finger lifts, the whole field is selected so a new paste replaces the old link.
        // Returning false leaves the touch to the EditText's own handling, which includes placing
        // the cursor and opening the keyboard.
        address.setOnTouchListener((v,e)->{
            if(e.getAction() == MotionEvent.ACTION_UP){
                address.setSelectAllOnFocus(true);
                address.selectAll();
            }
            return false;
        });
        helpResult = rootView.findViewById(R.id.link_help);
        shareBtn = rootView.findViewById(R.id.link_open_ins_btn);
        // Opens another app by its package name through AppRouter; the null third argument is
        // passed to it unchanged.
        shareBtn.setOnClickListener(v -> AppRouter.openApp(getActivity(), "com.instagram.android", null));
        linkContentContainer = rootView.findViewById(R.id.link_content_container);
        linkContent = rootView.findViewById(R.id.link_content);
        linkContentCover = rootView.findViewById(R.id.link_content_cover);
        // Tapping the cover opens the preview of the first current media, but only once that media
        // is saved (see goPreview).
        linkContentCover.setOnClickListener(v->{
            goPreview();
        });
        progressContent = rootView.findViewById(R.id.progress_content);
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressLabel = rootView.findViewById(R.id.progress_label);

        adContainer = rootView.findViewById(R.id.ad_container);
        // templateView must be set before the check below, because updateAd does nothing while it
        // is null.
        templateView= rootView.findViewById(R.id.my_template);
        // An ad that loaded before this view existed is shown now.
        if(AdManager.getManager(getActivity()).getLinkAd() != null){
            updateAd();
        }

        return rootView;
    }

    /**
     * Runs the field text through goLink again only when the field is non-empty, so reload never
     * switches to the help panel for an empty field. updateLogin runs either way and has an empty
     * body.
     */
    public void reload(){
        if(address != null){
            String link = address.getText().toString();
            if(link != null && link.length() > 0){
                goLink(link);
            }
        }
        updateLogin();
    }

    public void updateLogin(){
    }



    /**
     * A non-empty url argument wins; otherwise the current field text is used. So goLink(null)
     * with a link already in the field repeats that link's lookup, and the field is then rewritten
     * with the same text.
     */
    public void goLink(String url){
        String link = "";
        if(url != null && url.length() > 0){
            link = url;
        }else if(address != null && address.getText() != null && address.getText().toString() != null){
            link = address.getText().toString();
        }
        // A non-null formatLink result marks a post link. A null result falls through to the
        // username check, so every link is tried as a post before it is tried as a profile.
        String formatLink = LinkUtil.formatLink(link);
        if(formatLink != null){
            //avaiable
            if(linkContentContainer != null){
                linkContentContainer.setVisibility(View.VISIBLE);
            }
            if(linkContent != null){
                linkContent.setVisibility(View.VISIBLE);
            }
            if(address != null){
                // The raw link, not the formatted one, is written back so the field shows what was
                // typed or pasted.
                address.setText(link);
            }
            if(helpResult != null){
                helpResult.setVisibility(View.GONE);
            }
            if(getActivity() != null){
                showLoadingDialog();
                // Copied into an effectively final local because the lambda cannot capture link,
                // which is reassigned above.
                String finalLink = link;
                new AsyncParseLink(getActivity(), formatLink, (pass, response) -> {
                    // This callback can run after the fragment has left its activity, so the
                    // activity is looked up again here. AppUtils.mainActivity is the fallback, and
                    // with neither available the result is dropped without a message.
                    hideLoadingDialog();
                    Activity act = null;
                    if(getActivity() != null){
                        act = getActivity();
                    }else if(AppUtils.mainActivity != null){
                        act = AppUtils.mainActivity;
                    }
                    if(act != null){
                        if(pass){
                            // A parse that passes but returns no media is treated like a failed
                            // parse and shows the same unsupported-link message.
                            if(response.size() > 0){
                                MediaDownloadManager.getManager(act)
                                        .downloadMedias(act, finalLink, response, PostContent.FROM_LINK);
                            }else{
                                ToastUtil.show(act.getResources().getString(R.string.l_unsupport_link));
                            }
                        }else{
                            ToastUtil.show(act.getResources().getString(R.string.l_unsupport_link));
                        }
                    }
                }).fetch();
            }
        }else{
            //check if a user link
            String username = LinkUtil.usernameFromLink(link);
            if(username != null){
                if(getActivity() != null){
                    showLoadingDialog();
                    String finalLink = link;
                    new ThirdAppProfile(getActivity(), username, (pass, response) -> {
                        hideLoadingDialog();
                        Activity act = null;
                        if(getActivity() != null){
                            act = getActivity();
                        }else if(AppUtils.mainActivity != null){
                            act = AppUtils.mainActivity;
                        }
                        if(act != null){
                            if(pass && response != null){
                                // The profile result is marked as an avatar and wrapped in a
                                // one-item list, so it goes through the same downloadMedias call
                                // as post media.
                                response.isAvatar = true;
                                List<PostMedia> postMediaList = Arrays.asList(response);
                                MediaDownloadManager.getManager(act)
                                        .downloadMedias(act, finalLink, postMediaList, PostContent.FROM_LINK);
                            }else{
                                ToastUtil.show(act.getResources().getString(R.string.l_unsupport_link));
                            }
                        }
                    }).fetch();
                }
            }else{
                // The link is neither a post nor a profile, so the content area is swapped for the
                // help panel and no lookup starts.
                if(linkContent != null){
                    linkContent.setVisibility(View.GONE);
                }
                if(helpResult != null){
                    helpResult.setVisibility(View.VISIBLE);
                }
            }
        }
        // The keyboard is hidden on every path, including the help path. The call uses
        // AppUtils.mainActivity rather than getActivity(), so that field has to be set whenever
        // the view exists.
        if(address != null){
            InputMethodManager imm = (InputMethodManager) AppUtils.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
        }
    }


    private void showLoadingDialog(){
        hideLoadingDialog(); // a lookup still waiting leaves no dialog behind
        if(getActivity() != null){
            // The dialog is tied to the current activity, so it is only made while the fragment is
            // attached.
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog(){
        // Dismissing is skipped once the activity is finishing or destroyed, because a dialog
        // whose window is already gone can throw on dismiss. In that case, and when the dialog is
        // not showing, loadingDialog keeps its old reference.
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The link must be non-null. Only the http or https scheme and the stories path marker are
     * checked, so the host may be preceded by any subdomain and anything after the marker is
     * ignored.
     */
    public static boolean isAvailableStoryLink(String link){
        return (link.startsWith("https://") || link.startsWith("http://"))
                && link.contains("instagram.com/stories/");
    }

    /**
     * Same scheme rule as the story check, with any of three path markers for post, tv and reel
     * links. Plain substring matching means the marker can appear anywhere after the scheme.
     */
    public static boolean isAvailableLink(String link){
        return (link.startsWith("https://") || link.startsWith("http://"))
                && (link.contains("instagram.com/p/") || link.contains("instagram.com/tv/") || link.contains("instagram.com/reel/"));
    }

    /**
     * A profile link is one that matches neither earlier check yet still gives a username. Story
     * and post links are therefore never classed as profiles, even if LinkUtil could read a
     * username from them.
     */
    public static boolean isAvailableProfileLink(String link){
        return !isAvailableStoryLink(link) && !isAvailableLink(link) && LinkUtil.usernameFromLink(link) != null;
    }

    /**
     * A null string, or a call before onCreateView has set address, leaves the field unchanged.
     * This only fills the field and starts no lookup.
     */
    public void setLink(String string){
        if(string != null && address != null){
            address.setText(string);
        }
    }

    /**
     * Reads the manager's current post media and shows them in two ways: the first item's cover,
     * and progress. For one item, progress is a percentage fed by a live listener. For several
     * items, it is a count of finished items worked out on this call.
     */
    public void updateDownloading(){
        Activity activity = getActivity();
        if (activity != null) {
            MediaDownloadManager mediaDownloadManager = MediaDownloadManager.getManager(activity);
            List<PostMedia> postMedias = mediaDownloadManager.getCurrentPostMedias();
            if(postMedias != null && postMedias.size() > 0){
                //cover
                if(linkContentCover != null){
                    // The image goes into a CustomTarget, so the cover stays hidden until a
                    // drawable arrives and is only then made visible.
                    Glide.with(getContext())
                            .load(postMedias.get(0).cover)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    if(linkContentCover != null){
                                        linkContentCover.setVisibility(View.VISIBLE);
                                        linkContentCover.setImageDrawable(resource);
                                    }
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                }
                // A single item gets a live listener on its download entry. When the entry is
                // missing, the item is no longer queued and is treated as finished.
                if(postMedias.size() == 1){
                    //download with only 1 media
                    MediaDownloadManager.DownloadMedia download = mediaDownloadManager.getDownloadMediaByPostMedia(postMedias.get(0));
                    if(download != null){
                        // Each callback posts its view changes through runOnUiThread, so it works
                        // whichever thread DownloadTask calls it on, and it does nothing once the
                        // fragment is detached.
                        download.setDownloadingStateListener(new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadProgressChanged(double progress) {
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(() -> {
                                        if(progressContent != null){
                                            if(progressContent.getVisibility() == View.GONE){
                                                progressContent.setVisibility(View.VISIBLE);
                                            }
                                            // progress is a fraction. For example, 0.437 × 100 =
                                            // 43.7, which the int cast truncates to 43 and shows
                                            // as "43%".
                                            progressBar.setProgress((int)(progress * 100.0));
                                            progressLabel.setText((int)(progress * 100.0) + "%");
                                        }
                                        if(mediaDownloadManager.getOverlay() != null){
                                            mediaDownloadManager.getOverlay().updateProgress((int)(progress * 100.0) + "%", (int)(progress * 100.0));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDownloadCompleted(String filePath) {
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(() -> {
                                        if(progressContent != null){
                                            progressContent.setVisibility(View.GONE);
                                        }
                                        if(mediaDownloadManager.getOverlay() != null){
                                            mediaDownloadManager.getOverlay().downloadSuccess();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDownloadCancelled() {
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(() -> {
                                        if(progressContent != null){
                                            progressContent.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDownloadFailed() {
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(() -> {
                                        if(progressContent != null){
                                            progressContent.setVisibility(View.GONE);
                                        }
                                        if(mediaDownloadManager.getOverlay() != null){
                                            mediaDownloadManager.getOverlay().downloadFailure();
                                        }
                                    });
                                }
                            }
                        });
                    }else{
                        //not in download queue
                        if(progressContent != null && progressContent.getVisibility() == View.VISIBLE){
                            progressContent.setVisibility(View.GONE);
                        }
                        if(mediaDownloadManager.getOverlay() != null){
                            mediaDownloadManager.getOverlay().downloadSuccess();
                        }
                    }
                }else if(postMedias.size() > 1){
                    //download with > 1 media
                    int totalCount = postMedias.size();
                    // An item with no entry in the manager counts as done. Entries still present
                    // are checked for a failed state, which counts as done and as a failure.
                    int progressCount = 0;
                    int failureCount = 0;
                    for(PostMedia postMedia: postMedias){
                        MediaDownloadManager.DownloadMedia download = mediaDownloadManager.getDownloadMediaByPostMedia(postMedia);
                        if(download == null){
                           progressCount++;
                        }else{
                            if(download.downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL){
                                progressCount++;
                                failureCount++;
                            }
                        }
                    }
                    if(progressContent != null){
                        // Example: 5 items with 2 missing from the manager and 1 failed gives
                        // progressCount 3. Since 3 is less than 5, the row shows "3/5" and 100*3/5
                        // = 60. Multiplying before dividing keeps integer division from turning
                        // every partial fraction into 0.
                        if(progressCount == totalCount){
                            //complete
                            if(progressContent.getVisibility() == View.VISIBLE){
                                progressContent.setVisibility(View.GONE);
                            }
                            if(mediaDownloadManager.getOverlay() != null){
                                // Once every item counts as done, a single failed item makes the
                                // overlay report failure for the whole batch.
                                if(failureCount > 0){
                                    mediaDownloadManager.getOverlay().downloadFailure();
                                }else{
                                    mediaDownloadManager.getOverlay().downloadSuccess();
                                }
                            }
                        }else{
                            if(progressContent != null){
                                if(progressContent.getVisibility() == View.GONE){
                                    progressContent.setVisibility(View.VISIBLE);
                                }
                                progressBar.setProgress(100 * progressCount/totalCount);
                                progressLabel.setText(progressCount + "/" + totalCount);
                            }
                            if(mediaDownloadManager.getOverlay() != null){
                                mediaDownloadManager.getOverlay().updateProgress(progressCount + "/" + totalCount, 100 * progressCount/totalCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens PreviewActivity for the first current media, and only if SavedManager has it under the
     * last segment of its URL path. For example, a url ending /a/b/clip.mp4?x=1 gives "clip.mp4",
     * because getPath drops the query. Any exception, such as a malformed URL, ends the method
     * with nothing opened.
     */
    public void goPreview(){
        if(getActivity() != null){
            List<PostMedia> postMediaList = MediaDownloadManager.getManager(getActivity()).getCurrentPostMedias();
            if(postMediaList != null && postMediaList.size() > 0){
                PostMedia postMedia = postMediaList.get(0);
                if(postMedia.url != null && postMedia.url.length() > 0){
                    try{
                        URL url = new URL(postMedia.url);
                        String fileName = url.getPath();
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if(SavedManager.getManager(getActivity()).didSavedPostContent(fileName)){
                            PreviewActivity.intentStart(getActivity(), fileName);
                            Bundle param = new Bundle();
                            param.putString("source", "homepage");
                            // The report classes the item as video when its path contains ".mp4",
                            // and as picture otherwise.
                            param.putString("type", url.getPath().contains(".mp4") ? "video" : "picture");
                            Report.report(getActivity(), "view_content_click", param);

                            if (getActivity() instanceof MainActivity){
                                MainActivity mainActivity = (MainActivity) getActivity();
                                // The interstitial is requested only after a preview has actually
                                // been started, and only when the host is MainActivity.
                                mainActivity.showPreviewInterstitialAd();
                            }
                        }
                    }catch (Exception e){}
                }
            }
        }
    }

    /**
     * Shows the ad container whenever the template and the activity exist, even when AdManager has
     * no ad yet. The template is filled only when an ad is present.
     */
    public void updateAd(){
            if(templateView != null){
                if(getActivity() != null){
                    adContainer.setVisibility(View.VISIBLE);
                    UnifiedNativeAd unifiedNativeAd = AdManager.getManager(getActivity()).getLinkAd();
                    if(unifiedNativeAd != null){
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(0xFFFFFF)).build();
                        templateView.setStyles(styles);
                        templateView.setNativeAd(unifiedNativeAd);
                    }
                }
            }
    }
}
