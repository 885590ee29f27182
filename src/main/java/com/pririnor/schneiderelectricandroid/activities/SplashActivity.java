/*
 * Shows the splash layout and then opens the login screen in one of three ways: after a
 * three-second timer, when the user taps the layout, or at once when the launch intent carries
 * push data. verifyPushNotification runs first in onCreate, and the timer is created only when it
 * returns false. Both the timer thread and the tap listener end in openMainActivity, which checks
 * isFinishing so the login screen opens once. onDestroy cancels any pending timer.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Created in onCreate only when no push payload was handled; otherwise it stays null.
     */
    private Timer   _Timer;

    private long splashDelay = 3000; //3 secs time for splash

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getUIElements();

        if( !this.verifyPushNotification() ){
            //create a timer task to do after specific time
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    openMainActivity();
                }
            };

            _Timer = new Timer();
            //schedule the timer, after the specified delay
            _Timer.schedule(task, splashDelay);
        }
    }

    private boolean verifyPushNotification(){
        // The push payload arrives as a JSON string under the "com.parse.Data" extra.
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            try {
                String dataString = extra.getString("com.parse.Data");
                if(dataString != null){
                    JSONObject json = new JSONObject(dataString);
                    // getString throws JSONException when "link_page" is missing. Control then
                    // goes to the catch and the method returns false, so the normal timer runs
                    // instead.
                    String url = json.getString("link_page");
                    // Spaces are stripped before the blank check, so a link of "   " opens nothing
                    // but still goes on to the login screen.
                    if(url != null && !url.replace(" ", "").equals("")){
                        startActivity( CommonMethods.openUrlIntent(url) );
                    }
                    // Login opens whether or not a link was launched; returning true tells
                    // onCreate to skip the timer.
                    openMainActivity();
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Synchronized, and done once: the timer thread and a tap can both get here.
     */
    private synchronized void openMainActivity(){
        // A second caller, such as the timer firing just after a tap, finds finish() already
        // called and returns without starting LoginActivity again.
        if (isFinishing()) {
            return;
        }
        Intent mainIntent = new Intent().setClass( SplashActivity.this, LoginActivity.class);
        startActivity(mainIntent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash, e.g. with Back, stops the timer from opening the login screen later.
        if (_Timer != null) {
            _Timer.cancel();
        }
    }

    public void getUIElements(){
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSplash);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel timer
                _Timer.cancel();
                //open main activity
                openMainActivity();
            }
        });
    }
}
