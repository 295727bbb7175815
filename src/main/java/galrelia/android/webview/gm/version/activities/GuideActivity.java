/*
 * Shows guide pages in a ViewPager with a row of CheckBox indicators. The caller passes a from
 * value through an intent extra, which is handed to GuideFragmentAdapter; its getCount decides how
 * many indicators stay visible. Selecting a page checks only the indicator at that index.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.GuideFragmentAdapter;

public class GuideActivity extends AppCompatActivity {
    /**
     * Intent extra key shared by intentStart and onCreate; a missing extra reads as 0, the same as
     * the field's default.
     */
    private static final String EXTRA_GUIDE_FROM = "EXTRA_GUIDE_FROM";
    private FrameLayout statusBarPlaceholder;

    private ViewPager guidePager;
    private GuideFragmentAdapter guideAdapter;
    private LinearLayout guidePagerIndicator;

    private int from = 0;

    public static void intentStart(Context context, int from) {
        try {
            // Same enclosing-class lookup as the other screens; exceptions are only printed.
            Class<?> cls = Class.forName(new Object(){}.getClass().getEnclosingClass().getName());
            Intent intent = new Intent(context, cls);
            intent.putExtra(EXTRA_GUIDE_FROM, from);
            AppUtils.launchApp(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        int statusBarHeight = 0;
        // If the platform status bar dimension is not found, the placeholder height stays 0.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
        statusBarPlaceholder.getLayoutParams().height = statusBarHeight;

        guidePager = findViewById(R.id.guide_viewpager);
        guidePagerIndicator = findViewById(R.id.guide_page_indicator);

        from = getIntent().getIntExtra(EXTRA_GUIDE_FROM, 0);
        guideAdapter = new GuideFragmentAdapter(getSupportFragmentManager(), this, from);

        // The indicator views come from the layout, so their number caps what can be shown: with 5
        // indicator views and 3 pages, indices 0-2 stay visible and 3-4 are gone, and pages past
        // the fifth get no indicator.
        int indicatorCount = guidePagerIndicator.getChildCount();
        for (int i = 0; i < indicatorCount; i++) {
            if (i < guideAdapter.getCount()) {
                guidePagerIndicator.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                guidePagerIndicator.getChildAt(i).setVisibility(View.GONE);
            }
        }
        // Converts a 12 dp margin to pixels, multiplying before dividing to keep precision: 12 *
        // 420 / 160 = 31, not 12 * 2 = 24.
        guidePager.setPageMargin(12 * getResources().getDisplayMetrics().densityDpi / 160);
        // Keeps up to three pages on each side alive, so the pages of a short guide are not
        // recreated while swiping.
        guidePager.setOffscreenPageLimit(3);
        guidePager.setAdapter(guideAdapter);
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int indicatorCount = guidePagerIndicator.getChildCount();
                for (int i = 0; i < indicatorCount; i++) {
                    // The cast expects each indicator child within the page count to be a
                    // CheckBox; the hidden ones beyond it are skipped.
                    if (i < guideAdapter.getCount()) {
                        CheckBox check = (CheckBox)guidePagerIndicator.getChildAt(i);
                        check.setChecked(position == i);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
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

    public void navBackDidTap(View v) {
        this.finish();
    }
}
