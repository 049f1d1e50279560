/*
 * Shows MessageDialog fragments over a SettingsActivity through Util.sdf, then checks what the
 * dialog displays and which listeners hear its buttons, back presses and dismissal. The first test
 * drives a two-button confirm and a one-button notice through clicks. The second keeps a
 * non-cancelable dialog open through a back press and an activity recreation. Every listener
 * callback receives the tag the dialog was created with, and the fragment manager finds the dialog
 * under that same tag.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import io.tm.k.dictation.common.MessageDialog;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessageDialogTest extends AppTestBase {

    /**
     * Looks the view up in the dialog's own window, not the activity's.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsTextsAndItsListenersHearTheButtons() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<String> heard = new ArrayList<>();

        MessageDialog confirm = MessageDialog.newInstance("confirm").setTitle("Delete?")
                .setMessage("This cannot be undone.").setPositiveLabel("OK").setNegativeLabel("Cancel");
        confirm.setPositiveListener((dialog, tag) -> heard.add("positive " + tag));
        confirm.setNegativeListener((dialog, tag) -> heard.add("negative " + tag));
        // The fragment is added under the tag given to newInstance, which is how findFragmentByTag
        // reaches it later; idle lets the transaction and the show run.
        Util.sdf(activity.getSupportFragmentManager(), confirm);
        idle();

        Dialog shown = confirm.getDialog();
        assertTrue(shown.isShowing());
        assertEquals("Delete?", text(shown, R.id.text_dlg_title));
        assertEquals("This cannot be undone.", text(shown, R.id.text_message));
        assertEquals("OK", text(shown, R.id.button_positive));
        assertEquals("Cancel", text(shown, R.id.button_negative));
        shown.findViewById(R.id.button_positive).performClick();
        idle();
        assertEquals(List.of("positive confirm"), heard);
        assertFalse(shown.isShowing());
        // A button click both dismisses the dialog and removes its fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm"));

        // a null label hides its button
        MessageDialog notice = MessageDialog.newInstance("notice").setMessage("Saved.").setNegativeLabel("Close");
        notice.setNegativeListener((dialog, tag) -> heard.add("negative " + tag));
        Util.sdf(activity.getSupportFragmentManager(), notice);
        idle();
        assertEquals(View.GONE, notice.getDialog().findViewById(R.id.button_positive).getVisibility());
        // With no title set, the whole title layout is hidden, not just its text.
        assertEquals(View.GONE, notice.getDialog().findViewById(R.id.layout_dlg_title).getVisibility());
        notice.getDialog().findViewById(R.id.button_negative).performClick();
        idle();
        // The notice's negative listener adds one entry after the earlier one, and nothing from
        // confirm fires again.
        assertEquals(List.of("positive confirm", "negative notice"), heard);
    }

    @Test
    public void aKeptDialogPassesBackOncePerPressAndKeepsItsTagWhenRecreated() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        List<String> heard = new ArrayList<>();
        controller.get().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                heard.add("back");
            }
        });
        MessageDialog kept = MessageDialog.newInstance("kept").setMessage("Saving.");
        // Being non-cancelable, it is not dismissed by the back key.
        kept.setCancelable(false);
        Util.sdf(controller.get().getSupportFragmentManager(), kept);
        idle();

        // A full press is a down and an up event. One entry after both shows the press is passed
        // on once, not once per event.
        kept.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kept.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("back"), heard);
        assertTrue(kept.getDialog().isShowing());

        // recreate destroys and rebuilds the activity; the dialog comes back from the fragment
        // manager under "kept".
        controller.recreate();
        idle();
        MessageDialog restored = (MessageDialog) controller.get().getSupportFragmentManager().findFragmentByTag("kept");
        // The listener is set on the restored instance, and a dismiss in code reports the tag.
        restored.setDismissListener((dialog, tag, byCloseButton) -> heard.add("dismissed " + tag));
        restored.dismiss();
        idle();
        assertEquals(List.of("back", "dismissed kept"), heard);
    }
}
