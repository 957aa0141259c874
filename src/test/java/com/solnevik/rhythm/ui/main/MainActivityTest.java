/*
 * Robolectric tests of the main screen against the stub server from TestEnv.server(). They cover
 * tab pages that load their templates only once shown, the update dialog and APK download, and the
 * error and empty states that the device locale leads to. start() launches the screen visible.
 * list() finds a page's list through the tag FragmentPagerAdapter gives each fragment, and card()
 * binds a card off-screen so its texts can be read. showUpdate() dismisses the served dialog and
 * calls the private showUpdateDialog by reflection to show a version bean built by the test.
 */
package com.solnevik.rhythm.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.VersionBean;
import com.solnevik.rhythm.widgets.dialog.UpdateDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Three tabs; a page loads its templates only once shown; cards carry name, max pictures and time. */
    @Test
    public void tabsSwitchPagesThatLoadTheirTemplatesWhenShown() throws Exception {
        MainActivity main = start();
        List<TextView> tabs = new ArrayList<>();
        // collect() walks the indicator depth-first, so the tabs come back in display order.
        collect(main.findViewById(R.id.indicator), tabs);
        assertEquals(Arrays.asList("TikTok", "Instagram", "Stay tuned"),
                tabs.stream().map(t -> t.getText().toString()).collect(Collectors.toList()));
        RecyclerView tiktok = list(main, 0), stayTuned = list(main, 2);
        assertTrue(tiktok.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // The first page loads its templates from the stub; the test waits up to 20 s.
        TestEnv.waitFor(() -> tiktok.getAdapter().getItemCount() > 0, 20000);
        // The third page has not been shown yet, so it has nothing.
        assertEquals(0, stayTuned.getAdapter().getItemCount());
        View square = card(tiktok, 0), tall = card(tiktok, 1);
        // A card reads name|max pictures|time, and the time ends in a double-prime sign.
        assertEquals("Sunny Square|3|3.0 \u2033", describe(square));
        assertEquals("Blue Hour|3|3.0 \u2033", describe(tall));
        // The square card's picture is set shorter than the tall one's, so card height follows the
        // template's shape.
        assertTrue(height(square) < height(tall));

        tabs.get(2).performClick();
        // Clicking the third tab moves the pager to page 2, which then loads.
        assertEquals(2, main.<ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        TestEnv.waitFor(() -> stayTuned.getAdapter().getItemCount() > 0, 20000);
        assertEquals("Coming Soon|3|3.0 \u2033", describe(card(stayTuned, 0)));
        assertEquals(0, list(main, 1).getAdapter().getItemCount()); // never shown, never loaded
    }

    /** The served version is newer: its dialog; Update with storage granted downloads the APK and offers it for install. */
    @Test
    public void newerVersionDownloadsApkAndOffersItForInstall() throws Exception {
        // Storage is granted so that Update goes straight to the download.
        TestEnv.grantStorage();
        TestEnv.downloads();
        MainActivity main = start();
        Dialog d = updateDialog();
        // The stub serves version 1.2.0 with this message.
        assertEquals("New version 1.2.0", text(d, R.id.tv_title));
        assertEquals("Smoother previews and faster saving.", text(d, R.id.tv_message));
        // The served version is not forced, so the dialog can be cancelled.
        assertTrue(shadowOf(d).isCancelable());
        d.findViewById(R.id.btn_update).performClick();
        // Update closes a dialog that is not forced at once.
        assertFalse(d.isShowing());
        TestEnv.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered as a content Uri of the app's FileProvider.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.solnevik.rhythm.fileProvider", install.getData().getAuthority());
        // The downloaded bytes must equal the stub's app.apk, read by a path relative to the
        // working directory.
        try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/media/app.apk")), in.readAllBytes());
        }
    }

    /** A forced version cannot be dismissed; without a URL, Update only tells so and the dialog stays. */
    @Test
    public void forcedUpdateWithoutUrlStaysAndToasts() throws Exception {
        TestEnv.grantStorage();
        MainActivity main = start();
        Dialog d = showUpdate(main, null);
        assertEquals(main.getString(R.string.rt_update_title), text(d, R.id.tv_title));
        // A forced dialog cannot be cancelled.
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.btn_update).performClick();
        assertEquals(main.getString(R.string.rt_apk_url_is_null), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    /** A failed download ends the forced dialog with a toast instead of leaving it at its progress. */
    @Test
    public void failedDownloadClosesTheDialogAndToasts() throws Exception {
        TestEnv.grantStorage();
        TestEnv.downloads();
        MainActivity main = start();
        // The stub's base URL with "api/" swapped for "media/none.apk" points at a file the test
        // expects to fail to download.
        Dialog d = showUpdate(main, TestEnv.server().baseUrl().replace("api/", "media/none.apk"));
        d.findViewById(R.id.btn_update).performClick();
        // The failure closes the dialog; the test waits up to 20 s.
        TestEnv.waitFor(() -> !d.isShowing(), 20000);
        assertEquals(main.getString(R.string.rt_download_apk_fail), ShadowToast.getTextOfLatestToast());
    }

    /** A device in China asks for the Chinese templates. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaHasItsOwnArea() {
        // Under zh-rCN the view model picks MainVm.CN.
        assertEquals(MainVm.CN, new MainVm().getLocal());
    }

    /** A language without a country sends an empty Area, which the server refuses: the error state. */
    @Test
    @Config(qualifiers = "fr")
    public void failedCallShowsErrorState() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rt_state_error), stateText());
    }

    /** An area without templates gives an empty list: the empty state. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void emptyListShowsEmptyState() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rt_state_empty), stateText());
    }

    private static Dialog updateDialog() {
        // The test polls up to 20 s for the dialog from the startup version check.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 20000);
        return ShadowDialog.getLatestDialog();
    }

    /** The forced update dialog for this url, in place of the served one. */
    private static Dialog showUpdate(MainActivity main, String url) throws Exception {
        // The served dialog is dismissed first, so the latest dialog afterwards is the one shown
        // here.
        updateDialog().dismiss();
        Method show = MainActivity.class.getDeclaredMethod("showUpdateDialog", VersionBean.class);
        show.setAccessible(true);
        // The bean carries version 2.0.0 and the given url; the tests rely on it showing as
        // forced.
        show.invoke(main, new VersionBean(true, true, null, null, url, "2.0.0", null));
        return ShadowDialog.getLatestDialog();
    }

    private static MainActivity start() throws Exception {
        TestEnv.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
    }

    private static String stateText() throws Exception {
        // Error and empty states appear as a single card in the first page's list.
        RecyclerView rv = list(start(), 0);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() > 0, 20000);
        assertEquals(1, rv.getAdapter().getItemCount());
        List<TextView> texts = new ArrayList<>();
        collect(card(rv, 0), texts);
        // The state's message is the first text view of that card.
        return texts.get(0).getText().toString();
    }

    private static RecyclerView list(MainActivity main, int page) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page)
                .requireView().findViewById(R.id.recyclerView);
    }

    private static View card(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // createViewHolder and bindViewHolder skip layout, so any position can be read, even one
        // off-screen.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    private static String describe(View card) {
        return text(card, R.id.tv_music) + "|" + text(card, R.id.tv_maxChoicePic) + "|" + text(card, R.id.tv_audioTime);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    private static int height(View card) {
        // The card is not attached or measured, so the height read is the one set on the first
        // child's layout params when the card was bound.
        return ((ViewGroup) card).getChildAt(0).getLayoutParams().height;
    }

    /**
     * A plain TextView is added as it is; a group is searched child by child in index order.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
