/*
 * A plain stand-in for the phone sign-in service's code sender, for running the app under
 * Robolectric (see FirebaseAuth). No text message is sent: the code is written to the Android log.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuth";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneAuthProvider() {
    }

    /**
     * Makes a random 6-digit code for the number and logs it as the text message would carry it,
     * e.g. "Code for +919876543210: 123456". onCodeSent then runs on the main thread after this
     * call returns. Each call, resends included, makes a new code.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String phoneNumber = options.phoneNumber;
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = options.auth.storeCode(phoneNumber, code, options.forceResendingToken);
        Log.i(TAG, "Code for " + phoneNumber + ": " + code);

        ForceResendingToken token = new ForceResendingToken(verificationId);
        new Handler(Looper.getMainLooper()).post(() -> options.callbacks.onCodeSent(verificationId, token));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Given with onCodeSent; passing it to a later request for the same number resends a new code
     * under the same verification id.
     */
    public static class ForceResendingToken {
        final String verificationId;

        ForceResendingToken(String verificationId) {
            this.verificationId = verificationId;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        /**
         * Never called here: there is no automatic code retrieval.
         */
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
