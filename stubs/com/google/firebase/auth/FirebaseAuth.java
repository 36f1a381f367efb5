/*
 * A plain stand-in for the phone sign-in service, for running the app under Robolectric. The real
 * service cannot be reached here. Instead of sending a text message, PhoneAuthProvider writes the
 * code to the Android log (tag "PhoneAuth"); signing in needs that code.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the signed-in user and the codes sent but not yet used, keyed by verification id.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, PendingVerification> pending = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * The task completes on the main thread after this call returns. It succeeds only with the
     * code last sent under the credential's verification id; that code is then used up.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                PendingVerification verification = pending.get(credential.verificationId);
                if (verification == null) {
                    source.setException(new FirebaseException("The verification ID is invalid"));
                    return;
                }
                if (!verification.code.equals(credential.smsCode)) {
                    source.setException(new FirebaseException("The verification code is invalid"));
                    return;
                }
                pending.remove(credential.verificationId);
                currentUser = new FirebaseUser(uidFor(verification.phoneNumber), verification.phoneNumber);
            }
            source.setResult(new AuthResult());
        });
        return source.getTask();
    }

    /**
     * Stores a code for the number. A resend token for the same number keeps its verification id
     * and replaces the code; otherwise a new verification id is made. Returns the verification id.
     */
    synchronized String storeCode(String phoneNumber, String code, PhoneAuthProvider.ForceResendingToken token) {
        String verificationId;
        if (token != null && pending.containsKey(token.verificationId)
                && pending.get(token.verificationId).phoneNumber.equals(phoneNumber)) {
            verificationId = token.verificationId;
        } else {
            verificationId = UUID.randomUUID().toString();
        }
        pending.put(verificationId, new PendingVerification(phoneNumber, code));
        return verificationId;
    }

    /**
     * The same number always gets the same uid.
     */
    private static String uidFor(String phoneNumber) {
        return UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static class PendingVerification {
        final String phoneNumber;
        final String code;

        PendingVerification(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }
}
