/*
 * Shows the saved posts in a three-column grid, plus a bar that reports active downloads.
 * onCreateView binds the views and sets up the grid, then loads data if the activity is still
 * alive. reloadData builds a new SavedAdapter from SavedManager each time and wires it to
 * MainActivity's click listener. updateDownloading reads MediaDownloadManager's list to set the
 * download count, the bar's visibility and an error icon.
 */
package galrelia.android.webview.gm.version.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.gmwebview.R;

import java.util.List;

import galrelia.android.webview.gm.version.activities.DownloadingActivity;
import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.utilities.Report;

public class SavedFragment extends Fragment {
    private RecyclerView recyclerView;
    private SavedAdapter savedAdapter;
    private ImageView emptyView;

    private FrameLayout downloadingIndicator;
    private LinearLayout downloadingButton;
    private TextView downloadingTextView;
    private ImageView downloadingError;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved, container, false);
        downloadingIndicator = root.findViewById(R.id.downloading_indicator);
        downloadingButton = root.findViewById(R.id.downloading_button);
        // The click does nothing unless the fragment is attached to a context; otherwise it logs
        // the click and opens the downloading screen.
        downloadingButton.setOnClickListener(v -> {
            if (SavedFragment.this.getContext() != null) {
                Report.report(SavedFragment.this.getContext(), "downloading_click");
                DownloadingActivity.intentStart(SavedFragment.this.getContext());
            }
        });
        downloadingTextView = root.findViewById(R.id.downloading_text_view);
        downloadingError = root.findViewById(R.id.downloading_error);
        emptyView = root.findViewById(R.id.saved_empty);
        recyclerView = root.findViewById(R.id.saved_recycler);
        // The grid has three spans to match SavedAdapter's span lookup, where cards take one span
        // and the banner takes three.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        if (getActivity() != null && !getActivity().isDestroyed()) {
            reloadData();
        }
        return root;
    }

    // 刷新数据
    public void reloadData() {
        SavedManager manager = SavedManager.getManager(getActivity());
        // A null list leaves the current adapter and the empty view unchanged.
        if (manager.getSavedPostContents() != null) {
            // 重新加载列表后需要原来的保存数据失效
            if (savedAdapter != null) {
                // The old adapter's handlers check for a null listener, so clearing it stops stale
                // cards from reporting clicks or selection.
                savedAdapter.setListener(null);
            }
            if (recyclerView != null) {
                // A new adapter is created only when the host is a MainActivity with a listener.
                // Otherwise the previous adapter stays attached, now without a listener.
                if (getActivity() != null && getActivity() instanceof MainActivity &&
                        ((MainActivity) getActivity()).getSavedAdapterClickListener() != null) {
                    this.savedAdapter = new SavedAdapter(getActivity(), manager.getSavedPostContents(),
                            ((MainActivity) getActivity()).getSavedAdapterClickListener());
                    recyclerView.setAdapter(savedAdapter);
                    savedAdapter.notifyDataSetChanged();
                }
                // The empty image follows the saved count even when the adapter was not replaced.
                if (manager.getSavedPostContents().size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void updateDownloading() {
        if (getContext() != null) {
            List<MediaDownloadManager.DownloadMedia> list = MediaDownloadManager.getManager(getContext()).getDownloadMedias();
            if (downloadingIndicator != null) {
                // The bar is shown while any download entry exists, and its visibility is only
                // changed when it differs.
                int visibility = list.size() > 0 ? View.VISIBLE : View.GONE;
                if (downloadingIndicator.getVisibility() != visibility) {
                    downloadingIndicator.setVisibility(visibility);
                }
            }
            if (downloadingTextView != null) {
                // With two entries the text reads as the downloading label followed by "(2)".
                downloadingTextView.setText(getContext().getResources().getString(R.string.l_downloading) + "(" + list.size() + ")");
            }
            boolean hasError = false;
            for (MediaDownloadManager.DownloadMedia media : list) {
                // One failed entry is enough to show the error icon.
                if (media.downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL) {
                    hasError = true;
                    break;
                }
            }
            if (downloadingError != null) {
                // The error icon is cleared again when no entry has failed.
                downloadingError.setVisibility(hasError ? View.VISIBLE : View.GONE);
            }
        }
    }

    public SavedAdapter getSavedAdapter() {
        // Returns null until reloadData has built the first adapter.
        return this.savedAdapter;
    }
}
