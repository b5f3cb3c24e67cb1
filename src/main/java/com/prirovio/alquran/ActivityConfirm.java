/*
 * Shows the consent screen with two buttons. Accepting stores storageAccess as true in the
 * settings and opens ActivityHome; declining finishes this screen.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The storage-access gate: the app keeps its data and the recitations on the device only after the
 * user agrees here. Agreeing opens the home screen; declining closes the app.
 */
public class ActivityConfirm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        findViewById(R.id.confirm_accept).setOnClickListener(v -> accept());
        findViewById(R.id.confirm_decline).setOnClickListener(v -> finish());
    }

    private void accept() {
        App.instance.settings.load(this);
        // Settings are loaded first so that saving keeps the other stored values. They are saved
        // before ActivityHome starts, so that screen sees the consent.
        App.instance.settings.storageAccess = true;
        App.instance.settings.save(this);
        startActivity(new Intent(this, ActivityHome.class));
        finish();
    }
}
