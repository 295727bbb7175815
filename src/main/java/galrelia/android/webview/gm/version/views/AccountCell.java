/*
 * Builds one row of the account drawer. For a stored account the row shows the name and avatar,
 * and for the current account only it also shows highlighted colours and a logout icon. For a null
 * account the row shows the add-account entry instead. Each call to inflater() inflates a fresh
 * row. A tap on the account area passes the account to MainActivity.drawerLeftAccountChange, so
 * the context must be that activity.
 */
package galrelia.android.webview.gm.version.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.example.gmwebview.R;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;

public class AccountCell {

    private Context context;
    private AccountManager.Account account;
    private View view;

    private LinearLayout accountAdd;

    private FrameLayout accountOverlay;
    private ImageView accountAvatar;
    private TextView accountName;
    private ImageView accountLogout;

    public AccountCell(Context context, AccountManager.Account account) {
        this.context = context;
        this.account = account;
    }

    public View inflater() {
        // The row is inflated with no parent, so it has no layout params until the ones built
        // below are set.
        view = LayoutInflater.from(context).inflate(R.layout.account_cell, null);
        // The height is 56 dp converted to pixels with densityDpi / 160. At 480 dpi that is 56 *
        // 480 / 160 = 168 px, and multiplying before dividing keeps the integer ratio from
        // truncating.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                56 * context.getResources().getDisplayMetrics().densityDpi / 160);
        // The 10 dp bottom margin spaces the rows, for example 10 * 480 / 160 = 30 px at 480 dpi.
        params.setMargins(0, 0, 0, 10 * context.getResources().getDisplayMetrics().densityDpi / 160);
        view.setLayoutParams(params);

        accountAdd = view.findViewById(R.id.account_add);

        accountOverlay = view.findViewById(R.id.account_overlay);
        // The cast throws unless the context is a MainActivity. The overlay is hidden for a null
        // account, so in practice the tap passes a stored account.
        accountOverlay.setOnClickListener(view -> {
            ((MainActivity) context).drawerLeftAccountChange(account);
        });

        accountAvatar = view.findViewById(R.id.account_avatar);
        accountName = view.findViewById(R.id.account_name);
        accountLogout = view.findViewById(R.id.account_logout);
        if (account != null) {
            accountOverlay.setVisibility(View.VISIBLE);
            accountAdd.setVisibility(View.GONE);
            // The row is highlighted only when both ids are non-null and have equal content. A
            // null id on either side gives the normal look.
            if (AccountManager.getInstance().getCurrentAccount() != null &&
                    AccountManager.getInstance().getCurrentAccount().id != null &&
                    account.id != null &&
                    account.id.contentEquals(AccountManager.getInstance().getCurrentAccount().id)) {
                accountOverlay.setBackgroundResource(R.drawable.drawer_account_bg_highlighted);
                accountAvatar.setBackgroundResource(R.drawable.account_icon_bg_highlighted);
                accountName.setTextColor(ContextCompat.getColor(context, R.color.account_highlighted));
                accountName.setText(account.name);

                accountLogout.setVisibility(View.VISIBLE);
            } else {
                accountOverlay.setBackgroundResource(R.drawable.drawer_account_bg_normal);
                accountAvatar.setBackgroundResource(R.drawable.account_icon_bg_normal);
                accountName.setTextColor(ContextCompat.getColor(context, R.color.account_normal));
                accountName.setText(account.name);

                accountLogout.setVisibility(View.GONE);
            }
            // The avatar is loaded through AppUtils.mainActivity rather than the row's context,
            // and it is skipped when that activity is destroyed or the avatar string is null or
            // empty. In that case the background set above stays visible.
            if (account.avatar != null && account.avatar.length() > 0 && !AppUtils.mainActivity.isDestroyed()) {
                Glide.with(AppUtils.mainActivity).load(account.avatar).circleCrop().into(accountAvatar);
            }
        } else {
            // A null account stands for the add-account entry.
            accountAdd.setVisibility(View.VISIBLE);
            accountOverlay.setVisibility(View.GONE);
        }

        return view;
    }
}
