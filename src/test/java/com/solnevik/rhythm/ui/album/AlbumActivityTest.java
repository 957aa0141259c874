/*
 * Robolectric tests of the album screen, which picks between min and max photos from the gallery
 * and then opens a preview. The nested provider serves as the gallery under the "media" authority,
 * and photos() and rootPhoto() fill it; both are public so the choice-screen tests share the same
 * gallery. album() launches the screen through its own start method with a TransBean carrying min,
 * max and the prefix video path. Tests call TestEnv.grantStorage() before building the screen; the
 * refusal test leaves it out and answers the permission bridge itself. tap() clicks and then runs
 * the main looper so that posted work finishes before the asserts.
 */
package com.solnevik.rhythm.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.preview.PreviewActivity;
import com.solnevik.rhythm.ui.preview.PreviewActivityTest;
import com.solnevik.rhythm.ui.preview.PreviewVideoPrefixActivity;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.drakeet.multitype.MultiTypeAdapter;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /** The gallery: MediaStore's images table in SQLite under the "media" authority. */
    public static class Media extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so every provider instance
         * starts with an empty images table.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The columns have no types, which SQLite accepts; they are the ones photos() writes
            // and the screen reads.
            db.execSQL("create table images(_data, bucket_display_name, _display_name, _size, mime_type, date_modified)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Uri is ignored, so every images Uri reads this one table. Projection, selection
            // and sort order go straight to SQLite, so the screen's own filter and ordering are
            // what the tests check.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new rowid is appended to the caller's Uri; db.insert returns -1 on failure,
            // which would show up here as id -1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Writes n PNG photos (newest last) and a GIF into the gallery; returns the photo paths newest first. */
    public static List<String> photos(int n) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This registers a fresh provider, and so an empty gallery, before any insert; rootPhoto()
        // relies on it having run first.
        Robolectric.setupContentProvider(Media.class, "media");
        List<String> paths = new ArrayList<>();
        // The loop runs n+1 times: indices 0 to n-1 become PNGs and index n the GIF. For n=4 that
        // is photo0 to photo3.png plus photo4.gif.
        for (int i = 0; i <= n; i++) {
            String mime = i == n ? "image/gif" : "image/png";
            File f = new File(app.getCacheDir(), "photo" + i + (i == n ? ".gif" : ".png"));
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Every file, the GIF included, holds real PNG bytes of a 16x16 bitmap, so only
                // mime_type marks the GIF. The tests expect the screen to leave it out.
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getPath());
            // Even indices go to Camera and odd ones to Screenshots. For n=3, photo0 and photo2
            // are in Camera and photo1 in Screenshots.
            v.put("bucket_display_name", i % 2 == 0 ? "Camera" : "Screenshots");
            v.put("_display_name", f.getName());
            v.put("_size", f.length());
            v.put("mime_type", mime);
            // date_modified rises with i, so the last PNG is the newest.
            v.put("date_modified", 1000 + i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (i < n) {
                // Inserting at the front reverses the order. For n=4 the result is [photo3,
                // photo2, photo1, photo0], newest first, with no GIF.
                paths.add(0, f.getPath());
            }
        }
        return paths;
    }

    /** Adds a photo at the storage root: it has no album name. */
    public static void rootPhoto() throws Exception {
        // Only _data and mime_type are set, so this row has no bucket_display_name.
        ContentValues v = new ContentValues();
        v.put("_data", PreviewActivityTest.png("root.png", Color.RED, 16, 16));
        v.put("mime_type", "image/png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static AlbumActivity album(int min, int max, String prefixVideo) {
        TransBean bean = new TransBean();
        bean.setMin(min);
        bean.setMax(max);
        bean.setPrefixVideoPath(prefixVideo);
        // The app's own start method builds the intent; the shadow records it instead of launching
        // it.
        Activity caller = Robolectric.setupActivity(Activity.class);
        AlbumActivity.Companion.start(caller, bean);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // setup() and visible() lay out the grid, so view holders exist for the visible positions.
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().visible().get();
    }

    private static void tap(View v) {
        v.performClick();
        // idleFor runs main-looper tasks due within 50 ms, such as click handlers and dialogs the
        // screen posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String badge(RecyclerView rv, int i) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out; the
        // tests use only positions 0 to 3.
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_selected)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // This reads the message of the most recent dialog, which is how the min and max warnings
        // are checked.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message);
    }

    @Test
    public void picksPhotosWithinMinAndMaxThenPreviews() throws Exception {
        // Four PNGs and one GIF are written.
        List<String> paths = photos(4);
        TestEnv.grantStorage();
        AlbumActivity a = album(2, 3, null);
        View root = a.getWindow().getDecorView();
        RecyclerView rv = a.findViewById(R.id.rv_album);
        assertEquals(4, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        List<String> shown = new ArrayList<>();
        for (Object o : ((MultiTypeAdapter) rv.getAdapter()).getItems()) {
            shown.add(((PhotoBean) o).getPath());
        }
        // The list must be exactly the PNGs, newest first; the GIF is excluded.
        assertEquals(paths, shown);

        tap(rv.findViewHolderForAdapterPosition(0).itemView);
        tap(rv.findViewHolderForAdapterPosition(1).itemView);
        // Badges number the photos in the order they were tapped.
        assertEquals("1", badge(rv, 0));
        assertEquals("2", badge(rv, 1));
        assertEquals("2/3 photos", text(root, R.id.tv_photoNum));
        tap(rv.findViewHolderForAdapterPosition(0).itemView);
        // Deselecting the first pick clears its badge and renumbers the other pick from 2 to 1.
        // The counter reads count/max, here 1/3.
        assertEquals("", badge(rv, 0));
        assertEquals("1", badge(rv, 1));
        assertEquals("1/3 photos", text(root, R.id.tv_photoNum));

        tap(a.findViewById(R.id.btn_nextStep));
        // With 1 photo picked and min 2, Next shows the min warning and starts nothing.
        assertEquals(a.getString(R.string.rt_min_choice_photos, 2), dialogText());
        assertNull(shadowOf(a).getNextStartedActivity());

        tap(rv.findViewHolderForAdapterPosition(2).itemView);
        tap(rv.findViewHolderForAdapterPosition(3).itemView);
        // Positions 1, 2 and 3 make 3 picks, which is the max, so this fourth tap is refused with
        // the max warning and position 0 stays unbadged.
        tap(rv.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(a.getString(R.string.rt_max_choice_photos, 3), dialogText());
        assertEquals("3/3 photos", text(root, R.id.tv_photoNum));
        assertEquals("", badge(rv, 0));

        tap(a.findViewById(R.id.btn_nextStep));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // The preview receives the picks under "args" in the order they were tapped: positions 1,
        // 2 and 3.
        List<Object> sent = ((TransBean) next.getSerializableExtra("args")).getImagePaths();
        assertEquals(List.of(paths.get(1), paths.get(2), paths.get(3)),
                List.of(((PhotoBean) sent.get(0)).getPath(), ((PhotoBean) sent.get(1)).getPath(), ((PhotoBean) sent.get(2)).getPath()));
    }

    @Test
    public void templateVideoLeadsToPrefixPreview() throws Exception {
        photos(1);
        TestEnv.grantStorage();
        // With a prefix video path set, Next leads to PreviewVideoPrefixActivity instead of
        // PreviewActivity. A single pick meets min 1.
        AlbumActivity a = album(1, 3, "/sdcard/prefix.mp4");
        tap(a.<RecyclerView>findViewById(R.id.rv_album).findViewHolderForAdapterPosition(0).itemView);
        tap(a.findViewById(R.id.btn_nextStep));
        assertEquals(PreviewVideoPrefixActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoWithoutAlbumNameIsListed() throws Exception {
        photos(1);
        rootPhoto();
        TestEnv.grantStorage();
        // The count is two, the PNG from photos(1) and the root photo. The GIF is still excluded,
        // and the missing album name does not drop the root photo.
        assertEquals(2, album(1, 3, null).<RecyclerView>findViewById(R.id.rv_album).getAdapter().getItemCount());
    }

    @Test
    public void noImagesShowsEmptyState() throws Exception {
        // photos(0) writes only the GIF, so the gallery exists but has nothing listable.
        photos(0);
        TestEnv.grantStorage();
        AlbumActivity a = album(1, 3, null);
        assertEquals(View.GONE, a.findViewById(R.id.rv_album).getVisibility());
        // The test reads the state layout's second child as its message.
        assertEquals(a.getString(R.string.rt_state_empty), ((TextView) ((ViewGroup) a.findViewById(R.id.stateLayout)).getChildAt(1)).getText().toString());
    }

    @Test
    public void refusedPermissionToasts() throws Exception {
        // Storage is not granted, so the screen asks for it through the permission library's
        // BridgeActivity.
        AlbumActivity a = album(1, 3, null);
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        // The bridge is built from the intent the screen started, so it makes the real permission
        // request.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
        // Both requested permissions are denied with the request code the shadow recorded; the
        // results array assumes two permissions were asked for.
        bridge.onRequestPermissionsResult(shadowOf(bridge).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(a.getString(R.string.rt_req_permission), ShadowToast.getTextOfLatestToast());
    }
}
