/*
 * Holds one media folder for the gallery: its folder path, display name, the file path used as its
 * thumbnail and a selection flag, filled directly or from the current row of a media cursor.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.List;

public class Album {

    public String bucketName;
    public String bucketPath;
    public String thumbnailPath;
    public boolean selected = false;

    public Album(String bucketPath, String bucketName) {
        this.bucketPath = bucketPath;
        this.bucketName = bucketName;
        thumbnailPath = null;
    }

    @SuppressLint("Range")
    public Album(Cursor cursor) {
        bucketPath = MediaUtils.getBucketPath(cursor);
        bucketName = MediaUtils.getBucketName(cursor);
        // Takes the row's own file as the folder thumbnail; updateThumbnail later overwrites it
        // from the same column.
        thumbnailPath = cursor.getString(cursor.getColumnIndex("_data"));
    }

    public boolean containsBucketPath(List<Album> directories) {
        for (int i=0; i<directories.size(); i++) {
            // The match is by exact string, so "/x/DCIM/" and "/x/DCIM" count as different
            // folders.
            if (directories.get(i).bucketPath.equals(bucketPath)) return true;
        }
        return false;
    }

    @SuppressLint("Range")
    public void updateThumbnail(Cursor cursor) {
        thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
    }
}
