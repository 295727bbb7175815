/*
 * Shows one of five download panels: link check, check failure, progress, success and failure.
 * setState picks the panel. The panels and their children are looked up in onFinishInflate, so
 * until the layout has inflated them they stay null and setState and updateProgress skip them.
 * Every panel button calls the remove listener first, and the view-saved and retry buttons then
 * also call their own listener. Listeners are read when a button is clicked, so they can be set or
 * replaced at any time.
 */
package galrelia.android.webview.gm.version.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.gmwebview.R;

public class DownloadOverlay extends FrameLayout {

    /**
     * Each constant selects exactly one panel in setState. Any other value hides all five panels.
     */
    public static final int STATE_CHECK = 0;
    public static final int STATE_CHECK_FAILURE = 1;
    public static final int STATE_PROGRESS = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAILURE = 4;

    private FrameLayout checkLink;
    private TextView hideCheck;

    private FrameLayout downloadProgress;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView hideProgress;

    private FrameLayout downloadSuccess;
    private LottieAnimationView downloadedAnim;
    private TextView hideDownloaded;
    private TextView viewDownloaded;

    private FrameLayout downloadFailure;
    private LottieAnimationView downloadErrorAnim;
    private TextView hideFailure;
    private TextView retryFailure;

    private FrameLayout checkFailure;
    private LottieAnimationView checkErrorAnim;
    private TextView hideCheckFailure;

    private LottieAnimationView checkAnim;

    /**
     * All three listeners may stay null, and every click handler checks before calling.
     */
    private DownloadOverlayRemoveListener hideListener;
    private DownloadOverlayGotoSavedListener gotoSavedListener;
    private DownloadOverlayRetryAllListener retryAllListener;

    public DownloadOverlay(Context context) {
        super(context);
    }

    public DownloadOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DownloadOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHideListener(DownloadOverlayRemoveListener listener) {
        this.hideListener = listener;
    }

    public void setGotoSavedListener(DownloadOverlayGotoSavedListener listener) {
        this.gotoSavedListener = listener;
    }

    public void setRetryAllListener(DownloadOverlayRetryAllListener listener) {
        this.retryAllListener = listener;
    }

    /**
     * Every constructor only calls super, so the fields are filled only here, once the children
     * have been inflated from the layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkLink = findViewById(R.id.download_check);
        hideCheck = findViewById(R.id.hide_check);
        hideCheck.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
        });
        downloadProgress = findViewById(R.id.download_progress);
        progressText = findViewById(R.id.progress_label);
        progressBar = findViewById(R.id.progress_bar);
        hideProgress = findViewById(R.id.hide_downloading);
        checkAnim = findViewById(R.id.animation_check);
        // The check animation starts once here, and setState never pauses or restarts it; it only
        // shows or hides the check panel.
        checkAnim.playAnimation();
        hideProgress.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
        });
        downloadSuccess = findViewById(R.id.download_success);
        downloadedAnim = findViewById(R.id.animation_downloaded);
        hideDownloaded = findViewById(R.id.hide_downloaded);
        hideDownloaded.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
        });
        viewDownloaded = findViewById(R.id.view_downloaded);
        // The overlay is removed before the saved-media listener runs.
        viewDownloaded.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
            if (gotoSavedListener != null) {
                gotoSavedListener.onGotoSaved();
            }
        });
        downloadFailure = findViewById(R.id.download_failure);
        downloadErrorAnim = findViewById(R.id.animation_download_error);
        hideFailure = findViewById(R.id.hide_failure);
        hideFailure.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
        });
        retryFailure = findViewById(R.id.retry_failure);
        // The overlay is removed before every download is retried.
        retryFailure.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
            if (retryAllListener != null) {
                retryAllListener.onRetry();
            }
        });
        checkFailure = findViewById(R.id.download_check_failure);
        checkErrorAnim = findViewById(R.id.animation_check_error);
        hideCheckFailure = findViewById(R.id.hide_check_failure);
        hideCheckFailure.setOnClickListener(view -> {
            if (hideListener != null) {
                hideListener.onRemove();
            }
        });
    }

    /**
     * Each panel is checked through its container only; when the container exists, its animation
     * and text views are expected to exist too. The animation of each hidden panel is paused so it
     * does not keep running while out of sight.
     */
    public void setState(int state) {
        if (checkLink != null) {
            checkLink.setVisibility(state == STATE_CHECK ? VISIBLE : GONE);
        }
        if (checkFailure != null) {
            if (state == STATE_CHECK_FAILURE) {
                checkFailure.setVisibility(VISIBLE);
                checkErrorAnim.playAnimation();
            } else {
                checkFailure.setVisibility(GONE);
                checkErrorAnim.pauseAnimation();
            }
        }
        if (downloadProgress != null) {
            if (state == STATE_PROGRESS) {
                // Entering the progress state clears the bar and the label, so leftover values
                // from an earlier download are not shown.
                progressBar.setProgress(0);
                progressText.setText("");
                downloadProgress.setVisibility(VISIBLE);
            } else {
                downloadProgress.setVisibility(GONE);
            }
        }
        if (downloadSuccess != null) {
            if (state == STATE_SUCCESS) {
                downloadSuccess.setVisibility(VISIBLE);
                downloadedAnim.playAnimation();
            } else {
                downloadSuccess.setVisibility(GONE);
                downloadedAnim.pauseAnimation();
            }
        }
        if (downloadFailure != null) {
            if (state == STATE_FAILURE) {
                downloadFailure.setVisibility(VISIBLE);
                downloadErrorAnim.playAnimation();
            } else {
                downloadFailure.setVisibility(GONE);
                downloadErrorAnim.pauseAnimation();
            }
        }
    }

    /**
     * Each update passes through setState, so the bar and label are first reset and then set
     * again. For example, updateProgress("3/10", 30) shows the progress panel and sets the bar to
     * 0 and the label to empty, then writes "3/10" and 30. The progress value is expected to be
     * within the bar's maximum.
     */
    public void updateProgress(String desc, int progress) {
        setState(STATE_PROGRESS);
        if (progressText != null) {
            progressText.setText(desc);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void downloadSuccess() {
        setState(STATE_SUCCESS);
    }

    public void downloadFailure() {
        setState(STATE_FAILURE);
    }

    /**
     * Called first by every button on the overlay.
     */
    public interface DownloadOverlayRemoveListener {
        void onRemove();
    }

    public interface DownloadOverlayGotoSavedListener {
        void onGotoSaved();
    }

    public interface DownloadOverlayRetryAllListener {
        void onRetry();
    }
}
