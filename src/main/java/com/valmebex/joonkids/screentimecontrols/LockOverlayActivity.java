package com.valmebex.joonkids.screentimecontrols;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class LockOverlayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_overlay);
        View done = findViewById(R.id.done_button);
        done.setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("joongame://");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returns null when no activity matches the intent, so
                // startActivity is skipped rather than left to throw for a missing handler.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // No app found to handle the deeplink
                    Log.w("Deeplink", "No app found to handle joongame://");
                }
            } catch (Exception e) {
                Log.e("DeeplinkError", "Failed to open deeplink", e);
            }
        });
    }
}
