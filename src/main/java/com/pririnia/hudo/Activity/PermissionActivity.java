/*
 * Makes sure fine location and contacts access have been asked for before MainActivity opens.
 * onCreate checks both permissions: if both are held it moves on at once, otherwise it asks for
 * both in one system dialog. The result callback shows a toast saying whether all were granted and
 * then opens MainActivity either way, so a denial never blocks entry. Every path that leaves this
 * screen goes through navigateToMain, which also finishes this activity.
 */
package com.pririnia.hudo.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pririnia.hudo.R;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Ties the dialog's result back to this screen; onRequestPermissionsResult ignores results
     * that carry any other code and does not navigate for them.
     */
    private static final int REQUEST_PERMISSION_CODE = 100;

    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_permission);

        // Initialize Crashlytics and tag Activity
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "PermissionActivity");
        crashlytics.log("onCreate started");

        // Handle system insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Check if permissions are already granted
        if (hasPermissions()) {
            crashlytics.log("All required permissions already granted");
            navigateToMain();
        } else {
            crashlytics.log("Permissions missing, requesting permissions");
            requestPermissions();
        }
    }

    // Check if all required permissions are granted
    private boolean hasPermissions() {
        try {
            boolean hasLocation =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasContacts =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            crashlytics.log("hasPermissions checked: " + (hasLocation && hasContacts));
            // Both must be granted; holding only one counts as missing and leads to a request for
            // both.
            return hasLocation && hasContacts;
        } catch (Exception e) {
            crashlytics.recordException(e);
            // On an exception the permissions are treated as missing, so the request dialog is
            // shown.
            return false;
        }
    }

    // Request permissions from user
    private void requestPermissions() {
        try {
            crashlytics.log("Requesting permissions");
            // The answer arrives later in onRequestPermissionsResult with this code; nothing
            // navigates until then.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_CONTACTS
                    },
                    REQUEST_PERMISSION_CODE
            );
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    // Handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as denied.
            if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                Toast.makeText(this, "Permissions Granted!", Toast.LENGTH_SHORT).show();
                crashlytics.log("User granted all permissions");
            } else {
                Toast.makeText(this, "Permissions Denied! Some features may not work.", Toast.LENGTH_SHORT).show();
                crashlytics.log("User denied some permissions");
            }
            // Reached for granted and denied alike; only the toast differs.
            navigateToMain();
        }
    }

    // Check if all granted permissions are PERMISSION_GRANTED
    private boolean allPermissionsGranted(@NonNull int[] grantResults) {
        try {
            for (int result : grantResults) {
                // Stops at the first result that is not granted, so a single denial makes the
                // whole check false.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    crashlytics.log("Found a permission not granted");
                    return false;
                }
            }
            crashlytics.log("All permissions granted in check");
            return true;
        } catch (Exception e) {
            crashlytics.recordException(e);
            return false;
        }
    }

    // Navigate to MainActivity
    private void navigateToMain() {
        try {
            crashlytics.log("Navigating to MainActivity");
            Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from MainActivity does
            // not return here.
            finish();
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
}
