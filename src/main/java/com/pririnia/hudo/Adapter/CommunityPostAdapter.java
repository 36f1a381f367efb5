/*
 * Binds each community post to a row showing its author name, its text and its timestamp as a date
 * with 12-hour time in the device locale. The list is held by reference, so the caller must notify
 * the adapter after changing it.
 */
package com.pririnia.hudo.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.CommunityPost;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunityPostAdapter extends RecyclerView.Adapter<CommunityPostAdapter.PostViewHolder> {

    private List<CommunityPost> postList;

    public CommunityPostAdapter(List<CommunityPost> postList) {
        this.postList = postList;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_community, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        CommunityPost post = postList.get(position);
        holder.userName.setText(post.getUserName());
        holder.content.setText(post.getContent());

        // A new formatter is built on every bind; the timestamp is read as epoch milliseconds and
        // shown in the device time zone, with hh and a giving 12-hour time plus an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        holder.timestamp.setText(sdf.format(new Date(post.getTimestamp())));
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * Caches the three text views once per inflated row so binding skips repeated lookups.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        TextView userName, content, timestamp;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.postUserName);
            content = itemView.findViewById(R.id.postContent);
            timestamp = itemView.findViewById(R.id.postTimestamp);
        }
    }
}
