/*
 * Shows the splash layout, then a background thread sleeps one second and starts MainActivity.
 * Pausing finishes the splash, so it is not kept under the main screen.
 */
package com.nordenor.anandakidstore;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Splashscreen extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        Thread thread = new Thread(){
            @Override
            public final void run(){
                try {
                    // The start sits in finally, so an interrupt only cuts the wait short.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    startActivity(new Intent(Splashscreen.this, MainActivity.class));
                }
            }
        };
        thread.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Finishing once MainActivity covers it means Back cannot return to the splash.
        finish();
    }
}
