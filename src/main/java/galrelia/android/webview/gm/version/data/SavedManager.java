/*
 * Keeps saved posts in step across the Room posts table, an in-memory list and a set of saved
 * source ids, and deletes the matching media from device storage. One shared instance is made from
 * the first context passed to getManager. Its constructor loads every row, drops rows whose media
 * is gone, then fills the list and the set. Saving and deleting write to the database first, then
 * update the list and set, then broadcast SAVED_RELOAD_ACTION through the current context so
 * listeners can reload.
 */
package galrelia.android.webview.gm.version.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.room.Room;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SavedManager {

    public static String SAVED_RELOAD_ACTION = "saved.fragment.reload";

    private static SavedManager mgr = null;
    /**
     * Later calls keep the same instance but swap in the newest context, which later broadcasts
     * and file deletions then use.
     */
    public static SavedManager getManager(Context ctx) {
        if (mgr == null) {
            mgr = new SavedManager(ctx);
        } else {
            //update context
            mgr.ctx = ctx;
        }
        return mgr;
    }

    private final AppDatabase db;
    private HashSet<String> mSavedSet;
    private List<PostContent> mSavedPostContents;

    private Context ctx;

    public SavedManager(Context ctx) {
        if (ctx != null) {
            this.ctx = ctx;
        }

        String databaseName = "posts.db";
        // Main-thread queries are allowed, so each DAO call in this class runs on the caller's
        // thread, including the full table read below.
        db = Room.databaseBuilder(ctx.getApplicationContext(), AppDatabase.class, databaseName)
                .allowMainThreadQueries()
                .build();

        mSavedSet = new HashSet<>();
        mSavedPostContents = db.postContentDao().getPostContents();
        //check media path exist or not
        checkExist(mSavedPostContents);
        // Reversing after the missing-media pass turns the query order backwards. This matches
        // savedPostContent, which puts new items at index 0.
        Collections.reverse(mSavedPostContents);
        mSavedPostContents.forEach((savedContent) -> {
            // Only non-empty source ids from loaded rows go into the set, so an empty id is not
            // reported as saved on account of stored data.
            if (savedContent.srcId.length() > 0) {
                mSavedSet.add(savedContent.srcId);
            }
        });
    }

    public boolean didSavedPostContent(String id) {
        return mSavedSet.contains(id);
    }

    /**
     * Sets the path before the insert so the row and the cached object both carry it. The cached
     * object keeps the id it had, since the insert reports no new id back.
     */
    public void savedPostContent(PostContent content, String path) {
        content.path = path;

        db.postContentDao().addPostContent(content);
        mSavedPostContents.add(0, content);
        mSavedSet.add(content.srcId);

        updateDatasource();
    }

    public void deletePostContents(HashSet<String> ids) {
        db.postContentDao().deletePostContents(ids);

        // Matches are collected first and removed afterwards, because removing from
        // mSavedPostContents while the for-each loop walks it would throw
        // ConcurrentModificationException.
        ArrayList<PostContent> deleteContents = new ArrayList<>();

        for (PostContent c : mSavedPostContents) {
            if (ids.contains(c.srcId)) {
                deleteContents.add(c);
            }
        }
        deleteContents.forEach((c) -> {
            mSavedPostContents.remove(c);
            mSavedSet.remove(c.srcId);

            deleteImage(c.path);
        });

        // The reload broadcast is sent only when the cache held at least one of the ids, even
        // though the database delete already ran for all of them.
        if (deleteContents.size() > 0) {
            updateDatasource();
        }
    }

    public void deletePostContent(String id) {
        HashSet<String> ids = new HashSet<>();
        ids.add(id);
        deletePostContents(ids);
    }

    public void updateDatasource() {
        Intent broadCast = new Intent();
        broadCast.setAction(SAVED_RELOAD_ACTION);
        ctx.sendBroadcast(broadCast);
    }

    /**
     * Returns the live cached list, so callers see later saves and deletions.
     */
    public List<PostContent> getSavedPostContents() {
        return mSavedPostContents;
    }

    public PostContent getSavedContent(String srcId) {

        if (mSavedPostContents != null) {
            for (PostContent c : mSavedPostContents) {
                // Linear scan that returns the first post whose srcId has the same characters, or
                // null when none match.
                if (c.srcId.contentEquals(srcId)) {
                    return c;
                }
            }
        }
        return null;
    }

    /// delete image
    public void deleteImage(String filePath) {
        if (ctx != null) {
            if (filePath.startsWith("content://")) {
                Uri fileUri = Uri.parse(filePath);
                try {
                    ctx.getContentResolver().delete(fileUri, null, null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                //lets tell the gallery
                final Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(fileUri);
                ctx.sendBroadcast(intent);
            } else {
                ContentResolver resolver = ctx.getContentResolver();
                // Looks up the image row whose DATA column equals the path. If there is none, the
                // same lookup is tried among videos. Only the first matching row is deleted.
                Cursor cursor = MediaStore.Images.Media.query(resolver,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{ MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=?",
                        new String[]{ filePath },
                        null);
                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                    Uri fileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    try {
                        // A failed delete, such as media another app owns, is only logged.
                        ctx.getContentResolver().delete(fileUri, null, null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Cursor videoCursor = MediaStore.Images.Media.query(resolver,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{ MediaStore.Video.Media._ID },
                            MediaStore.Video.Media.DATA + "=?",
                            new String[]{ filePath },
                            null);

                    if (videoCursor.moveToFirst()) {
                        @SuppressLint("Range") long id = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.MediaColumns._ID));

                        Uri fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                        try {
                            ctx.getContentResolver().delete(fileUri, null, null);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    videoCursor.close();
                }
                cursor.close();
                //lets tell the gallery
                final Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                // The scan broadcast carries a file URI built from the path, whether or not a row
                // was found.
                Uri fileUri = Uri.fromFile(new File(filePath));
                intent.setData(fileUri);
                ctx.sendBroadcast(intent);
            }
        }
    }

    /**
     * True only when the URI resolves to a row whose DATA path names an existing file. No context,
     * a null cursor or no row all give false.
     */
    private boolean chkImgUri(Uri fileUri) {
        boolean ret = false;
        if (ctx != null) {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = resolver.query(fileUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int path = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String absolutePath = cursor.getString(path);
                    File f = new File(absolutePath);
                    ret = f.exists();
                }
                cursor.close();
            }
        }
        return ret;
    }

    private void checkExist(List<PostContent> contents) {
        HashSet<String> deleteContentIds = new HashSet<>();
        List<PostContent> deleteContents = new ArrayList<>();
        contents.forEach((content) -> {
            try {
                String path = content.path;
                boolean extisted = false;
                if (path.startsWith("content://")) {
                    Uri fileUri = Uri.parse(path);
                    extisted = chkImgUri(fileUri);
                } else {
                    File f = new File(path);
                    extisted = f.exists();
                }
                if (!extisted) {
                    ///remove this record
                    deleteContents.add(content);
                    deleteContentIds.add(content.srcId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Missing posts are removed in place from the passed list, which is the constructor's
        // cache, and deleted from the database by srcId.
        if (deleteContents.size() > 0) {
            deleteContents.forEach((removeItem) -> {
                contents.remove(removeItem);
            });
            db.postContentDao().deletePostContents(deleteContentIds);
        }
    }
}
