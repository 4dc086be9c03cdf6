/*
 * Shows the gallery's folders as rows with a name and a Glide-loaded thumbnail, and tapping a row
 * passes its Album to the hosting ImagePicker through selectDirectory. setDirectories copies the
 * given folders into the adapter's own list and redraws. Each holder keeps the Album it last
 * bound, so its click listener, set once when the holder is made, sends the folder currently
 * shown.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.solnovia.disco.ImagePicker;
import me.solnovia.disco.R;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder> {

    private Context context;
    /**
     * Owned copy of the folders, so later changes to the list passed to setDirectories do not
     * reach it.
     */
    private List<Album> directories = new ArrayList<>();

    public DirectoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return directories.size();
    }

    /**
     * Does not notify RecyclerView, so call refresh or setDirectories before the list is drawn
     * again.
     */
    public void clear() {
        this.directories.clear();
    }

    public void setDirectories(List<Album> directories) {
        this.directories.clear();
        this.directories.addAll(directories);
        refresh();
    }

    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position) {
        Album directory = directories.get(position);
        holder.bind(directory);
    }

    @Override
    public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View dirView = inflater.inflate(R.layout.dir_item, parent, false);

        DirectoryViewHolder viewHolder = new DirectoryViewHolder(dirView);
        return viewHolder;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    protected class DirectoryViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView nameView;
        private ImageView thumbnailView;
        private Album directory;

        private DirectoryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.dirName);
            // The typeface is loaded from the app's assets each time a holder is created.
            nameView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), "font/gmarketsansmedium.ttf"));
            thumbnailView = itemView.findViewById(R.id.repThumbnail);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context is the adapter's constructor context, not the parent's, and if it is
                    // not an ImagePicker, taps do nothing.
                    if (context instanceof ImagePicker) {
                        ((ImagePicker)context).selectDirectory(DirectoryViewHolder.this.directory);
                    }
                }
            });
        }

        public void bind(Album directory) {
            this.directory = directory;
            nameView.setText(directory.bucketName);
            // Glide shows the corrupt-image drawable when loading fails, and thumbnail(.8f) first
            // shows a copy at 80% of the target size.
            Glide.with(context)
                    .load(this.directory.thumbnailPath)
                    .error(R.drawable.img_image_corrupt_3x)
                    .centerCrop()
                    .thumbnail(.8f)
                    .into(thumbnailView);
        }

    }

}
