/*
 * Sets up the Parse client once when the application process starts, then subscribes this
 * installation to the "global" push channel in the background and ignores the result. It also
 * keeps a process-wide visibility flag behind static methods.
 */
package com.pririnor.schneiderelectricandroid;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class SchneiderApp extends Application
{
    /**
     * Starts false and changes only through appResumed and appPaused, so it reflects whichever of
     * them ran last.
     */
    private static boolean visible = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        initializeParse();
    }
    private void initializeParse()
    {
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        ParsePush.subscribeInBackground("global", new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    public static boolean isVisible()
    {
        return visible;
    }

    public static void appResumed()
    {
        visible = true;
    }

    public static void appPaused()
    {
        visible = false;
    }
}
