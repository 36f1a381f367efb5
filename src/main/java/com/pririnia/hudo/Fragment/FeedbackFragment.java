/*
 * Lets the signed-in user send a feedback message and shows all feedback messages newest first.
 * The user's name and phone number are read once when the view is created and attached to each
 * submission written to the feedback collection. A snapshot listener on that collection, ordered
 * by timestamp descending, refreshes the list, so a submitted message appears through it. The
 * listener is removed in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.Adapter.FeedbackAdapter;
import com.pririnia.hudo.Model.FeedbackMessage;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment {

    private EditText etFeedbackMessage;
    private Button btnSubmitFeedback;
    private TextView tvFeedbackStatus;
    private RecyclerView rvFeedbackList;

    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;

    /**
     * Both keep these defaults when no user is signed in. A signed-in user without a display name
     * also gets "Anonymous".
     */
    private String userPhoneNumber = "";
    private String userName = "Anonymous"; // default

    private FeedbackAdapter adapter;
    private List<FeedbackMessage> feedbackList;
    private ListenerRegistration feedbackListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        etFeedbackMessage = view.findViewById(R.id.etFeedbackMessage);
        btnSubmitFeedback = view.findViewById(R.id.btnSubmitFeedback);
        tvFeedbackStatus = view.findViewById(R.id.tvFeedbackStatus);
        rvFeedbackList = view.findViewById(R.id.rvFeedbackList);

        firestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        // Get current user info
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            userPhoneNumber = currentUser.getPhoneNumber();
            userName = currentUser.getDisplayName() != null ? currentUser.getDisplayName() : "Anonymous";
        }

        // Initialize list and adapter
        feedbackList = new ArrayList<>();
        adapter = new FeedbackAdapter(feedbackList);

        rvFeedbackList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFeedbackList.setAdapter(adapter);

        // Submit button
        btnSubmitFeedback.setOnClickListener(v -> submitFeedback());

        // Fetch existing feedback messages
        fetchFeedbackMessages();

        return view;
    }

    /**
     * Rejects blank input, checked after trimming, by setting an error on the field. The button is
     * disabled while the write is pending, so repeated taps do not add duplicate documents. Both
     * the success and failure callbacks enable it again. The status line is hidden until a write
     * succeeds.
     */
    private void submitFeedback() {
        String messageText = etFeedbackMessage.getText().toString().trim();
        if (TextUtils.isEmpty(messageText)) {
            etFeedbackMessage.setError("Please enter feedback");
            return;
        }

        btnSubmitFeedback.setEnabled(false);
        tvFeedbackStatus.setVisibility(View.GONE);

        Map<String, Object> feedbackData = new HashMap<>();
        feedbackData.put("message", messageText);
        // Device time in milliseconds. The list query orders by this field, so the newest
        // submission is shown first.
        feedbackData.put("timestamp", System.currentTimeMillis());
        feedbackData.put("userName", userName);
        feedbackData.put("userPhoneNumber", userPhoneNumber);

        firestore.collection("feedback")
                .add(feedbackData)
                .addOnSuccessListener(documentReference -> {
                    Toast.makeText(getContext(), "Feedback submitted successfully!", Toast.LENGTH_SHORT).show();
                    // The field is cleared only on success, so after a failure the typed text
                    // remains for another try.
                    etFeedbackMessage.setText("");
                    btnSubmitFeedback.setEnabled(true);
                    tvFeedbackStatus.setText("Thank you for your feedback!");
                    tvFeedbackStatus.setVisibility(View.VISIBLE);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Failed to submit feedback: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnSubmitFeedback.setEnabled(true);
                });
    }

    /**
     * Each snapshot carries the whole ordered collection, so the list is cleared and rebuilt. On
     * an error a toast is shown and the previous list stays.
     */
    private void fetchFeedbackMessages() {
        Query query = firestore.collection("feedback").orderBy("timestamp", Query.Direction.DESCENDING);
        feedbackListener = query.addSnapshotListener((snapshots, error) -> {
            if (error != null) {
                Toast.makeText(getContext(), "Error fetching feedback: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (snapshots != null) {
                feedbackList.clear();
                for (QueryDocumentSnapshot doc : snapshots) {
                    FeedbackMessage message = doc.toObject(FeedbackMessage.class);
                    feedbackList.add(message);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops callbacks that would update the adapter after the view is
        // gone.
        if (feedbackListener != null) {
            feedbackListener.remove();
        }
    }
}
