/*
 * A first-run screen that collects a username and phone number, stores them in the "UserPrefs"
 * SharedPreferences and then moves on to PermissionActivity. onCreate first reads isFirstTimeUser.
 * Once a submit has saved it as false, later launches skip the form and go straight to
 * PermissionActivity. On submit the username is checked, and the phone number is checked against
 * the rule for the chosen country code. The data is then saved, and after a 2-second loading state
 * the next screen opens.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pririnia.hudo.R;

public class UserAppEntryActivity extends AppCompatActivity {
     private EditText loginPageUserName, loginPagePhoneNumber;
    private Spinner spinner;
    private AppCompatButton loginPageSubmit;
    private ProgressBar loginProgressBar;

    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Crashlytics and tag Activity
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Activity", "UserAppEntryActivity");
        crashlytics.log("onCreate started");

        // Access SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // The flag defaults to true when it was never written, so a fresh install shows the form;
        // the redirect happens before setContentView, so no layout is inflated.
        if (!sharedPreferences.getBoolean("isFirstTimeUser", true)) {
            Log.d("UserEntryActivity", "User already entered data, going to PermissionActivity.");
            crashlytics.log("User already entered data, navigating to PermissionActivity");
            startActivity(new Intent(this, PermissionActivity.class));
            finish();
            return;
        }

        // Set Layout View
        setContentView(R.layout.activity_user_app_entry);

        // Initialize UI elements
        loginPageUserName = findViewById(R.id.loginPageUserName);
        spinner = findViewById(R.id.spinnerCountryCode);
        loginPagePhoneNumber = findViewById(R.id.loginPagePhoneNumber);
        loginPageSubmit = findViewById(R.id.loginPageSubmit);
        loginProgressBar = findViewById(R.id.loginProgressBar);

        // Country Code Spinner
        String[] countryCodes = {"+91", "+1", "+44", "+61", "+971"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, countryCodes);
        spinner.setAdapter(adapter);
        // Index 0 preselects "+91", whose stricter phone rule applies unless the user picks
        // another code.
        spinner.setSelection(0);
        crashlytics.log("Country code spinner initialized");

        // Submit Button Logic
        loginPageSubmit.setOnClickListener(v -> {
            try {
                String username = loginPageUserName.getText().toString().trim();
                String phone = loginPagePhoneNumber.getText().toString().trim();

                // Validate username
                if (TextUtils.isEmpty(username) || !username.matches("^[a-zA-Z0-9]{8,20}$")) {
                    // The username must be 8 to 20 letters or digits with no spaces or symbols:
                    // "user1234" passes, "user_123" and "user12" fail.
                    loginPageUserName.setError("Enter a valid username (8–20 alphanumeric characters)");
                    crashlytics.log("Username validation failed");
                    return;
                }

                // Validate phone number: ten digits from 6–9 on for +91, 8–10 digits for the other codes
                if (TextUtils.isEmpty(phone) || !phone.matches("+91".equals(spinner.getSelectedItem().toString())
                        ? "^[6-9]\\d{9}$" : "^[1-9]\\d{7,9}$")) {
                    // With +91, "9876543210" passes and "5876543210" fails; with other codes,
                    // "12345678" passes and a leading 0 fails.
                    loginPagePhoneNumber.setError("Enter a valid 10-digit phone number");
                    crashlytics.log("Phone validation failed");
                    return;
                }

                // Create full phone number
                String selectedCode = spinner.getSelectedItem().toString().split(" ")[0];
                // None of the code strings contain a space, so split(" ")[0] yields the whole
                // code; "+91" with "9876543210" stores "+919876543210".
                String fullPhone = selectedCode + phone;

                // Save data in SharedPreferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saving false here is what makes later launches skip this form.
                editor.putBoolean("isFirstTimeUser", false);
                editor.putString("username", username);
                editor.putString("userPhone", fullPhone);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so nothing here waits for the write.
                editor.apply();

                Log.d("UserEntryActivity", "User data saved");
                crashlytics.log("User data saved");

                // Show loading
                showLoading(true);

                // Delay briefly before navigation
                new Handler().postDelayed(() -> {
                    // A screen left or rotated meanwhile starts nothing more.
                    if (isDestroyed()) return;
                    showLoading(false);
                    crashlytics.log("Loading finished, navigating to PermissionActivity");
                    Intent intent = new Intent(UserAppEntryActivity.this, PermissionActivity.class);
                    // Reached 2000 ms after the tap, on the thread that created the Handler, which
                    // is the main thread here.
                    startActivity(intent);
                    finish();
                }, 2000);

            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        });
    }

    // Show or hide loading spinner
    private void showLoading(boolean isLoading) {
        try {
            if (isLoading) {
                // Clearing the text and disabling the button while the bar is shown stops a second
                // tap from scheduling another delayed navigation.
                loginPageSubmit.setText("");
                loginPageSubmit.setEnabled(false);
                loginProgressBar.setVisibility(View.VISIBLE);
            } else {
                // Restores the label from the submit string resource.
                loginPageSubmit.setText(getString(R.string.submit));
                loginPageSubmit.setEnabled(true);
                loginProgressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }
}
