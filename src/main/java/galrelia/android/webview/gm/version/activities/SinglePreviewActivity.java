/*
 * Shows one remote image or video full screen, passed in by intent, with a download button.
 * onCreate picks the viewer from the source string: anything containing ".mp4" plays in a looping
 * VideoView, and everything else loads into an ImageView through Glide. The post text, origin code
 * and cover passed alongside are kept only for the download call. A storage-permission grant
 * resumes a download that was waiting for it.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.gmwebview.R;

import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.PermissionUtils;
import galrelia.android.webview.gm.version.utilities.Report;

public class SinglePreviewActivity extends AppCompatActivity {

    private static String EXTRA_SRC = "EXTRA_SRC";
    private static String EXTRA_POST = "EXTRA_POST";
    private static String EXTRA_FROM = "EXTRA_FROM";
    private static String EXTRA_COVER = "EXTRA_COVER";

    private FrameLayout statusBarPlaceholder = null;

    private ImageView mPreviewIV = null;
    private VideoView mPreviewVV = null;
    private String mSrcUrl = null;
    private String mContent = null;
    private String mCover = null;
    private int mFrom;

    /**
     * Resolves this activity's class through the anonymous object's enclosing class and packs the
     * four values into extras before handing the intent to AppUtils.launchApp; exceptions are
     * printed, not rethrown.
     */
    public static void intentStart(Context context, String src, String post, int from, String cover) {
        try {
            Class<?> localClass = new Object() {
            }.getClass().getEnclosingClass();
            String className = localClass.getName();
            Class<?> c = Class.forName(className);
            Intent intent = new Intent(context, c);
            intent.putExtra(EXTRA_SRC, src);
            intent.putExtra(EXTRA_POST, post);
            intent.putExtra(EXTRA_FROM, from);
            intent.putExtra(EXTRA_COVER, cover);
            AppUtils.launchApp(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_preview);

        // Sizes the placeholder to the platform status bar height, or to 0 when that dimension is
        // absent.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int heigth = (resourceId > 0) ? getApplicationContext().getResources().getDimensionPixelSize(resourceId) : 0;
        statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
        ViewGroup.LayoutParams lp = statusBarPlaceholder.getLayoutParams();
        lp.height = heigth;

        mPreviewIV = findViewById(R.id.src_imageview);
        mPreviewVV = findViewById(R.id.src_videoview);

        String src = getIntent().getStringExtra(EXTRA_SRC);
        mSrcUrl = src;
        // The choice is a plain substring test: a source such as /media/clip.mp4?x=1 plays as
        // video, while /media/photo.jpg goes to the image viewer.
        boolean isVideo = src.contains(".mp4");
        if(isVideo) {
            showVideo(src);
        } else {
            showImage(src);
        }
        mContent = getIntent().getStringExtra(EXTRA_POST);
        // mFrom falls back to 0 when the extra is missing.
        mFrom = getIntent().getIntExtra(EXTRA_FROM, 0);
        mCover = getIntent().getStringExtra(EXTRA_COVER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Report.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Report.onPause(this);
    }

    /**
     * Swaps the image view out for the video view and starts playback of the given path or URL;
     * looping is turned on once the player is prepared, so the clip repeats.
     */
    private void showVideo(String videoUrl) {
        mPreviewIV.setVisibility(View.GONE);
        mPreviewVV.setVisibility(View.VISIBLE);

        mPreviewVV.setVideoPath(videoUrl);
        mPreviewVV.requestFocus();
        mPreviewVV.start();

        mPreviewVV.setOnPreparedListener(mp -> mp.setLooping(true));
    }

    private void showImage(String previewUrl) {
        mPreviewVV.setVisibility(View.GONE);
        mPreviewIV.setVisibility(View.VISIBLE);
        // DiskCacheStrategy.ALL keeps both the original download and the resized result in Glide's
        // disk cache.
        Glide.with(this).load(previewUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(mPreviewIV);
    }

    public void backButtonDidTap(View view) {
        finish();
    }

    public void downloadButtonDidTap(View view) {
        // Passes the stored source, post text, origin code and cover to MediaDownloadManager with
        // fixed flags; the pending-download path continues in onRequestPermissionsResult below.
        MediaDownloadManager.getManager(this).downloadMedia(this, mSrcUrl, mContent, mFrom, false, mCover, true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the storage permission asked for a pending download: a grant resumes it, and after a
        // denial it waits for the next grant
        if(requestCode == PermissionUtils.REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaDownloadManager.getManager(this).resumeTmpDownload(this);
            }
        } else {
            // Other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
