/*
 * Tests the gallery parts under Robolectric: a cursor-backed RecyclerView adapter, an Album built
 * from one image row, and the grid spacing decoration. The cursors are MatrixCursors with an _id
 * column and a _data path column.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Row i gets _id i + 1, so getItemId(1) is 2.
     */
    static MatrixCursor images(String... paths) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
        for (int i = 0; i < paths.length; i++) {
            cursor.addRow(new Object[]{i + 1, paths[i]});
        }
        return cursor;
    }

    /**
     * Records each bound row's path and never makes holders, so binding can pass a null holder.
     */
    static class Adapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {
        final List<String> bound = new ArrayList<>();
        Adapter(Context context, Cursor cursor) { super(context, cursor); }
        @Override public void bindItem(RecyclerView.ViewHolder holder, Cursor cursor) { bound.add(cursor.getString(1)); }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    }

    @Test
    public void cursorAdapterCountsOnlyAValidCursorAndSwapsByTheRules() {
        Adapter adapter = new Adapter(context, null);
        // With no cursor there are no items, and binding any position throws
        // IllegalStateException.
        assertEquals(0, adapter.getItemCount());
        assertThrows(IllegalStateException.class, () -> adapter.onBindViewHolder(null, 0));

        MatrixCursor first = images("/a/1.jpg", "/a/2.jpg");
        assertNull(adapter.swapCursor(first));
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, adapter.getItemId(1));
        // An out-of-range position gives id 0 instead of throwing.
        assertEquals(0, adapter.getItemId(5));
        // Binding moves the cursor to the position, so row 1's path is recorded; position 2 is
        // past the last row and throws.
        adapter.onBindViewHolder(null, 1);
        assertEquals(Arrays.asList("/a/2.jpg"), adapter.bound);
        assertThrows(IllegalStateException.class, () -> adapter.onBindViewHolder(null, 2));

        // The same cursor again changes nothing and gives null.
        assertNull(adapter.swapCursor(first));
        // The old cursor comes back unclosed and no longer drives the adapter.
        MatrixCursor second = images("/b/3.jpg");
        assertSame(first, adapter.swapCursor(second));
        assertFalse(first.isClosed());
        first.deactivate();
        assertEquals(1, adapter.getItemCount());
        // The held cursor's invalidation empties the adapter, until it changes again.
        second.deactivate();
        assertEquals(0, adapter.getItemCount());
        // requery makes the held cursor valid again, and its row is counted again.
        second.requery();
        assertEquals(1, adapter.getItemCount());

        // A cursor without an _id column is rejected.
        assertThrows(IllegalArgumentException.class, () -> adapter.swapCursor(new MatrixCursor(new String[]{"_data"})));
        adapter.swapCursor(null);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void albumsAreOneAFolderWithPathAndName() {
        MatrixCursor cursor = images("/storage/emulated/0/DCIM/a.jpg", "/storage/emulated/0/DCIM/b.jpg", "/c.jpg");
        cursor.moveToNext();
        // Album reads the cursor's current row: the path up to its last slash becomes the bucket
        // path, the last folder becomes the name, and the image path becomes the thumbnail.
        Album dcim = new Album(cursor);
        assertEquals("/storage/emulated/0/DCIM/", dcim.bucketPath);
        assertEquals("DCIM", dcim.bucketName);
        assertEquals("/storage/emulated/0/DCIM/a.jpg", dcim.thumbnailPath);
        List<Album> list = new ArrayList<>(Arrays.asList(dcim));

        cursor.moveToNext();
        // A second image in the same folder finds its bucket already in the list.
        assertTrue(new Album(cursor).containsBucketPath(list));
        cursor.moveToNext();
        Album root = new Album(cursor);
        // An image at the root has bucket path "/" and an empty name, and matches no album in the
        // list.
        assertEquals("/", root.bucketPath);
        assertEquals("", root.bucketName);
        assertFalse(root.containsBucketPath(list));
    }

    /**
     * Overrides the position the RecyclerView reports for a detached view, so the decoration can
     * be asked for one position's offsets.
     */
    static Rect offsets(GridSpacingDecoration decoration, int position) {
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication()) {
            @Override
            public int getChildAdapterPosition(View child) {
                return position;
            }
        };
        Rect out = new Rect();
        decoration.getItemOffsets(out, new View(parent.getContext()), parent, new RecyclerView.State());
        return out;
    }

    @Test
    public void gridSpacingWithAndWithoutEdges() {
        GridSpacingDecoration edges = new GridSpacingDecoration(3, 12, true);
        // With 3 columns and spacing 12 including edges, column 0 gets 12 on the left and a third,
        // 4, on the right; position 5 is column 2 of the second row, with 4 on the left and 12 on
        // the right; the top 12 applies only in the first row, and the bottom 12 applies always.
        assertEquals(new Rect(12, 12, 4, 12), offsets(edges, 0));
        assertEquals(new Rect(4, 0, 12, 12), offsets(edges, 5));

        GridSpacingDecoration inner = new GridSpacingDecoration(3, 12, false);
        // Without edges the outer sides get 0 and the inner sides 8 each; the 12 goes on top of
        // every row but the first, and no row gets a bottom.
        assertEquals(new Rect(0, 0, 8, 0), offsets(inner, 0));
        assertEquals(new Rect(8, 12, 0, 0), offsets(inner, 5));
    }
}
