/*
 * Reads the whole file named by the crash_file_path extra as UTF-8 and shows it in one TextView,
 * or shows a fixed message when it cannot.
 */
package com.quatator.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quatator.app.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shows the crash report that SpecialEffect's handler wrote. */
public class CrashReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_report);
        TextView text = findViewById(R.id.crash_text);
        String path = getIntent().getStringExtra("crash_file_path");
        try {
            text.setText(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            text.setText(R.string.crash_report_missing);
        }
    }
}
