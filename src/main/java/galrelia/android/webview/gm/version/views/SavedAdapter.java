/*
 * Builds a three-column grid of saved posts, with an optional full-width banner ad placed first.
 * The constructor fills items: the banner from AdManager if one exists, then one wrapper per post.
 * getItemViewType decides the holder type and the span lookup decides the width. In edit mode,
 * checkedSrcIdSet holds the ticked srcIds and is shared by the check buttons, long clicks and
 * selectAll. updateCheckState reports whether all posts are ticked by comparing the set size to
 * the post count.
 */
package galrelia.android.webview.gm.version.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.gmwebview.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.data.PostContent;

public class SavedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface SavedAdapterClickListener {
        void onCardClick(int index, String srcId);
        void onCardLongClick(int index, String srcId);
        void onCardAllSelected(boolean isAllSelected);
    }

    /**
     * Holds one grid entry, either a post or an ad; when postContent is set, getItemViewType
     * ignores viewType.
     */
    private class ItemWrap {
        // 缓存的帖子
        PostContent postContent;
        // 广告
        UnifiedNativeAd ad;
        // 视图类型
        int viewType;

        ItemWrap() {
        }

        ItemWrap(PostContent postContent) {
            this.postContent = postContent;
            this.viewType = VIEW_TYPE.VIEW_TYPE_SAVED_CARD.ordinal();
        }

        ItemWrap(UnifiedNativeAd ad, int viewType) {
            this.ad = ad;
            this.viewType = viewType;
        }
    }

    /**
     * Each constant's ordinal() is used as the RecyclerView view-type int, both when types are
     * reported and when holders are created.
     */
    public enum VIEW_TYPE {
        /**
         * 普通视图.
         */
        VIEW_TYPE_SAVED_CARD,

        /**
         * 广告视图.
         */
        VIEW_TYPE_AD_CARD,

        /**
         * banner类型广告, 占一行放到 3列中.
         */
        VIEW_TYPE_AD_BANNER
    }

    private Context ctx;
    // 需要展示的 items
    private List<ItemWrap> items;
    // 原始的内容列表
    private List<PostContent> postContents;
    // 点击事件
    private SavedAdapterClickListener listener;
    // 是否为编辑模式
    private boolean editMode;
    /**
     * Holds ticked posts by srcId, so ticking the same id twice keeps one entry. It is emptied by
     * exitEditMode and by selectAll(false).
     */
    private HashSet<String> checkedSrcIdSet;

    public SavedAdapter(Context ctx, List<PostContent> postContents, SavedAdapterClickListener listener) {
        this.ctx = ctx;
        // selectAll and the all-selected check use this list, not items, so the banner never
        // counts as a selectable entry.
        this.postContents = new ArrayList<>(postContents);
        this.listener = listener;
        this.checkedSrcIdSet = new HashSet<>();
        items = new ArrayList<>();
        // A banner at index 0 shifts every post down by one. For example, with a banner the first
        // post is at position 1, and that position is what onCardClick receives.
        UnifiedNativeAd ad0 = AdManager.getManager(ctx).getBannerAd();
        if (ad0 != null) {
            // 添加放到一行中的 banner 广告
            items.add(new ItemWrap(ad0, VIEW_TYPE.VIEW_TYPE_AD_BANNER.ordinal()));
        }
        // 添加缓存的帖子
        this.postContents.forEach(content -> items.add(new ItemWrap(content)));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Without a GridLayoutManager no span lookup is installed, so every item uses the
        // manager's default size.
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = ((GridLayoutManager) manager);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 对 item 宽度进行处理
                    return (getItemViewType(position) == VIEW_TYPE.VIEW_TYPE_SAVED_CARD.ordinal()
                            || getItemViewType(position) == VIEW_TYPE.VIEW_TYPE_AD_CARD.ordinal()) ? 1 : 3;
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE.VIEW_TYPE_SAVED_CARD.ordinal()) {
            View view = inflater.inflate(R.layout.card_saved, parent, false);
            return new SavedCardViewHolder(view);
        } else if (viewType == VIEW_TYPE.VIEW_TYPE_AD_CARD.ordinal()) {
            View view = inflater.inflate(R.layout.card_ad_saved, parent, false);
            return new AdCardViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.banner_ad_saved, parent, false);
            return new AdBannerViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SavedCardViewHolder) {
            SavedCardViewHolder holder0 = (SavedCardViewHolder) holder;
            if (position < items.size()) {
                PostContent postContent = items.get(position).postContent;
                // Videos show the play overlay and are loaded with asBitmap, so Glide
                // gives a still image.
                if (postContent.type == PostContent.VIDEO_TYPE) {
                    holder0.play.setVisibility(View.VISIBLE);
                    if (postContent.path.startsWith("content://")) { // content:// 形式的本地文件
                        Glide.with(this.ctx).asBitmap().load(Uri.parse(postContent.path)).into(holder0.imageView);
                    } else { // 普通文件路径
                        Glide.with(this.ctx).asBitmap().load(Uri.fromFile(new File(postContent.path))).into(holder0.imageView);
                    }
                } else {
                    holder0.play.setVisibility(View.INVISIBLE);
                    if (postContent.path.startsWith("content://")) {
                        // Images use the same path rule as videos but without asBitmap.
                        Glide.with(this.ctx).load(Uri.parse(postContent.path)).into(holder0.imageView);
                    } else {
                        Glide.with(this.ctx).load(Uri.fromFile(new File(postContent.path))).into(holder0.imageView);
                    }
                }
                // 处理编辑模式
                if (this.editMode) {
                    holder0.checkButton.setVisibility(View.VISIBLE);
                    // Tapping the check button toggles this srcId and redraws only this card's
                    // icon, without rebinding the other cards.
                    holder0.checkButton.setOnClickListener(v -> {
                        if (checkedSrcIdSet.contains(postContent.srcId)) {
                            checkedSrcIdSet.remove(postContent.srcId);
                        } else {
                            checkedSrcIdSet.add(postContent.srcId);
                        }
                        updateCheckState(holder0, postContent.srcId);
                    });
                    // The icon is set on every bind because a recycled holder still shows the
                    // state of its previous post.
                    updateCheckState(holder0, postContent.srcId);
                } else {
                    holder0.checkButton.setVisibility(View.GONE);
                }
                holder0.imageView.setOnClickListener(v -> {
                    if (this.listener != null) {
                        // position is captured at bind time and counts the banner row if one is
                        // present.
                        this.listener.onCardClick(position, postContent.srcId);
                    }
                });
                holder0.imageView.setOnLongClickListener(v -> {
                    // A long press ticks or unticks the card first, so the card that started edit
                    // mode is already ticked. Returning true consumes the press, so no normal
                    // click follows it.
                    checkClick(holder0, postContent.srcId);
                    if (this.listener != null) {
                        this.listener.onCardLongClick(position, postContent.srcId);
                        // Edit mode is entered only when a listener is set. enterEditMode rebinds
                        // every card, so all check buttons appear.
                        enterEditMode();
                    }
                    return true;
                });
            }
        } else if (holder instanceof AdCardViewHolder) {
            // 先忽略
        } else if (holder instanceof AdBannerViewHolder) {
            AdBannerViewHolder holder0 = (AdBannerViewHolder) holder;
            if (holder0.templateView != null) {
                // The ad comes from the same wrapper that getItemViewType mapped to the banner
                // type.
                UnifiedNativeAd ad = items.get(position).ad;
                if (ad != null) {
                    // A colour with alpha 0x00 gives the ad template a fully transparent
                    // background.
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(0x00FFFFFF)).build();
                    holder0.templateView.setStyles(styles);
                    holder0.templateView.setNativeAd(ad);
                }
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        ItemWrap item = items.get(position);
        if (item.postContent != null) {
            return VIEW_TYPE.VIEW_TYPE_SAVED_CARD.ordinal();
        } else {
            return item.viewType;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    public void enterEditMode() {
        this.editMode = true;
        // Rebinding all items applies the new mode to cards that are already on screen.
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        this.editMode = false;
        // The selection is cleared before rebinding, so no card keeps a ticked icon after edit
        // mode ends.
        this.checkedSrcIdSet.clear();
        notifyDataSetChanged();
    }

    public void selectAll(boolean selectAllChecked) {
        if (selectAllChecked) {
            // Each post's srcId is added, and ids that are already present are ignored. The rebind
            // that follows calls updateCheckState for each bound card, which reports the new
            // all-selected state.
            postContents.forEach(content -> checkedSrcIdSet.add(content.srcId));
        } else {
            checkedSrcIdSet.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same toggle as the check button, so a long press and a check tap change the set in
     * the same way.
     */
    public void checkClick(SavedCardViewHolder holder, String srcId) {
        if (checkedSrcIdSet.contains(srcId)) {
            checkedSrcIdSet.remove(srcId);
        } else {
            checkedSrcIdSet.add(srcId);
        }
        updateCheckState(holder, srcId);
    }

    public void updateCheckState(SavedCardViewHolder holder, String srcId) {
        if (checkedSrcIdSet.contains(srcId)) {
            holder.checkImageView.setImageResource(R.drawable.checkbox_checked);
        } else {
            holder.checkImageView.setImageResource(R.drawable.checkbox_normal);
        }
        if (listener != null) {
            // For example, with four posts and four ids in the set, the listener gets true; three
            // ids gives false. This runs on each check-button bind and toggle, so the listener may
            // receive the same value repeatedly.
            if (checkedSrcIdSet.size() == postContents.size()) {
                listener.onCardAllSelected(true);
            } else {
                listener.onCardAllSelected(false);
            }
        }
    }

    public void setListener(SavedAdapterClickListener listener) {
        this.listener = listener;
    }

    public HashSet<String> getCheckedSrcIdSet() {
        // Returns the live set, not a copy, so a caller's changes alter this adapter's selection.
        return this.checkedSrcIdSet;
    }

    public class SavedCardViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView play;
        ImageView checkImageView;
        FrameLayout checkButton;

        public SavedCardViewHolder(@NonNull View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.image);
            this.play = itemView.findViewById(R.id.play);
            this.checkImageView = itemView.findViewById(R.id.card_check_state);
            this.checkButton = itemView.findViewById(R.id.card_check);
        }
    }

    public class AdBannerViewHolder extends RecyclerView.ViewHolder {
        TemplateView templateView;

        public AdBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            this.templateView = itemView.findViewById(R.id.my_template);
        }
    }

    /**
     * Nothing is bound to this holder, because onBindViewHolder leaves ad cards untouched.
     */
    public class AdCardViewHolder extends RecyclerView.ViewHolder {
        public AdCardViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
