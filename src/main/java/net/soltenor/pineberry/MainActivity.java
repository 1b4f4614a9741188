/*
 * Sets up a full-screen landscape screen that stays awake, and starts the frame buffer and the
 * network server once, at creation.
 */
package net.soltenor.pineberry;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Pineberry_ACT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d(TAG, "onCreate");

        // Buffer comes first because server client threads call Buffer methods that need its lock.
        Buffer.setup();
        Server.setup();

        Log.d(TAG, "setup");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Stops the display from sleeping while frames are being produced.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Log.d(TAG, "options");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
