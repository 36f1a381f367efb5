/*
 * Runs phone-number sign-in in a bottom sheet. On creation it reads the phone and user name from
 * the arguments and requests a code at once. The verify button turns the typed code and the stored
 * verificationId into a credential. The shared callbacks object receives either the id and resend
 * token or a credential that was verified directly. Both paths meet in signInWithCredential, which
 * on success writes the user's profile document, notifies the listener and closes the sheet.
 * Verify and resend depend on onCodeSent having run first, because it is the only place that sets
 * verificationId and resendToken.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.pririnia.hudo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OTPVerificationBottomSheetFragment extends BottomSheetDialogFragment {

    private EditText otpEditText;
    private AppCompatButton verifyButton;
    private TextView resendText, phoneDisplayText;
    private String phone;
    /**
     * Null until onCodeSent delivers it; the verify button refuses to build a credential while it
     * is null.
     */
    private String verificationId;
    /**
     * Set together with verificationId in onCodeSent; resendOTP does nothing while this is null.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Optional; signInWithCredential checks for null before calling it.
     */
    private OnOtpVerifiedListener otpVerifiedListener;
    /**
     * Taken from the "userName" argument with "User" as the fallback, and written to the profile
     * document in saveUserToFirestore.
     */
    private String userName; // Store username

    /**
     * Callback fired once sign-in succeeds, just before the sheet dismisses itself.
     */
    public interface OnOtpVerifiedListener {
        void onOtpVerified();
    }
    public void setOnOtpVerifiedListener(OnOtpVerifiedListener listener) {
        this.otpVerifiedListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_o_t_p_verification_bottom_sheet,
                container, false);   // Load XML

        otpEditText = view.findViewById(R.id.badgeOTPEditText);
        verifyButton = view.findViewById(R.id.otpPageSubmit);
        resendText = view.findViewById(R.id.badgeResendOtpText);
        phoneDisplayText = view.findViewById(R.id.badgeOTPPhoneDisplay);

        // Get phone passed in the arguments
        if (getArguments() != null) {
            phone = getArguments().getString("phone");   // Phone
            userName = getArguments().getString("userName", "User"); // Username (fallback to "User")
            phoneDisplayText.setText("Phone: " + phone);
            // Sending here means the code request starts as soon as the view is built, with no
            // user action needed.
            sendOTP(phone);  // Auto send OTP on open
        } else {
            Toast.makeText(requireContext(), "Missing phone number", Toast.LENGTH_SHORT).show();
            // Without arguments there is no number to verify, so the sheet closes straight away.
            dismiss();
        }

        // Verify button click
        verifyButton.setOnClickListener(v -> {
            String code = otpEditText.getText().toString().trim();

            // Length is the only check: "12345" stops here with an error on the field, while any
            // six characters go on to build a credential.
            if (code.length() != 6) {
                otpEditText.setError("OTP must be 6 digits");
                return;
            }

            // The code may be typed before onCodeSent has returned an id, and a credential cannot
            // be built without one.
            if (verificationId == null) {
                Toast.makeText(requireContext(), "OTP not yet sent. Please wait or try again.", Toast.LENGTH_SHORT).show();
                return;
            }

            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);
        });

        // Resend button click
        resendText.setOnClickListener(v -> resendOTP());

        return view;
    }

    // Send OTP once
    private void sendOTP(String phone) {
        // A number without a leading plus gets the prefix, e.g. "9876543210" becomes
        // "+919876543210", while a number already starting with "+" is sent unchanged.
        String fullPhone = phone.startsWith("+") ? phone : "+91" + phone; // Default to India

        // The 60-second timeout bounds how long automatic code retrieval is attempted; every
        // result arrives through verificationCallbacks.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setPhoneNumber(fullPhone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(requireActivity())
                        .setCallbacks(verificationCallbacks)
                        .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }


    // Resend OTP
    private void resendOTP() {
        // Resend needs the token from an earlier onCodeSent, so taps before the first code arrives
        // are ignored.
        if (resendToken == null) return;

        // Same country-code default as the first send
        String fullPhone = phone != null && !phone.startsWith("+") ? "+91" + phone : phone;

        // Same request as sendOTP plus the force-resending token, which asks for the code to be
        // sent again to the same number.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setPhoneNumber(fullPhone)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(requireActivity())
                        .setForceResendingToken(resendToken)
                        .setCallbacks(verificationCallbacks)
                        .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    // Firebase Callbacks
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // Called when the number is verified without the code being typed (instant
                    // verification or automatic retrieval), so it joins the same sign-in path as
                    // the verify button.
                    signInWithCredential(credential);
                }

                @Override
                public void onVerificationFailed(@NonNull FirebaseException e) {
                    Log.e("OTP", "Verification Failed", e);
                    // The sheet may have been closed before the result came back.
                    if (isAdded()) Toast.makeText(requireContext(), "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCodeSent(@NonNull String verId,
                                       @NonNull PhoneAuthProvider.ForceResendingToken token) {
                    // Overwriting here means the verify button uses the id from the most recent
                    // send.
                    verificationId = verId;
                    resendToken = token;
                    if (isAdded()) Toast.makeText(requireContext(), "OTP sent to " + phone, Toast.LENGTH_SHORT).show();
                }
            };

    // Authenticate user
    private void signInWithCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(requireActivity(), task -> {
                    if (task.isSuccessful()) {
                        Log.d("OTP", "Sign-in successful");

                        // Save user to Firestore using uid as doc ID
                        saveUserToFirestore();

                        // Notify listener
                        if (otpVerifiedListener != null) {
                            otpVerifiedListener.onOtpVerified();
                        }

                        dismiss();
                    } else {
                        Log.e("OTP", "Sign-in failed", task.getException());
                        Toast.makeText(requireContext(), "Verification failed: " +
                                task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void saveUserToFirestore() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            Log.d("Firestore", "Current user null, retrying...");
            // If auth has not yet reported the user, this re-posts itself on the main thread every
            // 500 ms until getCurrentUser returns one.
            new Handler(Looper.getMainLooper()).postDelayed(this::saveUserToFirestore, 500);
            return;
        }

        String uid = user.getUid();
        // The phone comes from the signed-in account rather than from the sheet's argument string.
        String phone = user.getPhoneNumber();

        Map<String, Object> userData = new HashMap<>();
        userData.put("phone", phone);
        userData.put("userName", userName == null ? "User" : userName);
        // The server fills in this timestamp at write time, not the device clock.
        userData.put("joinedAt", FieldValue.serverTimestamp());

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)   // Use uid
                .get()
                .continueWithTask(read -> {
                    // An existing user keeps the join date and the other stored fields.
                    if (read.getResult().exists()) userData.remove("joinedAt");
                    // Merge writes only the keys in userData and leaves the document's other
                    // fields alone. A new document gets all three keys, while an existing one gets
                    // only phone and userName.
                    return read.getResult().getReference().set(userData, SetOptions.merge());
                })
                .addOnSuccessListener(aVoid -> {
                    Log.d("Firestore", "User saved successfully");
                })
                .addOnFailureListener(e -> {
                    Log.e("Firestore", "Failed to save user: " + e.getMessage(), e);
                });
    }



}
