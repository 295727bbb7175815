/*
 * Supplies the pages of the how-to guide: each position becomes a GuidePageFragment whose step
 * argument is that position, and the page shows the matching entry of the guide_steps string
 * array. The count is fixed at construction.
 */
package galrelia.android.webview.gm.version.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.example.gmwebview.R;

/**
 * Pages of the how-to guide, one step each. pageCount is the number of pages shown.
 */
public class GuideFragmentAdapter extends FragmentPagerAdapter {
    private final int pageCount;

    public GuideFragmentAdapter(@NonNull FragmentManager fm, Context ctx, int pageCount) {
        // With this behavior only the page on screen is resumed, and the pages beside it stay
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        GuidePageFragment fragment = new GuidePageFragment();
        Bundle args = new Bundle();
        // The page position is passed as the step index, so page 0 shows the first string.
        args.putInt(GuidePageFragment.ARG_STEP, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public static class GuidePageFragment extends Fragment {
        static final String ARG_STEP = "step";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
            int step = requireArguments().getInt(ARG_STEP);
            TextView text = view.findViewById(R.id.guide_step_text);
            // Indexes guide_steps by step, so pageCount must not be larger than the array, or the
            // last pages throw ArrayIndexOutOfBoundsException.
            text.setText(getResources().getStringArray(R.array.guide_steps)[step]);
            return view;
        }
    }
}
