package com.dalteno.gunsnrosesclockwidget;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Launcher activity, that opens the main screen
public class ActivitySplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // open main screen
        startActivity(new Intent(this, ActivityMain.class));
        // splash is not kept in the back stack
        finish();
    }

}
