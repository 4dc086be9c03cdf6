/*
 * Shows the picked image paths as a strip of previews, each with a remove button. setItems
 * rebuilds the list from the given paths and redraws. The remove button only tells the hosting
 * ImagePicker to drop the path, so the strip itself changes on the next setItems call.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.solnovia.disco.ImagePicker;
import me.solnovia.disco.R;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

    Context context;
    /**
     * One entry per path given to setItems, in the same order.
     */
    List<PreviewItem> items = new ArrayList<>();


    public PreviewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Private helper, called only by setItems to wrap each path.
     */
    private void addItem(String imgPath) {
        this.items.add(new PreviewItem(imgPath));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list rather than clearing it, keeping input order and any duplicates, then
     * calls notifyDataSetChanged().
     */
    public void setItems(List<String> selectedImages) {
        this.items = new ArrayList<>();
        for (int i=0; i<selectedImages.size(); i++) {
            this.addItem(selectedImages.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View previewView = inflater.inflate(R.layout.preview_item, parent, false);

        PreviewViewHolder viewHolder = new PreviewViewHolder(previewView);
        return viewHolder;
    }

    /**
     * Wraps one path, and as a non-static inner class it also holds a reference to its adapter.
     */
    public class PreviewItem {
        public String path;

        public PreviewItem(String path) {
            this.path = path;
        }
    }

    protected class PreviewViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView imageView;
        private ImageView removeButton;
        private PreviewItem item;

        private PreviewViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.pickedImagePreview);
            removeButton = itemView.findViewById(R.id.removeImagePreview);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is the entry bound last, because the listener is attached once per
                    // holder.
                    removeItem(item);
                }
            });
        }

        public void removeItem(PreviewItem item) {
            // The context here must be an ImagePicker, and any other makes this cast throw
            // ClassCastException.
            ImagePicker picker = ((ImagePicker) context);
            picker.removePickedImage(item.path);
        }

        public void bind(PreviewItem item) {
            this.item = item;
            // Same Glide setup as the folder and grid adapters: the corrupt-image drawable on
            // failure, a center crop, and an 80% thumbnail first.
            Glide.with(context)
                    .load(this.item.path)
                    .error(R.drawable.img_image_corrupt_3x)
                    .centerCrop()
                    .thumbnail(.8f)
                    .into(imageView);
        }



    }

}
