/*
 * Base for call-screen tests. Each test gets a fresh scripted server, a fake microphone and a
 * baseUrl pointing at that server before the subclass's own setup calls launch. tearDown destroys
 * the activity, runs what destroying posted, then stops the server.
 */
package com.draronor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A call screen started as Android starts it, a scripted server and a microphone. */
abstract class CallTestBase {
    TestSupport.ScriptedServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new TestSupport.ScriptedServer();
        // 8000 bytes are 4000 samples per read, so four reads fill one 16000-sample chunk.
        TestSupport.feedMicrophone(8000);
        TestSupport.prefs().edit().putString("baseUrl", server.url()).apply();
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so that work the click posted runs before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
