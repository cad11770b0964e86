package com.quatator.app.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quatator.app.R;

/** The host of the app's tabs. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
