/*
 * Shows one saved post inside a preview pager. An image loads straight into imageView, while a
 * video shows its thumbnail there until startVideo plays it. Playback depends on two flags:
 * isStarted, set by onStart and onStop, and isVisible, set by setUserVisibleHint. startVideo runs
 * only when both are true, and leaving either state goes through resetVideo, which stops playback,
 * clears the listeners and cancels the seek-bar timer. Share and delete pass the post's srcId to
 * the adapter's listener.
 */
package galrelia.android.webview.gm.version.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.example.gmwebview.R;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.utilities.Report;

public class PostFragment extends Fragment {

    private PreviewPagerAdpater adpater;
    private PostContent postContent;
    ImageView imageView;
    VideoView videoView;

    FrameLayout videoControl;
    TextView currentTime;
    SeekBar seekBar;
    TextView totalTime;
    ImageView playButton;
    ImageView pauseButton;

    FrameLayout postActionView;
    ImageView shareButton;
    ImageView deleteButton;

    /**
     * Ticks twice a second while a video is started. It is replaced on each startVideo and
     * cancelled by resetVideo.
     */
    private Timer progressUpdateTimer;

    private boolean isStarted;
    private boolean isVisible;

    /**
     * No-argument constructor for the framework's fragment recreation. A fragment made this way
     * has no postContent or adapter, so onCreateView only resets the video.
     */
    public PostFragment(){}

    /**
     * The adapter and content live only in fields, not in the arguments Bundle, so they hold only
     * for this instance.
     */
    public PostFragment(PreviewPagerAdpater adpater, PostContent postContent) {
        this.adpater = adpater;
        this.postContent = postContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post, container, false);
        imageView = rootView.findViewById(R.id.image_view);
        videoView = rootView.findViewById(R.id.video_view);
        videoControl = rootView.findViewById(R.id.video_control);
        currentTime = rootView.findViewById(R.id.video_cur_time);
        seekBar = rootView.findViewById(R.id.video_seek_bar);
        totalTime = rootView.findViewById(R.id.video_total_time);
        playButton = rootView.findViewById(R.id.video_play);
        playButton.setOnClickListener(v->{
            playButtonDidTap(v);
        });
        pauseButton = rootView.findViewById(R.id.video_pause);
        pauseButton.setOnClickListener(v->{
            pauseButtonDidTap(v);
        });

        postActionView = rootView.findViewById(R.id.post_action_view);
        shareButton = rootView.findViewById(R.id.post_share);
        shareButton.setOnClickListener(v->{
            shareButtonDidTap(v);
        });
        deleteButton = rootView.findViewById(R.id.post_delete);
        deleteButton.setOnClickListener(v->{
            deleteButtonDidTap(v);
        });

