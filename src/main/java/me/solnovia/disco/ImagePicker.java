/*
 * Lets the user browse device images by folder and pick up to maxCount image paths, then hands the
 * paths back to the launching activity. onCreate reads the limit and calls initViews, which wires
 * the buttons, sets up three lists (image grid, horizontal preview strip, folder list) and starts
 * two MediaStore cursor loaders: one scans all images to build the folder list, the other loads
 * the images of the current folder. The adapters call back into the public methods, and pickedList
 * is the shared selection state. Every change to it goes through notifyPickedChanged and
 * updatePreviewVisibility so the grid, the strip and its visibility stay in step. confirm returns
 * the list under "pickedList" with RESULT_OK, while cancel and back return RESULT_CANCELED.
 */
package me.solnovia.disco;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.gallery.Album;
import app.gallery.DirectoryAdapter;
import app.gallery.GridSpacingDecoration;
import app.gallery.ImageAdapter;
import app.gallery.PreviewAdapter;

public class ImagePicker extends AppCompatActivity {
    private static String TAG = "IMAGEPICKER";
    private Context context;

    /**
     * Picked paths in the order they were picked. getPickedList returns this same list, and
     * confirm casts it to ArrayList, which holds because it is created as one.
     */
    private List<String> pickedList = new ArrayList<>();
    private PreviewAdapter previewAdapter;

    private Album currentDirectory;
    /**
     * Synthetic "all images" album whose bucketPath "/" makes the media query run with no folder
     * filter; the folder loader sets its thumbnail from the newest image.
     */
    public Album rootDirectory;

    private DirectoryAdapter dirAdapter;

    private ImageAdapter mediaAdapter;

    /**
     * Overwritten in onCreate from the "maxCount" extra. Bundle.getInt yields 0 for a missing key,
     * and then addPickedImage refuses every image.
     */
    private int maxCount = 10;

    private RecyclerView dirRecycler;
    private RecyclerView mediaRecycler;
    private RecyclerView previewRecycler;

     /**
      * Lets showPreview return early when the strip is already visible.
      */
     boolean previewOpen = false;
    private LinearLayout imagePreviewArea;

    private ImageView closeButton;
    private ImageView dirTitleButton;
    private Button confirmButton;

     /**
      * Read by toggleDirList to choose between closing the list and reopening it.
      */
     boolean dirListOpen = false;
    private RelativeLayout dirListView;
    private TextView dirTitle;
    private LinearLayout dirListButton;

