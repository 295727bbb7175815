package galrelia.android.webview.gm.version.views;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * MainActivity's three tabs: link, feed and saved, in that order.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    public static final int TAB_LINK = 0;
    public static final int TAB_FEED = 1;
    public static final int TAB_SAVED = 2;

    private NewLinkFragment newLinkFragment = new NewLinkFragment();
    private FeedFragment feedFragment = new FeedFragment();
    private SavedFragment savedFragment = new SavedFragment();

    public MainPagerAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == TAB_FEED) {
            return feedFragment;
        } else if (position == TAB_SAVED) {
            return savedFragment;
        }
        return newLinkFragment;
    }

    /**
     * After the activity is re-created, the fragment manager hands back the restored tabs, which
     * then stand in for the ones made here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof NewLinkFragment) {
            newLinkFragment = (NewLinkFragment) fragment;
        } else if (fragment instanceof FeedFragment) {
            feedFragment = (FeedFragment) fragment;
        } else {
            savedFragment = (SavedFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    public NewLinkFragment getNewLinkFragment() {
        return newLinkFragment;
    }

    public FeedFragment getFeedFragment() {
        return feedFragment;
    }

    public SavedFragment getSavedFragment() {
        return savedFragment;
    }

    public void updateLinkAd() {
        newLinkFragment.updateAd();
    }

    /**
     * A saved tab not yet created loads its data, banner included, when its view is made. A grid
     * in edit mode is left as it is, so the selection stays; the next refresh or reload after edit
     * mode brings the banner.
     */
    public void updateSavedFragment() {
        SavedAdapter adapter = savedFragment.getSavedAdapter();
        if (savedFragment.isAdded() && (adapter == null || !adapter.isEditMode())) {
            savedFragment.reloadData();
        }
    }
}