        if(postContent != null){
            // For a video only the thumbnail is loaded into imageView here, and playback waits
            // for startVideo.
            if(postContent.type == PostContent.VIDEO_TYPE){
                //video
                videoView.setVisibility(View.VISIBLE);
                videoControl.setVisibility(View.VISIBLE);
                //set thumb
                if(postContent.path.startsWith("content://")){
                    Glide.with(getContext())
                            .asBitmap()
                            .load(Uri.parse(postContent.path))
                            .into(imageView);
                }else{
                    Glide.with(getContext())
                            .asBitmap()
                            .load(Uri.fromFile(new File(postContent.path)))
                            .into(imageView);
                }

            }else{
                //image
                resetVideo();
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoControl.setVisibility(View.GONE);
                if(postContent.path.startsWith("content://")){
                    Glide.with(getContext())
                            .load(Uri.parse(postContent.path))
                            .into(imageView);
                }else{
                    Glide.with(getContext())
                            .load(Uri.fromFile(new File(postContent.path)))
                            .into(imageView);
                }

            }
        }else{
            resetVideo();
        }
        return rootView;
    }

    /**
     * Switches to the pause button, then starts the video, or pauses it if it is already playing.
     */
    public void playButtonDidTap(View v){
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        if(videoView.isPlaying()){
            videoView.pause();
        }else{
            videoView.start();
        }
    }

    /**
     * pause keeps the current position. stopPlayback, used when nothing is playing, releases the
     * player instead.
     */
    public void pauseButtonDidTap(View v){
        pauseButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
        if(videoView.isPlaying()){
            videoView.pause();
        }else{
            videoView.stopPlayback();
        }
    }


    /**
     * The report is sent as soon as the dialog opens, before the user confirms or cancels.
     */
    public void deleteButtonDidTap(View v){
        showDeleteDialog();
        Context context = getContext();
        if(context != null){
            Report.report(context, "downloaded_delete_click");
        }
    }

    public void shareButtonDidTap(View v){
        if(adpater != null && adpater.getListener() != null && postContent != null){
            adpater.getListener().onVideoFragmentShareVideo(postContent.srcId);
        }
        Context context = getContext();
        if(context != null){
            Report.report(context, "downloaded_share_click");
        }
    }

    private void showDeleteDialog(){

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity);
            deleteDialog.setTitle("DELETE");
            deleteDialog.setMessage("Cannot be restored after deletion");
            deleteDialog.setPositiveButton("Delete", (dialogInterface,i)->{
                // Both buttons are hidden before the listener runs, so this page offers no second
                // share or delete of the removed post.
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if(adpater != null && adpater.getListener() != null && postContent != null){
                    adpater.getListener().onVideoFragmentDeleteVideo(postContent.srcId);
                }
            });
            deleteDialog.setNegativeButton("Cancel", (dialogInterface,i)->{
            });
            deleteDialog.show();
        }
    }

    /**
     * Empty listeners replace the ones startVideo set, so a late prepare or completion no longer
     * changes the views. Cancelling and clearing the timer stops updateSeekBar ticks.
     */
    public void resetVideo(){
        videoView.stopPlayback();
        videoView.setOnPreparedListener(player -> {

        });
        videoView.setOnCompletionListener(player -> {});

        if(progressUpdateTimer != null){
            progressUpdateTimer.cancel();
            progressUpdateTimer = null;
        }
    }

    public void startVideo(){
        if(postContent != null && postContent.type == PostContent.VIDEO_TYPE) {
            videoView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            if (postContent.path.startsWith("content://")) {
                videoView.setVideoURI(Uri.parse(postContent.path));
            } else {
                videoView.setVideoPath(postContent.path);
            }
            videoView.setOnPreparedListener(player -> {

                imageView.setVisibility(View.INVISIBLE);
                videoControl.setVisibility(View.VISIBLE);

                player.start();
                // Read right after start, so the position is usually at or near 0.
                final int curTime = videoView.getCurrentPosition();
                final int videoDuration = videoView.getDuration();
                // Position as a percentage of duration. For example, 15000 ms into a 60000 ms
                // video gives 15000*100/60000 = 25.
                final int mediaPos_new = curTime * 100 / videoDuration;
                seekBar.setProgress(mediaPos_new);
                currentTime.setText(stringForTime(curTime));
                // Set total time
                totalTime.setText(stringForTime(videoDuration));
            });
            videoView.setOnCompletionListener(player -> {
                // Rewinds and shows the play button, so the next tap plays from the beginning.
                videoView.seekTo(0);
                currentTime.setText("00:00");
                seekBar.setProgress(0);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            });
            // Refresh the seek bar every 500 ms on the UI thread; a timer from an earlier start stops
            if(progressUpdateTimer != null){
                progressUpdateTimer.cancel();
            }
            progressUpdateTimer = new Timer();
            progressUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The activity is looked up again on each tick. While the fragment is detached
                    // a tick does nothing, but the timer keeps running until resetVideo.
                    Activity activity = getActivity();
                    if(activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSeekBar();
                            }
                        });
                    }
                }
            }, 500, 500);
        }
    }

    /**
     * Format duration
     */
    private String stringForTime(int time) {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Milliseconds are cut to whole seconds first. For example, 3725000 ms gives 3725 s, shown
        // as "1:02:05", and 65000 ms gives "01:05". The hour field appears only when hours > 0.
        int totalSeconds = time / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
    /**
     * Update the progress of seekbar
     */
    private void updateSeekBar() {
        // Skipped while paused, so the bar and label keep the last position shown.
        if (videoView.isPlaying()){
            int progress = (videoView.getCurrentPosition() * 100) / videoView.getDuration();
            seekBar.setProgress(progress);
            // Set current time position
            currentTime.setText(stringForTime(videoView.getCurrentPosition()));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // The videoView check keeps a start before the view exists from touching views; visibility
        // alone is not enough.
        if (isVisible && videoView != null) {
            startVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        // onStart plays it again while the page is visible
        if (videoView != null) {
            resetVideo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        this.isVisible = isFragmentVisible;
        if (this.isVisible && isStarted) {
            if (videoView != null) {
                startVideo();
            }
        } else {
            if (videoView != null) {
                resetVideo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetVideo();
    }
}