    /**
     * Order matters here: each view is found before the hide call that uses it, both adapters
     * exist before the loaders can deliver cursors to them, and rootDirectory is created before
     * the folder loader, whose callback updates it.
     */
    private void initViews() {
        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        confirmButton.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/gmarketsansmedium.ttf"));

        closeButton = findViewById(R.id.btnClosePicker);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        imagePreviewArea = findViewById(R.id.imagePreviewArea);
        // Nothing is picked yet, so the preview strip starts hidden.
        hidePreview();

        dirTitle = findViewById(R.id.dirTitle);
        dirTitle.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "font/gmarketsansmedium.ttf"));

        dirListButton = findViewById(R.id.dirListBtn);
        dirListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDirList();
            }
        });

        dirListView = findViewById(R.id.dirListView);
        dirTitleButton = findViewById(R.id.dirTitleBtn);
        // Uses both dirListView and dirTitleButton, so it must come after both lookups.
        hideDirList();

        mediaRecycler = findViewById(R.id.rv_media);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        mediaRecycler.setLayoutManager(layoutManager);
        // Kept equal to the GridLayoutManager's span count, since the decoration is given the
        // column count separately.
        int spanCount = 3; // 3 columns
        int spacing = 3;
        boolean includeEdge = false;
        mediaRecycler.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge));

        // Starts without a cursor; the media loader supplies one through swapCursor.
        mediaAdapter = new ImageAdapter(this, null);
        mediaRecycler.setAdapter(mediaAdapter);

        previewRecycler = findViewById(R.id.rv_imagePreviewArea);
        LinearLayoutManager previewLayoutManager = new LinearLayoutManager(context);
        previewLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        previewRecycler.setLayoutManager(previewLayoutManager);

        previewAdapter = new PreviewAdapter(this);
        previewRecycler.setAdapter(previewAdapter);

        dirRecycler = findViewById(R.id.rv_dirListView);
        LinearLayoutManager dirLayoutManager = new LinearLayoutManager(context);
        dirLayoutManager.setOrientation(RecyclerView.VERTICAL);
        dirRecycler.setLayoutManager(dirLayoutManager);

        dirAdapter = new DirectoryAdapter(this);
        dirRecycler.setAdapter(dirAdapter);

        // The path "/" is the case the media loader treats as "no folder filter".
        rootDirectory = new Album("/", "모든 사진");

        loadDirectories();
        loadDirectory(rootDirectory);
    }

    /**
     * The strip is shown only while at least one image is picked. For example, removing the last
     * pick leaves the count at 0 and hides it.
     */
    private void updatePreviewVisibility() {
        if(getPickedCount() > 0) {
            showPreview();
        }
        else {
            hidePreview();
        }
    }

    /**
     * The album is captured by these callbacks, so a different folder needs a new callbacks object
     * and a restarted loader, as switchDirectory does.
     */
    private LoaderManager.LoaderCallbacks<Cursor> createMediaLoaderCallbacks(final Album album) {
        return new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA };
                String selection=null;
                String[] selectionArgs = null;

                // query for a specific directory
                if(!album.bucketPath.equals("/")) {
                    selection = MediaStore.Images.Media.DATA + " like ? ";
                    selectionArgs = new String[]{"%" + album.bucketPath + "%"};
                }

                // newest first
                String sortOrder = "date_added DESC";

                return new CursorLoader(getApplicationContext(), contentUri, projection, selection, selectionArgs, sortOrder);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Drops the adapter's cursor when the loader releases it, so the grid never reads
                // a cursor the loader has closed.
                mediaAdapter.swapCursor(null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Log.d("LOADER_CURSOR","11");
                mediaAdapter.swapCursor(cursor);
            }
        };
    }

    /**
     * Queries every image newest first with only its path and name; grouping into folders happens
     * in onLoadFinished.
     */
    private LoaderManager.LoaderCallbacks<Cursor> createDirLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME};
                String selection = null;
                String[] selectionArgs = null;

                String sortOrder = "date_added DESC";

                return new CursorLoader(getApplicationContext(),
                        contentUri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                dirAdapter.clear();
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                List<Album> list = new ArrayList<Album>();

                int i = 0;
                // Rewinds first, because a cursor handed over again may still sit past its last
                // row from an earlier pass.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    // With date_added DESC the first row is the newest image of all, so it becomes
                    // the root album's thumbnail.
                    if(i == 0) {
                        rootDirectory.updateThumbnail(cursor);
                    }

                    Album album = new Album(cursor);

                    // Keeps only the first album seen for each bucket path, which by the sort
                    // order comes from that folder's newest image.
                    if (!album.containsBucketPath(list))
                        list.add(album);

                    i++;
                }

                // Root is inserted at index 0 so "all images" always heads the list, and the
                // adapter's list is replaced as a whole.
                list.add(0, rootDirectory);

                dirAdapter.setDirectories(list);
            }
        };
    }

    private void hideDirList() {
        dirListOpen = false;
        dirListView.setVisibility(View.GONE);
        dirTitleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_3x));
    }

    private void hidePreview() {
        previewOpen = false;
        imagePreviewArea.setVisibility(View.GONE);

    }

    /**
     * Uses initLoader, which creates the media loader under this id only at startup; later folder
     * changes go through switchDirectory.
     */
    private void loadDirectory(final Album album) {
        currentDirectory = album;

        dirTitle.setText(album.bucketName);

        // loads the images of this directory
        getSupportLoaderManager().initLoader(220223, null, createMediaLoaderCallbacks(album));
    }

    private void loadDirectories() {
        getSupportLoaderManager().initLoader(220302, null, createDirLoaderCallbacks());
    }

    /**
     * Restarts the folder query each time the list opens, so folders gained since the last scan
     * appear.
     */
    private void openDirList() {
        showDirList();
        restartDirLoader();
    }

    /**
     * Reuses the media loader id with restartLoader, so the old folder's query is dropped and the
     * new cursor replaces it through swapCursor.
     */
    private void switchDirectory(final Album album) {
        currentDirectory = album;

        getSupportLoaderManager().restartLoader(220223, null, createMediaLoaderCallbacks(album));

        dirTitle.setText(album.bucketName);
    }

    private void restartDirLoader() {
        getSupportLoaderManager().restartLoader(220302, null, createDirLoaderCallbacks());
    }

    private void showDirList() {
        if(dirListOpen)
            return;

        dirListOpen = true;

        dirListView.setVisibility(View.VISIBLE);
        dirTitleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_3x));

        // Raises the folder list above its siblings so it draws over the image grid.
        dirListView.bringToFront();
    }

    private void showPreview() {
        if(previewOpen)
            return;

        previewOpen = true;

        imagePreviewArea.setVisibility(View.VISIBLE);
    }

    private void toggleDirList() {
        if(dirListOpen) {
            hideDirList();
        }
        else {
            openDirList();
        }
    }

    /**
     * Gives the position in pick order, or -1 if the path is not picked.
     */
    public int getPickedIndex(String path) {
        return pickedList.indexOf(path);
    }

    public List<String> getPickedList() {
        return pickedList;
    }

    public int getPickedCount() {
        return pickedList.size();
    }

    /**
     * Returns the launching intent unchanged, so the caller gets no picked list.
     */
    public void cancel() {
        Intent resultIntent = getIntent();
        setResult(RESULT_CANCELED, resultIntent);

        finish();
    }

    public boolean isImagePicked(String path) {
        Log.d(TAG, String.valueOf(pickedList));

        return pickedList.contains(path);
    }

    /**
     * Both adapters re-render from the shared list: the strip gets the current picks and the grid
     * refreshes its picked marks.
     */
    public void notifyPickedChanged() {
        previewAdapter.setItems(pickedList);
        mediaAdapter.refresh();
    }

    /**
     * remove(Object) drops only the first match, which is enough because addPickedImage never
     * stores duplicates. The views are refreshed even when nothing was removed.
     */
    public boolean removePickedImage(String path) {
        boolean removed = pickedList.remove(path);

        notifyPickedChanged();

        updatePreviewVisibility();

        return removed;
    }

    public void confirm() {
        Intent resultIntent = getIntent();
        // The cast holds because pickedList is always the ArrayList created in its field
        // initializer.
        resultIntent.putStringArrayListExtra("pickedList", (ArrayList<String>) getPickedList());
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Loads the chosen folder, then collapses the list.
     */
    public void selectDirectory(Album dir) {
        switchDirectory(dir);
        hideDirList();
    }

    /**
     * Adds only when there is room and the path is new. For example, with maxCount 3 and two picks
     * a new path returns true, while a repeat or any fourth path returns false and changes
     * nothing.
     */
    public boolean addPickedImage(String path) {
        if(pickedList.size() < maxCount && !isImagePicked(path)) {
            pickedList.add(path);

            notifyPickedChanged();

            updatePreviewVisibility();

            Log.d(TAG, String.valueOf(pickedList));

            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        context = this;

        maxCount = getIntent().getExtras().getInt("maxCount");

        initViews();
    }
}
