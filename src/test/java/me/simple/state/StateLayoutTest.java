/*
 * Inflates the album layout with the app theme and drives its StateLayout, whose first child is
 * the album list. Each state other than content hides that list and keeps exactly one overlay
 * after it, replacing any earlier one. showContent removes the overlay and shows the list again.
 */
package me.simple.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnevik.rhythm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateLayoutTest {
    /** The states the album uses: loading, then empty or content; one overlay at a time over the hidden content. */
    @Test
    public void oneStateAtATimeOverHiddenContent() {
        // Inflating through a context themed with AppTheme lets the attributes the layout takes
        // from the theme resolve.
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.activity_album, null);
        StateLayout layout = root.findViewById(R.id.stateLayout);
        View content = root.findViewById(R.id.rv_album);

        layout.showLoading();
        // Child 0 is the list and child 1 the overlay; two children means loading was added once,
        // not stacked.
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(1) instanceof ProgressBar);
        assertEquals(View.GONE, content.getVisibility());

        layout.showEmpty();
        assertEquals(2, layout.getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rt_state_empty),
                ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, content.getVisibility());

        layout.showContent();
        assertEquals(1, layout.getChildCount());
        assertEquals(View.VISIBLE, content.getVisibility());

        // Going from loading straight to empty still leaves two children with a TextView last, so
        // the ProgressBar was replaced, not kept underneath.
        layout.showLoading();
        layout.showEmpty();
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(1) instanceof TextView);
    }

    /** Error and retry take the overlay's place as the others do; a layout without content still shows its states. */
    @Test
    public void errorAndRetryAreOverlaysToo() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(themed).inflate(R.layout.activity_album, null);
        StateLayout layout = root.findViewById(R.id.stateLayout);
        View content = root.findViewById(R.id.rv_album);
        layout.showError();
        assertEquals(2, layout.getChildCount());
        assertEquals(View.GONE, content.getVisibility());
        layout.showRetry();
        assertEquals(2, layout.getChildCount());
        layout.showContent();
        assertEquals(1, layout.getChildCount());
        assertEquals(View.VISIBLE, content.getVisibility());

        StateLayout bare = new StateLayout(themed);
        bare.showLoading();
        bare.showContent();
        // No children after showContent: the loading overlay was removed and nothing was left in
        // its place.
        assertEquals(0, bare.getChildCount());
    }
}
