/*
 * Collects a badge request through five text fields, checks them in a fixed order, and writes the
 * accepted values to Firestore as a new document with a random id. The first field that fails gets
 * an error message and focus, and the submit stops there. After a successful write a toast is
 * shown and every field is cleared.
 */
package com.pririnia.hudo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ReachUsFragment extends Fragment {

    private EditText etName, etEmail, etPhone, etBadgeDetails, etWebsite;
    private Button btnSubmitBadge;
    private FirebaseFirestore firestore;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reach_us, container, false);

        etName = view.findViewById(R.id.etName);
        etEmail = view.findViewById(R.id.etEmail);
        etPhone = view.findViewById(R.id.etPhone);
        etBadgeDetails = view.findViewById(R.id.etBadgeDetails);
        etWebsite = view.findViewById(R.id.etWebsite);
        btnSubmitBadge = view.findViewById(R.id.btnSubmitBadge);

        firestore = FirebaseFirestore.getInstance();

        btnSubmitBadge.setOnClickListener(v -> submitBadgeRequest());

        return view;
    }

    private void submitBadgeRequest() {

        String name = etName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String badgeDetails = etBadgeDetails.getText().toString().trim();
        String website = etWebsite.getText().toString().trim();

        // Name validation
        if (TextUtils.isEmpty(name) || !name.matches("[a-zA-Z ]{10,}")) {
            // The name must be at least ten characters, all letters or spaces. "abcde fghij" (11
            // characters) passes, while "abc defgh" (9 characters) fails, and so does any name
            // containing digits, dots or hyphens.
            etName.setError("Enter a valid name");
            etName.requestFocus();
            return;
        }

        // Email validation
        if (TextUtils.isEmpty(email) ||
                !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Uses Android's built-in email pattern. The value was trimmed before matching, so
            // surrounding spaces are ignored.
            etEmail.setError("Enter a valid email");
            etEmail.requestFocus();
            return;
        }

        // Indian Phone Validation (10 digits, starts 6–9)
        if (TextUtils.isEmpty(phone) ||
                !phone.matches("^[6-9]\\d{9}$")) {
            // The whole string must be exactly ten digits with the first one from 6 to 9.
            // "9876543210" passes, but "5876543210", "+919876543210" and numbers containing spaces
            // fail.
            etPhone.setError("Enter a valid 10-digit Indian phone number");
            etPhone.requestFocus();
            return;
        }

        // Badge details validation (min 20 characters)
        if (TextUtils.isEmpty(badgeDetails) || badgeDetails.length() < 20) {
            // Length is counted after trimming, so padding with spaces does not reach the
            // 20-character minimum.
            etBadgeDetails.setError("Provide valid badge details (min 20 characters)");
            etBadgeDetails.requestFocus();
            return;
        }

        // Website validation (optional but must be URL if entered)
        if (!TextUtils.isEmpty(website) &&
                !Patterns.WEB_URL.matcher(website).matches()) {
            // Checked only when non-empty; an empty website passes and is stored as an empty
            // string.
            etWebsite.setError("Enter a valid website URL");
            etWebsite.requestFocus();
            return;
        }

        // A new random id per submit means every tap that passes validation creates a separate
        // document, even a repeated tap on the same input.
        String id = UUID.randomUUID().toString();

        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("email", email);
        data.put("phone", phone);
        data.put("details", badgeDetails);
        data.put("website", website);
        // Client clock in milliseconds since the epoch, stored as a number.
        data.put("timestamp", System.currentTimeMillis());

        // The app's context outlives this screen, so the result still shows if the user leaves.
        Context context = requireContext().getApplicationContext();
        // set on a fresh id creates the document. The success and failure listeners run when the
        // write completes, after this method has returned.
        firestore.collection("client_badge_requests")
                .document(id)
                .set(data)
                .addOnSuccessListener(aVoid -> {
                    Toast.makeText(context,
                            "Request submitted successfully!",
                            Toast.LENGTH_SHORT).show();
                    // Fields are cleared only on success, so a failed write keeps the input for
                    // another try.
                    etName.setText("");
                    etEmail.setText("");
                    etPhone.setText("");
                    etBadgeDetails.setText("");
                    etWebsite.setText("");
                })
                .addOnFailureListener(e ->
                        Toast.makeText(context,
                                "Failed to submit request: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
    }
}
