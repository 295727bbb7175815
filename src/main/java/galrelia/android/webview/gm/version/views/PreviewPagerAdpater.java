/*
 * Shows saved posts as swipeable pages, one PostFragment per post, from a copied list taken from
 * SavedManager. The list is copied again on each notifyDataSetChanged, so the page count only
 * changes when a refresh is requested. Each post fragment gets this adapter, which holds the
 * VideoFragmentListener for delete and share actions.
 */
package galrelia.android.webview.gm.version.views;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;

public class PreviewPagerAdpater extends FragmentStatePagerAdapter {
    private List<PostContent> postContents;
    private Context ctx;
    private VideoFragmentListener listener;

    public PreviewPagerAdpater(@NonNull FragmentManager fm, Context ctx, VideoFragmentListener listener) {
        super(fm);
        this.ctx = ctx;
        SavedManager manager = SavedManager.getManager(ctx);
        // The copy keeps getCount fixed between refreshes, even if the manager's list changes.
        this.postContents = new ArrayList<>(manager.getSavedPostContents());
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        SavedManager manager = SavedManager.getManager(ctx);
        // The snapshot must be replaced before calling super, because the pager reads getCount
        // during the refresh.
        this.postContents = new ArrayList<>(manager.getSavedPostContents());
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PostFragment getItem(int position) {
        // A position past the end returns an empty PostFragment instead of throwing.
        if (position < postContents.size()) {
            return new PostFragment(this, postContents.get(position));
        }
        return new PostFragment();
    }

    @Override
    public int getCount() {
        return postContents.size();
    }

    public void setListener(VideoFragmentListener listener) {
        this.listener = listener;
    }

    public VideoFragmentListener getListener() {
        return listener;
    }

    // 使pagerAdapter可以刷新数据
    @Override
    public int getItemPosition(Object object) {
        // Because every page reports POSITION_NONE, every fragment is dropped and rebuilt on each
        // refresh, including pages whose post did not change.
        return POSITION_NONE;
    }

    public interface VideoFragmentListener {
        void onVideoFragmentDeleteVideo(String srcId);
        void onVideoFragmentShareVideo(String path);
    }
}
