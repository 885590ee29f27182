/*
 * Feeds the push broadcast receiver "open" and "receive" intents carrying LINK_DATA, a JSON
 * payload with an alert and a link with no scheme. When the app is opened, the result depends on
 * SchneiderApp's visibility, which appResumed sets: a visible app goes straight to the link,
 * otherwise the default Parse handling is used. The After method calls appPaused so a visible
 * state never carries into the next test. openPush captures the intents the receiver starts
 * through a wrapping context.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.UserHandle;

import com.pririnor.schneiderelectricandroid.activities.SplashActivity;
import com.pririnor.schneiderelectricandroidBroadcastReceiver.CotiSEPushMailBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening and receiving a push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String LINK_DATA = "{\"alert\": \"Nueva lista de precios\", \"link_page\": \"www.example.test/precios\"}";

    /**
     * The application under test, used as the base context for the receiver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leaveApp() {
        // Resets the app to hidden after every test.
        SchneiderApp.appPaused();
    }

    /**
     * Opens the push and returns the first activity it starts. The context records them: Parse
     * starts its default one with a task stack, which Robolectric does not record on SDK 35.
     */
    private Intent openPush() {
        // Collects every intent the receiver starts, whether alone or as a task stack.
        List<Intent> started = new ArrayList<Intent>();
        Context receiverContext = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                started.add(intent);
            }

            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        Intent open = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", LINK_DATA);
        new CotiSEPushMailBroadcastReceiver().onReceive(receiverContext, open);
        // Either path must start exactly one intent, or one stack whose first intent is the one
        // returned.
        assertEquals(1, started.size());
        return started.get(0);
    }

    @Test
    public void openingALinkWhileTheAppIsVisibleOpensTheUrlInANewTask() {
        // Marks the app as visible before the push is opened.
        SchneiderApp.appResumed();

        Intent started = openPush();

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.test/precios", started.getDataString());
        // The receiver's context is not an activity, so starting from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openingWhileTheAppIsHiddenFallsBackToParse() {
        // appResumed is not called here, and the After reset guarantees this, so the app counts as
        // hidden.
        Intent started = openPush();

        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void receivedPushNotificationHasTheGreenLight() {
        Intent receive = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", LINK_DATA);

        // Receiving posts a notification rather than starting an activity, so the application
        // itself is passed as the context.
        new CotiSEPushMailBroadcastReceiver().onReceive(app, receive);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Color.GREEN, notification.ledARGB);
        // The light stays on for 1000 ms.
        assertEquals(1000, notification.ledOnMS);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
    }
}
