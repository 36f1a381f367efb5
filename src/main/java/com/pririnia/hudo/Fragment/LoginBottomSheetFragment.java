/*
 * Bottom sheet that collects a username and a country code plus local phone number, validates them
 * and hands the full number to the code-verification sheet. If the signed-in Firebase user already
 * has that exact number, it reports success without verification; otherwise it signs out any other
 * user, shows a spinner and opens the verification sheet, whose verified callback and destruction
 * both end the loading state. Success is reported through OnLoginSuccessListener before the sheet
 * dismisses itself. A long press on the log-off button clears stored prefs, signs out and restarts
 * the task at the entry activity.
 */
package com.pririnia.hudo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.pririnia.hudo.Activity.UserAppEntryActivity;
import com.pririnia.hudo.R;

public class LoginBottomSheetFragment extends BottomSheetDialogFragment {
    private EditText usernameEditText;
    private EditText phoneNumberEditText;
    private Spinner spinner;
    private AppCompatButton submitButton;
    private ProgressBar loginProgressBar;
    private ImageButton logOffButton;

    /**
     * Optional; both success paths check it for null before calling it.
     */
    private OnLoginSuccessListener loginSuccessListener;

    public void setOnLoginSuccessListener(OnLoginSuccessListener listener) {
        this.loginSuccessListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_bottom_sheet, container, false);

        usernameEditText = view.findViewById(R.id.loginPageUserName);
        spinner = view.findViewById(R.id.spinnerCountryCode);
        phoneNumberEditText = view.findViewById(R.id.loginPagePhoneNumber);
        submitButton = view.findViewById(R.id.loginPageSubmit);
        loginProgressBar = view.findViewById(R.id.loginProgressBar);
        logOffButton = view.findViewById(R.id.logOffButton);

        logOffButton.setOnLongClickListener(v -> {
            handleLogOff();
            return true;
        });

        setupCountryCodeSpinner();

        submitButton.setOnClickListener(v -> handleLogin());

        return view;
    }

    private void setupCountryCodeSpinner() {
        // The default selection is index 0, and handleLogin picks the stricter pattern by the
        // string +91, so both must stay in step if this list changes.
        String[] countryCodes = {
                "+91",  // India
                "+1",   // USA/Canada
                "+44",  // UK
                "+61",  // Australia
                "+971"  // UAE
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                countryCodes
        );
        spinner.setAdapter(adapter);
        spinner.setSelection(0); // default +91
    }

    private void handleLogin() {
        // Trimmed before checking, so surrounding spaces neither fail validation nor reach the
        // verification sheet.
        String username = usernameEditText.getText().toString().trim();
        if (!validateUsername(username)) return;

        String phoneNumber = phoneNumberEditText.getText().toString().trim();
        // Ten digits from 6–9 on for +91; 8–10 digits for the other codes.
        if (!phoneNumber.matches("+91".equals(spinner.getSelectedItem().toString())
                ? "^[6-9]\\d{9}$" : "^[1-9]\\d{7,9}$")) {
            phoneNumberEditText.setError("Enter a valid 10-digit Indian phone number");
            phoneNumberEditText.requestFocus();
            return;
        }

        String selectedCountryCode = spinner.getSelectedItem().toString();
        // Example: +91 with 9000000000 gives +919000000000, which is compared character for
        // character with the Firebase user's phone number.
        String fullPhoneNumber = selectedCountryCode + phoneNumber;

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // A user with no phone number, or a different one, fails the equals check and falls
        // through to sign-out.
        if (currentUser != null && fullPhoneNumber.equals(currentUser.getPhoneNumber())) {
            Toast.makeText(requireContext(), "Already logged in as " + fullPhoneNumber, Toast.LENGTH_SHORT).show();
            if (loginSuccessListener != null) loginSuccessListener.onLoginSuccess();
            dismiss();
            return;
        }

        if (currentUser != null) FirebaseAuth.getInstance().signOut(); // sign out other user

        // The button stays disabled until the verified callback or the verification sheet's
        // destruction calls showLoading(false).
        showLoading(true);
        OTPVerificationBottomSheetFragment otpSheet = new OTPVerificationBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("phone", fullPhoneNumber);
        args.putString("userName", username);
        otpSheet.setArguments(args);

        otpSheet.setOnOtpVerifiedListener(() -> {
            showLoading(false);
            Toast.makeText(requireContext(), "Login successful!", Toast.LENGTH_SHORT).show();
            if (loginSuccessListener != null) loginSuccessListener.onLoginSuccess();
            dismiss();
        });
        // Closing the code sheet without signing in makes the button usable again.
        otpSheet.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // isAdded guards the getString call in showLoading: after a successful
                // verification this sheet has already dismissed itself and may no longer be
                // attached when the other sheet is destroyed.
                if (isAdded()) showLoading(false);
            }
        });

        otpSheet.show(getParentFragmentManager(), "OTPBottomSheet");
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees one error at a time: "ab
     * 1" (4 characters) reports the length rule, not the character rule. Accepts 6 to 15 letters,
     * digits or underscores.
     */
    private boolean validateUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            usernameEditText.setError("Enter username");
            return false;
        }
        if (username.length() < 6) {
            usernameEditText.setError("At least 6 characters");
            return false;
        }
        if (username.length() > 15) {
            usernameEditText.setError("Max 15 characters");
            return false;
        }
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            usernameEditText.setError("Only letters, numbers, underscores");
            return false;
        }
        return true;
    }

    private void showLoading(boolean isLoading) {
        if (isLoading) {
            submitButton.setText("");
            // Disabling the button blocks a second submit while the verification sheet is open.
            submitButton.setEnabled(false);
            loginProgressBar.setVisibility(View.VISIBLE);
        } else {
            submitButton.setText(getString(R.string.submit));
            submitButton.setEnabled(true);
            loginProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only by a long press. Clears every key in UserPrefs, then signs out and starts the
     * entry activity with NEW_TASK and CLEAR_TASK, which clears the current task's activities
     * before the new one starts.
     */
    private void handleLogOff() {
        dismiss(); // dismiss BottomSheet
        SharedPreferences prefs = requireContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        FirebaseAuth.getInstance().signOut();
        Toast.makeText(requireContext(), "Logged off successfully", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(requireContext(), UserAppEntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Called with no arguments once login is confirmed, either by verification or by a signed-in
     * user whose number already matches.
     */
    public interface OnLoginSuccessListener {
        void onLoginSuccess();
    }
}
