/*
 * Tests SettingsActivity through its views and the shared preferences that MainActivity reads. It
 * covers default values, picking a mode, and saving a trimmed URL and the instructions. It also
 * covers blank instructions falling back to the default, clearing only after confirmation, the
 * collapsible advanced section, and the help dialog reached from the call screen.
 */
package com.draronor.app;

import static com.draronor.app.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savesWhatMainActivityReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With nothing saved, the URL field shows the built-in default.
        assertEquals(Constants.DEFAULT_BASE_URL, text(activity, R.id.input_base_url));

        activity.findViewById(R.id.tv_mode_picker).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is shown by its display name and saved as the mode string video.
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals(Constants.MODE_DISPLAY_NAMES[1], text(activity, R.id.tv_mode_picker));
        ((EditText) activity.findViewById(R.id.input_base_url)).setText(" ws://localhost:9/v1/realtime ");
        ((EditText) activity.findViewById(R.id.input_instructions)).setText("你是导游");
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("video", prefs().getString("mode", null));
        // The spaces typed around the URL are trimmed before saving.
        assertEquals("ws://localhost:9/v1/realtime", prefs().getString("baseUrl", null));
        assertEquals("你是导游", prefs().getString("instructions", null));
        // A new MainActivity reads the saved video mode and shows the flip-camera button.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_flip_camera).getVisibility());

        ((EditText) activity.findViewById(R.id.input_instructions)).setText("   ");
        // Instructions made only of spaces are saved as the default instructions instead.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(Constants.DEFAULT_INSTRUCTIONS, prefs().getString("instructions", null));
        // The activity finishes only after a delay, so the looper clock is moved one second on
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearAfterConfirmRestoresDefaults() {
        prefs().edit().putString("mode", "video").putString("baseUrl", "ws://localhost:9").putString("instructions", "x").apply();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_clear).performClick();
        // Clicking clear only opens a confirmation; the fields keep their saved values until it is
        // accepted.
        assertEquals("ws://localhost:9", text(activity, R.id.input_base_url));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The keys are removed, not overwritten, and the fields fall back to the defaults.
        assertFalse(prefs().contains("mode") || prefs().contains("baseUrl") || prefs().contains("instructions"));
        assertEquals(Constants.DEFAULT_BASE_URL, text(activity, R.id.input_base_url));
        assertEquals(Constants.DEFAULT_INSTRUCTIONS, text(activity, R.id.input_instructions));
        assertEquals(Constants.MODE_DISPLAY_NAMES[0], text(activity, R.id.tv_mode_picker));
    }

    @Test
    public void advancedHeaderShowsAndHidesItsSection() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View section = activity.findViewById(R.id.advanced_content);
        // The section starts collapsed, and each header click flips it.
        assertEquals(View.GONE, section.getVisibility());
        activity.findViewById(R.id.advanced_header).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        activity.findViewById(R.id.advanced_header).performClick();
        assertEquals(View.GONE, section.getVisibility());
    }

    @Test
    public void helpButtonShowsUsageHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings_header).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Built from the intent MainActivity sent, as the screen opens from the call screen.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        activity.findViewById(R.id.btn_help).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals("使用说明", ((TextView) help.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The help text mentions 8192, the limit also shown on the call screen's KV label.
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains("8192"));
    }
}
