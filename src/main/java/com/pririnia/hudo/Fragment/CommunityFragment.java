/*
 * Lists community posts newest first and lets the user add a post. A Firestore snapshot listener
 * on community_posts, ordered by timestamp descending, rebuilds postList on every change. The add
 * dialog only writes a new document, and the post then appears through that listener. The listener
 * is registered when the view is created and removed in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.pririnia.hudo.Adapter.CommunityPostAdapter;
import com.pririnia.hudo.Model.CommunityPost;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class CommunityFragment extends Fragment {

    private RecyclerView recyclerView;
    private FloatingActionButton addPostFab;

    private FirebaseFirestore firestore;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place. It is assigned a
     * new list only when the view is created again.
     */
    private List<CommunityPost> postList;
    private CommunityPostAdapter adapter;
    private ListenerRegistration postsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);

        recyclerView = view.findViewById(R.id.communityRecyclerView);
        addPostFab = view.findViewById(R.id.addPostFab);

        firestore = FirebaseFirestore.getInstance();

        postList = new ArrayList<>();
        adapter = new CommunityPostAdapter(postList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // The adapter is already attached, so the first snapshot can be shown as soon as it
        // arrives.
        loadPosts();

        addPostFab.setOnClickListener(v -> openAddPostDialog());

        return view;
    }

    private void loadPosts() {
        postsListener = firestore.collection("community_posts")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                        @Nullable FirebaseFirestoreException error) {
                        // On an error only a toast is shown, and the list on screen stays as it
                        // was.
                        if (error != null) {
                            Toast.makeText(getContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (snapshots != null) {
                            // Each snapshot holds the full ordered result, so the list is rebuilt
                            // rather than patched. toObject maps each document's fields onto
                            // CommunityPost.
                            postList.clear();
                            for (QueryDocumentSnapshot doc : snapshots) {
                                CommunityPost post = doc.toObject(CommunityPost.class);
                                postList.add(post);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (postsListener != null) {
            postsListener.remove();
        }
    }

    /**
     * Uses a standard AlertDialog, which closes after either button. Empty content is therefore
     * reported with a toast rather than by keeping the dialog open.
     */
    private void openAddPostDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_post_community, null);

        EditText etPostContent = dialogView.findViewById(R.id.etPostContent);

        builder.setView(dialogView)
                .setTitle("New Post")
                .setPositiveButton("Post", (dialog, which) -> {
                    String content = etPostContent.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(getContext(), "Content cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Current user
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // The author stored is the signed-in user's phone number, or "Unknown User"
                    // when there is no user or no phone number.
                    String userId = (user != null && user.getPhoneNumber() != null)
                            ? user.getPhoneNumber()
                            : "Unknown User";


                    // The timestamp is the device clock in milliseconds, the same field the list
                    // query sorts on.
                    CommunityPost newPost = new CommunityPost(userId, content, System.currentTimeMillis());

                    // The result is reported only by a toast. postList is not touched here,
                    // because the snapshot listener delivers the new document.
                    firestore.collection("community_posts")
                            .add(newPost)
                            .addOnSuccessListener(docRef -> {
                                Toast.makeText(getContext(), "Post added!", Toast.LENGTH_SHORT).show();
                              })
                            .addOnFailureListener(e -> {
                                Toast.makeText(getContext(), "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

}
