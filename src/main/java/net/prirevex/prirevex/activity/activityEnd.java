/*
 * Closes the app's task when started with an intent whose "EXITALL" extra holds "EXITALL", and
 * also ends the whole process when its "DESTRUCT" extra holds "DESTRUCT"; it sets no layout.
 */
package net.prirevex.prirevex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class activityEnd extends AppCompatActivity {

    // Functions on Create Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String message = intent.getStringExtra("EXITALL");
        String execute = intent.getStringExtra("DESTRUCT");
        // message = chiusura applicazione
        // execute = chiusura completa di applicazione
        if (message != null && message.equals("EXITALL")) {
            finishAffinity();
            finish();
            // The process kill sits inside the EXITALL branch, so a "DESTRUCT" extra on its own
            // does nothing.
            if (execute != null && execute.equals("DESTRUCT")){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                super.finish();
            }
        }
    }

    // Functions on Resume Activity
    @Override
    public void onResume() {
        super.onResume();
    }
}
