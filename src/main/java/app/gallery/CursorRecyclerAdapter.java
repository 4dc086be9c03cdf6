/*
 * Base RecyclerView adapter over a database cursor: subclasses create the views and fill them in
 * bindItem, which onBindViewHolder calls after moving the cursor to the requested row. An observer
 * registered on the current cursor sets dataValid and redraws the list on each change, and
 * swapCursor moves that observer to the new cursor. While dataValid is false, or no cursor is
 * held, the list reports zero items.
 */
package app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Context context;
    private Cursor cursor;
    private boolean dataValid;
    /**
     * Column index of "_id" in the current cursor, or -1 when there is none.
     */
    private int idColumn;
    private DataSetObserver changeObserver;

    public abstract void bindItem(VH holder, Cursor cursor);

    /**
     * Tracks whether the cursor may be read and calls notifyDataSetChanged() on each change.
     */
    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        dataValid = cursor != null;
        // getColumnIndex gives -1 when the cursor has no "_id" column, while swapCursor throws in
        // that case.
        idColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorDataObserver();
        if (cursor != null) {
            cursor.registerDataSetObserver(changeObserver);
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the cursor is invalid or the position is out of range.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindItem(holder, cursor);
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing in the cursor already held returns null and neither notifies nor re-registers;
        // otherwise the old cursor is returned unclosed, for the caller to close.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            // Unregistering first stops changes on the old cursor from redrawing this list after
            // the swap.
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            // A new cursor without an "_id" column makes this throw IllegalArgumentException.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            idColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

}
