/*
 * Shows a splash screen, or skips it while a recording is in progress. When recording, it starts
 * MainActivity and finishes without setting a layout. Otherwise it shows the splash layout and
 * posts hideTask to run after 1500 ms. In onDestroy, a non-null handler shows that the splash
 * branch ran; the pending task is then cancelled and the layout background detached.
 */
package com.garverix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

public class SplashActivity extends Activity {
    private LinearLayout splashLayout;
    private Handler handler = null;
    private Bitmap splashBitmap = null;
    private Runnable hideTask = new SplashRunnable(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While recording, the splash is skipped and the user goes straight to MainActivity.
        if(App.getInstance().isRecording()){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            setContentView(R.layout.splash);
            splashLayout = (LinearLayout) findViewById(R.id.ll_splash);
            handler = new Handler();
            // SplashRunnable holds this activity and runs 1500 ms after creation unless onDestroy
            // removes it first.
            handler.postDelayed(hideTask, 1500);
        }
    }

    @Override
    protected void onDestroy() {
        // handler is only assigned in the splash branch, so the forwarded path, where splashLayout
        // was never set, skips this cleanup.
        if(handler != null){
            handler.removeCallbacks(hideTask);
            handler = null;
            // The cast requires the splash layout's background to be a BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable)splashLayout.getBackground();
            splashLayout.setBackgroundResource(0);
            // After the background is cleared, the drawable's callback is dropped so it no longer
            // points at the view.
            bd.setCallback(null);
            if(splashBitmap != null)
                splashBitmap.recycle();
        }

        super.onDestroy();
    }
}
