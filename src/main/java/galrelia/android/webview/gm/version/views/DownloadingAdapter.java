/*
 * Binds each pending media download in a list to a row with a type icon, a state line and info,
 * retry and cancel buttons. Binding also installs the media's progress and failure listener, which
 * posts its work to the UI thread of ctx, so ctx must be an Activity. The list is held by
 * reference, so the row count follows whatever the list holds when the RecyclerView asks. Cancel
 * hands the media to MediaDownloadManager, and retry restarts the media itself.
 */
package galrelia.android.webview.gm.version.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.gmwebview.R;

import java.util.List;

import tech.gujin.toast.ToastUtil;

import galrelia.android.webview.gm.version.activities.PostActivity;
import galrelia.android.webview.gm.version.data.DownloadTask;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.utilities.Report;

public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.ViewHolder> {

    private Context ctx;
    private DownloadingAdapterClickListener listener;
    private List<MediaDownloadManager.DownloadMedia> downloadMedias;

    // throttles progress text updates
    private int filter;

    public DownloadingAdapter(Context ctx, List<MediaDownloadManager.DownloadMedia> downloadMedias, DownloadingAdapterClickListener listener) {
        this.ctx = ctx;
        this.downloadMedias = downloadMedias;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_downloading, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position past the end of the list leaves the holder showing whatever it was last bound
        // to.
        if (position < downloadMedias.size()) {
            MediaDownloadManager.DownloadMedia media = downloadMedias.get(position);
            // A video gets the video icon. Every other type gets the picture icon.
            if (media.postContent.type == PostContent.VIDEO_TYPE) {
                holder.imageView.setImageResource(R.drawable.downloading_video);
            } else {
                holder.imageView.setImageResource(R.drawable.downloading_picture);
            }

            // The click listeners are replaced on every bind so they capture the media now in this
            // row.
            holder.infoButton.setOnClickListener(view -> {
                Report.report(ctx, "downloading_detail_click");
                infoButtonDidTap(view, media.postContent);
            });
            holder.retryButton.setOnClickListener(view -> {
                Report.report(ctx, "downloading_retry_click");
                // Retry only resets the text colour. The failed text stays until the next progress
                // callback rewrites it.
                holder.textView.setTextColor(Color.parseColor("#333333"));
                retryButtonDidTap(view, media);
            });
            holder.cancelButton.setOnClickListener(view -> {
                Report.report(ctx, "downloading_delete_click");
                cancelButtonDidTap(view, media.postContent);
            });
            // A failed download shows the failed look with retry and cancel. Any other state shows
            // the in-progress look.
            if (media.downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL) {
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.textView.setTextColor(Color.parseColor("#FE5870"));
                holder.textView.setText(ctx.getResources().getString(R.string.l_downloading_failed));
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.retryButton.setVisibility(View.GONE);
                holder.textView.setTextColor(Color.parseColor("#333333"));
                holder.textView.setText(ctx.getResources().getString(R.string.l_downloading_progress));
                holder.cancelButton.setVisibility(View.GONE);
            }
            // Replaces any earlier listener on this media. The callbacks write into the holder
            // captured here while it still shows this media; a holder rebound to another row is
            // left alone.
            holder.itemView.setTag(media);
            // The listener is replaced on every bind, so only the most recently bound row receives
            // callbacks for this media.
            media.setDownloadingStateListener(new DownloadTask.DownloadListener() {
                @Override
                public void onDownloadProgressChanged(double progress) {
                    // Callbacks may arrive off the UI thread, so the views are changed inside
                    // runOnUiThread.
                    if (ctx != null) {
                        ((Activity) ctx).runOnUiThread(() -> {
                            if (holder.textView != null && holder.itemView.getTag() == media) {
                                // The text is written on counter values 0, 5, 10 and so on, which
                                // is one in five progress calls that reach a matching row, counted
                                // over all rows. For example, progress 0.347 gives (int) 34.7 = 34
                                // and appends "(34%)".
                                if (filter % 5 == 0) {
                                    holder.textView.setText(ctx.getResources().getString(R.string.l_downloading_state) +
                                            "(" + ((int) (progress * 100)) + "%)");
                                }
                                filter++;
                            }
                        });
                    }
                }

                // Completion and cancellation leave the row unchanged here.
                @Override
                public void onDownloadCompleted(String path) {

                }

                @Override
                public void onDownloadCancelled() {

                }

                @Override
                public void onDownloadFailed() {
                    if (ctx != null) {
                        ((Activity) ctx).runOnUiThread(() -> {
                            // A stale callback for a holder that now shows another media is
                            // dropped.
                            if (holder.itemView.getTag() != media) {
                                return;
                            }
                            if (holder.textView != null) {
                                holder.textView.setText(ctx.getResources().getString(R.string.l_downloading_failed));
                                holder.textView.setTextColor(Color.parseColor("#FE5870"));
                            }
                            if (holder.retryButton != null) {
                                holder.retryButton.setVisibility(View.VISIBLE);
                            }
                            if (holder.cancelButton != null) {
                                holder.cancelButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setListener(DownloadingAdapterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return downloadMedias.size();
    }

    /**
     * The child views are looked up once per holder and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ImageView retryButton;
        public ImageView infoButton;
        public ImageView cancelButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.icon_view);
            textView = itemView.findViewById(R.id.text_view);
            retryButton = itemView.findViewById(R.id.retry_button);
            infoButton = itemView.findViewById(R.id.info_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);
        }
    }

    /**
     * Only content that contains "instagram.com/" opens PostActivity. Null, empty or any other
     * content shows the unsupported-link toast.
     */
    public void infoButtonDidTap(View view, PostContent postContent) {
        if (postContent.content != null && postContent.content.length() > 0 &&
                postContent.content.contains("instagram.com/")) {
            PostActivity.intentStart(ctx, postContent.content);
        } else {
            ToastUtil.show(ctx.getResources().getString(R.string.l_unsupport_link));
        }
    }

    /**
     * Sets the downloading state before restarting, so a rebind before the next callback shows
     * the in-progress look rather than the failed one.
     */
    public void retryButtonDidTap(View view, MediaDownloadManager.DownloadMedia media) {
        media.downloadState = MediaDownloadManager.STATE_DOWNLOADING;
        media.restart();

        // The toast names a video for the video type and a picture for every other type.
        ToastUtil.show(ctx.getResources().getString(media.postContent.type == PostContent.VIDEO_TYPE ? R.string.l_downloading_video : R.string.l_downloading_picture));
    }

    /**
     * The adapter does not remove the row itself. It passes the media's srcId to the manager and
     * then calls updateDownloading.
     */
    public void cancelButtonDidTap(View view, PostContent postContent) {
        MediaDownloadManager manager = MediaDownloadManager.getManager(ctx);
        manager.completeCurrentStateWithMediaName(postContent.srcId);
        manager.updateDownloading();
    }

    public interface DownloadingAdapterClickListener {

    }
}
