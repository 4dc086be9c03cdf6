/*
 * Shows the cursor's images in a grid and lets the user pick them. Each bind reads the current row
 * into an ImageItem, loads its file through Glide and asks the hosting ImagePicker whether the
 * path is picked and at what index. A tap adds or removes the path in the picker. The adapter
 * keeps no selection of its own, so a badge changes only when its row is bound again, for instance
 * after refresh.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import me.solnovia.disco.ImagePicker;
import me.solnovia.disco.R;

public class ImageAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Kept here because the base class keeps its context private; it is used for Glide, the font
     * and the ImagePicker calls.
     */
    private Context context;

    public ImageAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View imageView = inflater.inflate(R.layout.image_item, parent, false);

        ImageViewHolder viewHolder = new ImageViewHolder(imageView);
        return viewHolder;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Cursor cursor) {
        // A new ImageItem is built on each bind from the row onBindViewHolder has already moved to.
        ImageItem img = ImageItem.fromCursor(context, cursor);
        ImageViewHolder vh = (ImageViewHolder) holder;
        vh.bind(img, cursor.getPosition());
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView pickedStateView;
        private ImageItem item;
        private int position;

        private ImageViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imagePreview);
            pickedStateView = itemView.findViewById(R.id.pickedState);
            pickedStateView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), "font/gmarketsansmedium.ttf"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is whatever bind stored last, since this listener is set only once per
                    // holder.
                    toggleSelection(item);
                }
            });

        }

        public void bind(ImageItem item, int position) {
            this.item = item;
            this.position = position;
            Glide.with(context)
                    .load(this.item.path)
                    .error(R.drawable.img_image_corrupt_3x)
                    .centerCrop()
                    .thumbnail(.8f)
                    .into(imageView);
            // A context that is not an ImagePicker leaves the badge text and state as they were.
            if (context instanceof ImagePicker) {
                if (((ImagePicker)context).isImagePicked(this.item.path)) {
                    int pickOrder = ((ImagePicker)  context).getPickedIndex(this.item.path);
                    pickedStateView.setSelected(true);
                    // The picker's index is zero-based, so index 0 shows "1".
                    pickedStateView.setText(String.valueOf(pickOrder + 1));
                } else {
                    pickedStateView.setSelected(false);
                    // Clearing matters because holders are reused, and a reused one may still show
                    // an earlier row's number.
                    pickedStateView.setText("");
                }
            }
        }

        public void toggleSelection(ImageItem item) {
            if (context instanceof ImagePicker) {
                String imgPath = item.path;
                // Checking first makes each tap flip the state: picked paths are removed and
                // others are added.
                if (((ImagePicker) context).isImagePicked(imgPath)) {
                    ((ImagePicker) context).removePickedImage(imgPath);
                } else {
                    ((ImagePicker) context).addPickedImage(imgPath);
                }
            }
        }
    }

    /**
     * Row data a grid cell needs: the media id and the absolute file path from the DATA column.
     */
    public static class ImageItem {
        public int id;
        public String path;

        @SuppressLint("Range")
        public static ImageItem fromCursor(Context context, Cursor cursor) {
            ImageItem item = new ImageItem();
            item.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            return item;
        }
    }

}
