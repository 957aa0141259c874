/*
 * Robolectric tests of feedback against the stub API server that TestEnv.server() starts. One test
 * checks that the main screen's icon opens a mail app. The others check that Submit is enabled
 * only while there is text, and what happens when the server accepts or refuses the feedback:
 * success toasts and finishes, refusal toasts and keeps the screen open.
 */
package com.solnevik.rhythm.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.ui.main.MainActivity;
import com.solnevik.rhythm.widgets.Toolbar1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    @Test
    public void feedbackIconOpensMail() throws Exception {
        // The main screen's startup calls go to the stub server.
        TestEnv.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_feedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent is ACTION_SENDTO to "mailto:" plus the address in resources.
        assertEquals("mailto:" + main.getString(R.string.rt_feedback_email), mail.getDataString());
    }

    @Test
    public void submitPostsFeedbackOnlyWithText() throws Exception {
        StubApiServer server = TestEnv.server();
        FeedBackActivity a = Robolectric.setupActivity(FeedBackActivity.class);
        TextView submit = a.<Toolbar1>findViewById(R.id.toolbar).getToolbarRightBtn();
        EditText text = a.findViewById(R.id.et_feedback);
        // The enabled state follows the text on every change: empty disables Submit, any character
        // enables it.
        assertFalse(submit.isEnabled());
        text.setText("x");
        assertTrue(submit.isEnabled());
        text.setText("");
        assertFalse(submit.isEnabled());

        // nanoTime makes the text unique, so the contains check below can only match this post.
        String words = "Lovely app " + System.nanoTime();
        text.setText(words);
        submit.performClick();
        // The post is asynchronous, so the test polls for up to 10 s until the screen finishes.
        TestEnv.waitFor(a::isFinishing, 10000);
        assertEquals(a.getString(R.string.rt_success), ShadowToast.getTextOfLatestToast());
        // The stub records what it received, and the sent text must appear in it.
        assertTrue(server.feedback().contains(words));
    }

    @Test
    public void refusedFeedbackToastsAndStays() throws Exception {
        TestEnv.server();
        FeedBackActivity a = Robolectric.setupActivity(FeedBackActivity.class);
        // Blank to the server, which refuses it (status 400), though not empty to the form.
        a.<EditText>findViewById(R.id.et_feedback).setText("   ");
        a.<Toolbar1>findViewById(R.id.toolbar).getToolbarRightBtn().performClick();
        // The failure arrives asynchronously, so the test waits for a toast before checking its
        // text.
        TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(a.getString(R.string.rt_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
