/*
 * Checks MainActivity with no call running: the idle labels and hidden call-only buttons at
 * launch, both settings buttons opening SettingsActivity, and a refused or cancelled microphone
 * prompt ending in a toast with no call started.
 */
package com.draronor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    @Test
    public void startsIdleAndOpensSettingsFromEitherButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ready), ((TextView) activity.findViewById(R.id.status_label)).getText().toString());
        assertEquals(activity.getString(R.string.start_call), ((TextView) activity.findViewById(R.id.btn_main_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_interrupt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_flip_camera).getVisibility());

        // getNextStartedActivity takes the intent off the shadow's record, so each round checks
        // only its own button's launch.
        for (int button : new int[] {R.id.btn_settings_header, R.id.btn_settings_bottom}) {
            activity.findViewById(button).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void refusedOrCancelledPermissionStartsNoCall() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // A denial, and the empty result arrays that a cancelled prompt delivers.
        int[][] answers = {{PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            // Cleared each round so that the toast checked is the one this round produced.
            ShadowToast.reset();
            activity.findViewById(R.id.btn_main_call).performClick();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The cancelled case also passes no permission names, to match its empty results.
            activity.onRequestPermissionsResult(1001, answer.length == 0 ? new String[0] : asked, answer);
            assertEquals("需要相关权限才能通话", ShadowToast.getTextOfLatestToast());
            // No call starts, so the status keeps its idle text.
            assertEquals("准备就绪", ((TextView) activity.findViewById(R.id.status_label)).getText().toString());
        }
    }
}
