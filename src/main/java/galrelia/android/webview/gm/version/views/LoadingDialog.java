package galrelia.android.webview.gm.version.views;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog shown while a link is parsed or feedback is sent.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public LoadingDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }
}
