/*
 * Collects a feedback message and posts it as JSON to a feedback endpoint. A text watcher enables
 * the submit button only when the text is non-empty and not all whitespace. Submitting disables
 * input, sends the request asynchronously with OkHttp, and shows a loading dialog. Either callback
 * hops back to the UI thread through AppUtils.mainActivity, removes the dialog, re-enables input
 * and shows a toast, clearing the text only on a 2xx response.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gmwebview.BuildConfig;
import com.example.gmwebview.R;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tech.gujin.toast.ToastUtil;

import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.LoadingDialog;

public class FeedbackActivity extends AppCompatActivity {

    private FrameLayout statusBarPlaceholder;

    private EditText mFeedbackET = null;
    private TextView mButton = null;
    /**
     * Created lazily on first show and set back to null on removal, so each submit gets a fresh
     * dialog.
     */
    private LoadingDialog mLoadingDialog;

    public static void intentStart(Context context) {
        try {
            // Same enclosing-class lookup as the other screens; exceptions are only printed.
            Class<?> cls = Class.forName(new Object(){}.getClass().getEnclosingClass().getName());
            Intent intent = new Intent(context, cls);
            AppUtils.launchApp(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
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

        this.mFeedbackET = findViewById(R.id.feedback_textview);
        this.mButton = findViewById(R.id.submit_sender);

        this.mFeedbackET.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable editable) {
                        int size = editable.length();
                        boolean condition = false;
                        boolean isEmpty = false;
                        // matches needs the whole text to be whitespace, so " a " still counts as
                        // content; an empty string does not match \s+ and is caught by the size
                        // check instead.
                        if (editable.toString().matches("\\s+")) {
                            isEmpty = true;
                        }
                        if (size > 0 && !isEmpty) {
                            condition = true;
                        }
                        FeedbackActivity.this.mButton.setEnabled(condition);
                        if (condition) {
                            FeedbackActivity.this.mButton.setTextColor(0xFF333333);
                        } else {
                            FeedbackActivity.this.mButton.setTextColor(0xFF999999);
                        }
                    }
                    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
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

    public void submitButtonDidTap(View v) {
        // This check accepts all-whitespace text; only the watcher disabling the button after an
        // edit blocks that case.
        if (mFeedbackET.getText().toString().length() > 0) {
            // Both controls stay disabled until a network callback re-enables them, so a second
            // submit cannot start while one is pending.
            mButton.setEnabled(false);
            mFeedbackET.setEnabled(false);
            postMessage(mFeedbackET.getText().toString());
            showLoadingDialog();
        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, this.getResources().getString(R.string.l_sending));
        }
        // Does not show on a finishing activity or show the same dialog twice.
        if (!isFinishing() && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void removeLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void postMessage(String message) {
        // The feedback.url system property overrides the endpoint; otherwise the built-in address
        // is used.
        final String url = System.getProperty("feedback.url", "http://203.0.113.10:10003/sendEmail");
        final JSONObject json = new JSONObject();
        try {
            json.put("app", "com.ins.saver.videodownload");
            // The title carries the current account's name and id when an account is present, else
            // the fixed unlogin marker.
            if (AccountManager.getInstance().getCurrentAccount() != null) {
                json.put("title","com.ins.saver.videodownload " + AccountManager.getInstance().getCurrentAccount().name + " " + AccountManager.getInstance().getCurrentAccount().id);
            } else {
                json.put("title","com.ins.saver.videodownload unlogin");
            }

            // Example text for the message hello: "Version: 1.4.1\nTime:
            // <Date.toString()>\ncontent: hello".
            String news = "Version: " + BuildConfig.VERSION_NAME + "\n";
            news += "Time: " + new Date().toString() + "\n";
            news += "content: " + message;
            json.put("text", news);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),String.valueOf(json));
        Request request = new Request.Builder().url(url).post(body).build();
        // A new client is built for each call; enqueue runs the callbacks on an OkHttp background
        // thread, which is why both paths post their UI work.
        OkHttpClient   mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // no answer at all ends as an answer that is not 2xx does
                AppUtils.mainActivity.runOnUiThread(() -> {
                    removeLoadingDialog();
                    mButton.setEnabled(true);
                    mFeedbackET.setEnabled(true);
                    ToastUtil.show(FeedbackActivity.this.getResources().getString(R.string.l_submit_failure));
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // response.code() stays readable after close, since it comes from the status line
                // and not the body.
                response.close(); // only the code is read
                try {
                    AppUtils.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeLoadingDialog();
                            mButton.setEnabled(true);
                            mFeedbackET.setEnabled(true);
                            // Integer division groups the status: 204 / 100 = 2 is success, while
                            // 302 / 100 = 3 and 500 / 100 = 5 are failure.
                            if (response.code() / 100 == 2) {
                                mFeedbackET.setText(null);
                                ToastUtil.show(FeedbackActivity.this.getResources().getString(R.string.l_submit_success));
                            } else {
                                ToastUtil.show(FeedbackActivity.this.getResources().getString(R.string.l_submit_failure));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
