/*
 * Tests the image picker activity under Robolectric, both on its own and when it is reached from
 * the main activity's WebView file input. The picker tests open the activity with a maxCount extra
 * and wait until its grid shows all three images. They then tap cells and buttons and check the
 * picks, the numbered badges, the preview strip and the result the activity returns.
 */
package me.solnovia.disco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ImagePickerTest {

    @Before
    public void phone() {
        // Installed before every test, so each picker query sees the same three images.
        PhoneMediaStore.install();
    }

    /**
     * Polls up to 200 times, 20 ms apart (about four seconds), idling the main looper between
     * tries so results posted by background loading get applied; the final assert fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    ImagePicker picker;

    /**
     * Runs the picker through create, start and resume, then waits until the adapter holds three
     * images and the grid has a laid-out view for each, because tapCell and badge need those
     * views.
     */
    ActivityController<ImagePicker> openPicker(int maxCount) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePicker.class).putExtra("maxCount", maxCount);
        ActivityController<ImagePicker> controller = Robolectric.buildActivity(ImagePicker.class, intent).setup();
        picker = controller.get();
        waitFor(() -> grid().getAdapter().getItemCount() == 3 && grid().getChildCount() == 3);
        return controller;
    }

    RecyclerView grid() {
        return picker.findViewById(R.id.rv_media);
    }

    RecyclerView albums() {
        return picker.findViewById(R.id.rv_dirListView);
    }

    void tapCell(int position) {
        // Clicks the laid-out cell at that adapter position, then idles the looper so the updates
        // the click posted run.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    String badge(int position) {
        return ((TextView) grid().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pickedState)).getText().toString();
    }

    /**
     * Only the mode and the image accept type carry values here.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;
        Chooser(int mode) { this.mode = mode; }
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Test
    public void fileInputPicksThroughImagePickerAfterTheMediaPermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        List<Uri[]> answers = new ArrayList<>();
        // Opening a single-file chooser from the page first asks for the media-images permission
        // with request code 101.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // Drops the permission screen so that the next started activity is the picker.
        shadowOf(main).getNextStartedActivity(); // the permission screen

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Once the permission is granted, the result starts the picker with maxCount 1 for a
        // single-file input.
        main.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePicker.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("maxCount", 0));

        Intent picked = new Intent().putStringArrayListExtra("pickedList", new ArrayList<>(Arrays.asList(PhoneMediaStore.IMAGES[0])));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("file://" + PhoneMediaStore.IMAGES[0])}, answers.get(0));

        // With the permission already granted, a multiple-file chooser opens the picker directly
        // with maxCount 10; a cancelled result hands the callback null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(10, started.getIntExtra("maxCount", 0));
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void pickerShowsAlbumsAndPicksInOrderUpToMaxCount() throws InterruptedException {
        // With maxCount 2 and nothing picked yet, the preview area stays hidden.
        openPicker(2);
        assertEquals(View.GONE, picker.findViewById(R.id.imagePreviewArea).getVisibility());

        // The album list: all photos first, with the newest image as its thumbnail, then one entry per folder.
        View albumButton = picker.findViewById(R.id.dirListBtn);
        albumButton.performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.dirListView).getVisibility());
        waitFor(() -> albums().getChildCount() == 3);
        // The first entry carries the all-photos label, and rootDirectory is that entry.
        assertEquals("모든 사진", ((TextView) albums().getChildAt(0).findViewById(R.id.dirName)).getText().toString());
        assertEquals(PhoneMediaStore.IMAGES[0], picker.rootDirectory.thumbnailPath);
        assertEquals("Camera", ((TextView) albums().getChildAt(1).findViewById(R.id.dirName)).getText().toString());
        assertEquals("Shots", ((TextView) albums().getChildAt(2).findViewById(R.id.dirName)).getText().toString());

        // Switching to a folder shows only its images and closes the list.
        albums().getChildAt(2).performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.dirListView).getVisibility());
        assertEquals("Shots", ((TextView) picker.findViewById(R.id.dirTitle)).getText().toString());
        // Only one of the three images lies in that folder.
        waitFor(() -> grid().getAdapter().getItemCount() == 1);
        albumButton.performClick();
        waitFor(() -> albums().getChildCount() == 3);
        // Choosing the all-photos entry again brings back all three images.
        albums().getChildAt(0).performClick();
        waitFor(() -> grid().getAdapter().getItemCount() == 3 && grid().getChildCount() == 3);

        // Picks are numbered in order, capped at maxCount, and a second tap unpicks.
        tapCell(2);
        tapCell(0);
        tapCell(1);
        // The third tap is refused because two picks already reach maxCount 2, so the list holds
        // the first two taps in order.
        assertEquals(Arrays.asList(PhoneMediaStore.IMAGES[2], PhoneMediaStore.IMAGES[0]), picker.getPickedList());
        assertEquals("1", badge(2));
        assertEquals("2", badge(0));
        assertEquals("", badge(1));
        assertTrue(grid().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pickedState).isSelected());
        // Unpicking the first pick renumbers the rest, so image 0's badge becomes 1 and the
        // unpicked cell is no longer selected.
        tapCell(2);
        assertEquals("1", badge(0));
        assertFalse(grid().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pickedState).isSelected());

        // The preview strip shows the picks, and its remove button unpicks.
        tapCell(1);
        // With one pick left, this second pick shows the preview area, and the strip gets two
        // entries.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.imagePreviewArea).getVisibility());
        RecyclerView strip = picker.findViewById(R.id.rv_imagePreviewArea);
        waitFor(() -> strip.getChildCount() == 2);
        // The strip's first entry is image 0, so removing it leaves only image 1.
        strip.getChildAt(0).findViewById(R.id.removeImagePreview).performClick();
        assertEquals(Arrays.asList(PhoneMediaStore.IMAGES[1]), picker.getPickedList());

        // Confirm finishes with RESULT_OK and the picked paths under pickedList.
        picker.findViewById(R.id.confirmBtn).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(PhoneMediaStore.IMAGES[1]), shadowOf(picker).getResultIntent().getStringArrayListExtra("pickedList"));
    }

    @Test
    public void closeAndBackCancel() throws InterruptedException {
        // The close button and back both finish with RESULT_CANCELED, even after a pick has been
        // made.
        openPicker(10);
        picker.findViewById(R.id.btnClosePicker).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        openPicker(10);
        tapCell(0);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
