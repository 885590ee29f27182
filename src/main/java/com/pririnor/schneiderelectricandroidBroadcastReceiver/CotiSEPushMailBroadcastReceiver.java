/*
 * Customizes Parse push handling. When a push is opened while the app reports itself visible and
 * its JSON payload has a non-blank "link_page", that URL is opened instead of the default action.
 * In every other case the base class handles the open. Notifications built by the base class also
 * get a green LED.
 */
package com.pririnor.schneiderelectricandroidBroadcastReceiver;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.pririnor.schneiderelectricandroid.SchneiderApp;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class CotiSEPushMailBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        super.onReceive(pContext, pIntent);
    }

    @Override
    protected void onPushOpen(Context pContext, Intent pIntent) {

        if (SchneiderApp.isVisible() == true) {

            String urlLink = "";

            try {

                // The payload is read as JSON from the "com.parse.Data" extra; if parsing fails or
                // "link_page" is absent, urlLink stays empty and the default open runs.
                JSONObject jsonData = new JSONObject(pIntent.getExtras().getString("com.parse.Data"));
                urlLink = jsonData.getString("link_page");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Spaces are removed first, so a link such as "   " counts as empty.
            if(urlLink != null && urlLink.replace(" ", "").equals("") == false) {
                Intent intent = CommonMethods.openUrlIntent(urlLink);
                // Needed because a receiver's context is not an Activity, and starting an activity
                // from it requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pContext.startActivity(intent);

            } else {

                super.onPushOpen(pContext, pIntent);
            }

        } else {

            super.onPushOpen(pContext, pIntent);
        }

    }

    @Override
    protected Notification getNotification(Context pContext, Intent pIntent) {
        Notification notif = super.getNotification(pContext, pIntent);

        // The base class may return null; null is then passed back untouched.
        if (notif != null) {
            notif.ledARGB = Color.GREEN;
            notif.ledOnMS = 1000;
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        return notif;
    }



}
