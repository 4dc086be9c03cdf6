package app.gallery;

import android.database.Cursor;
import android.provider.MediaStore;

public class MediaUtils {

    // Folder of the file: its absolute path with the file name removed.
    public static String getBucketPath(Cursor cursor) {
        // Example: "/x/DCIM/a.jpg" gives "/x/DCIM/", keeping the trailing slash.
        String absPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        return absPath.substring(0, absPath.lastIndexOf('/') + 1);
    }

    /**
     * Second-to-last path segment: "/storage/emulated/0/DCIM/a.jpg" gives "DCIM". A path with
     * under three segments, like "/a.jpg", gives "".
     */
    public static String getBucketName(Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        String parts[] = path.split("/");
        if (parts.length > 2) {
            return parts[parts.length - 2];
        }
        return "";
    }
}
