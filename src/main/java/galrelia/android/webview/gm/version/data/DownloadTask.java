/*
 * Downloads one media file over HTTP on an AsyncTask worker thread and reports progress,
 * completion, cancellation or failure through a single DownloadListener. doInBackground picks a
 * storage route. Below API 30, or under legacy external storage, it writes a plain file under
 * DCIM/Camera; otherwise it inserts a MediaStore row and streams into the URI that insert returns.
 * Both routes share one copy loop, which polls a volatile flag that cancel() sets from another
 * thread. Listener methods run on the worker thread, so UI work must be moved to the main thread
 * by the receiver.
 */
package galrelia.android.webview.gm.version.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import galrelia.android.webview.gm.version.utilities.AppUtils;

/**
 * Async task broker class for doing asynchronous downloads via HTTP.
 * Download can be tracked by implementing one listener
 */
public class DownloadTask extends AsyncTask<Object, Integer, Void> {
    public interface DownloadListener {
        void onDownloadProgressChanged(double progress);
        void onDownloadCompleted(String path);
        void onDownloadCancelled();
        void onDownloadFailed();
    }
    /**
     * Written by cancel() on another thread and read inside the copy loop; volatile makes that
     * write visible to the worker without locking.
     */
    private volatile boolean interceptFlag;
    private PostContent postContent;
    private DownloadListener listener;

    public DownloadTask(PostContent postContent, DownloadListener listener) {
        this.postContent = postContent;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // The short-circuit means isExternalStorageLegacy is only evaluated when SDK_INT is 30 or
        // more.
        boolean isLegacy = Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageLegacy();
        if (isLegacy) {
            String direct_path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
            // srcId becomes the file name, so srcId "clip.mp4" lands in DCIM/Camera/clip.mp4;
            // FileOutputStream truncates an existing file of that name.
            String file_path = direct_path + postContent.srcId;
            try {
                URL url = new URL(postContent.srcUrl); // Create Download URl
                HttpURLConnection c = (HttpURLConnection) url.openConnection(); // Open Connection
                c.connect(); // connect the URL Connection
                // getContentLength returns -1 when the server sends no length, which disables
                // progress reporting below.
                int fileLength = c.getContentLength();
                InputStream in = c.getInputStream();

                //If File is not present create directory
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(direct_path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                // Created regardless of mount state because FileOutputStream throws
                // FileNotFoundException, an IOException, when the directory is missing, which
                // would end in onDownloadFailed.
                File file = new File(direct_path);
                if (!file.exists()) {
                    file.mkdirs();
                }

                File file_save = new File(file_path);
                FileOutputStream fos = new FileOutputStream(file_save);//Here is your file path and name

                int len1 = 0;
                byte[] buf = new byte[1024];
                int total = 0;
                int count = 0;
                boolean isSuccessed = true;
                // progress is reported every fifth read, including the final end-of-stream read
                while (true) {
                    len1 = in.read(buf);
                    total += len1;
                    // with no Content-Length the size is unknown, so no progress is reported
                    if (count++ % 5 == 0 && fileLength > 0) {
                        // Example: with fileLength 10240 and every read filling the 1024-byte
                        // buffer, the first read publishes 10 and reports 0.1, and the sixth
                        // publishes 60 and reports 0.6; the int cast truncates the percent.
                        publishProgress((int) ((total / (float) fileLength) * 100));
                        listener.onDownloadProgressChanged(total / (float) fileLength);
                    }
                    if (len1 <= 0) {
                        break;
                    }
                    fos.write(buf, 0, len1);
                    // Checked after each write, so up to one more buffer is written after cancel()
                    // before the loop stops.
                    if (interceptFlag) {
                        isSuccessed = false;
                        break;
                    }

                }
                fos.close();
                in.close();
                // Cancellation wins over completion: once the flag is set, only
                // onDownloadCancelled fires, even if the whole body was already read.
                if (interceptFlag) {
                    listener.onDownloadCancelled();
                } else {
                    if (isSuccessed) {
                        listener.onDownloadCompleted(file_path);
                    }
                }
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException, so it has to be caught first; a null
                // or unparseable srcUrl ends here.
                e.printStackTrace();
                listener.onDownloadFailed();

            } catch (IOException e) {
                e.printStackTrace();
                listener.onDownloadFailed();
            }
        }else if (Build.VERSION.SDK_INT >= 30){
            //This use "scoped storage"
            try{
                // Reached only when SDK_INT is 30 or more and storage is not legacy. The
                // connection opens before any MediaStore row exists, so a bad URL fails without
                // creating an entry.
                URL url = new URL(postContent.srcUrl); // Create Download URl
                HttpURLConnection c = (HttpURLConnection) url.openConnection(); // Open Connection
                c.connect(); // connect the URL Connection
                int fileLength = c.getContentLength();
                InputStream in = c.getInputStream();

                // Add to MediaStore using the ContentResolver
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, postContent.srcId);
                // Any type other than PICTURE_TYPE is saved as MP4 under Movies; pictures are
                // labelled JPEG under Pictures whatever the URL's extension.
                if (postContent.type == PostContent.PICTURE_TYPE){
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }else{
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                }
                // Get the ContentResolver
                ContentResolver contentResolver = AppUtils.mainActivity.getContentResolver();
                // Insert the fileData into the designate content directory
                Uri uri = null;
                if (postContent.type == PostContent.PICTURE_TYPE) {
                    uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }else{
                    uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }

                // insert can return null; turning that into an IOException routes it to the same
                // onDownloadFailed path.
                if (uri == null) {
                    throw new IOException("MediaStore refused the entry");
                }
                OutputStream os = contentResolver.openOutputStream(uri);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);

                int len1 = 0;
                byte[] buf = new byte[1024];
                int total = 0;
                int count = 0;
                boolean isSuccessed = true;
                // progress is reported every fifth read, including the final end-of-stream read
                while (true) {
                    len1 = in.read(buf);
                    total += len1;
                    // with no Content-Length the size is unknown, so no progress is reported
                    if (count++ % 5 == 0 && fileLength > 0) {
                        publishProgress((int) ((total / (float) fileLength) * 100));
                        listener.onDownloadProgressChanged(total / (float) fileLength);
                    }
                    if (len1 <= 0) {
                        break;
                    }
                    // close() below flushes what the buffer still holds, so it has to run before
                    // completion is reported.
                    bufferedOutputStream.write(buf, 0, len1);
                    if (interceptFlag) {
                        isSuccessed = false;
                        break;
                    }

                }
                bufferedOutputStream.close();
                in.close();
                if (interceptFlag) {
                    listener.onDownloadCancelled();
                } else {
                    if (isSuccessed) {
                        listener.onDownloadCompleted(uri.toString());
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                listener.onDownloadFailed();
            } catch (IOException e) {
                e.printStackTrace();
                listener.onDownloadFailed();
            }
        }
        return null;
    }

    /**
     * Only raises the flag, and the worker notices it after its next write. This is an overload of
     * AsyncTask.cancel(boolean) and does not call it.
     */
    public void cancel() {
        interceptFlag = true;
    }
}
