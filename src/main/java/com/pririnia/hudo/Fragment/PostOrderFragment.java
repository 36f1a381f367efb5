/*
 * Shows the signed-in user's completed trades as a live list. A Firestore snapshot listener on the
 * trades collection, filtered by the user's phone number and by status, replaces the adapter's
 * backing list on every update. The listener is registered while the view is created and removed
 * in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.pririnia.hudo.Adapter.PostOrderAdapter;
import com.pririnia.hudo.Model.PostOrderModel;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class PostOrderFragment extends Fragment {

    private RecyclerView recyclerView;
    private PostOrderAdapter adapter;

    /**
     * The same list instance is handed to the adapter. It is only ever cleared and refilled, never
     * reassigned, so notifyDataSetChanged sees the new contents.
     */
    private final List<PostOrderModel> orderList = new ArrayList<>();
    /**
     * Stays null when no phone number is available, which is why onDestroyView checks it.
     */
    private ListenerRegistration tradeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_order, container, false);

        recyclerView = view.findViewById(R.id.recyclerPostOrders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new PostOrderAdapter(orderList);
        recyclerView.setAdapter(adapter);

        listenToTrades();

        return view;
    }

    private void listenToTrades() {

        // Phone number of the signed-in user. It is null when nobody is signed in or the account
        // has no phone number, and then no listener is attached.
        String phone = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber()
                : null;

        if (phone == null) {
            Log.w("PostOrderFragment", "⚠️ User phone is null, cannot fetch trades");
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Matches documents whose userPhone equals this phone and whose status is exactly
        // COMPLETED, ordered newest timestamp first by the server.
        tradeListener = db.collection("trades")
                .whereEqualTo("userPhone", phone)
                .whereEqualTo("status", "COMPLETED") // only completed
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, e) -> {

                    // On error the list keeps whatever it showed before.
                    if (e != null) {
                        Log.e("PostOrderFragment", "❌ Trade listener failed", e);
                        return;
                    }

                    // An empty result clears any trades shown from an earlier snapshot.
                    if (snapshots == null || snapshots.isEmpty()) {
                        Log.w("PostOrderFragment", "⚠️ No completed trades found");
                        orderList.clear();
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    List<PostOrderModel> snapshotOrders = snapshots.toObjects(PostOrderModel.class);

                    // Sort (safe null handling)
                    snapshotOrders.sort((o1, o2) -> {

                        // Re-sorts newest first on the client, and items without a timestamp go
                        // after all dated ones. For example, timestamps [null, 10, 20] end up as
                        // [20, 10, null].
                        if (o1.getTimestamp() == null && o2.getTimestamp() == null)
                            return 0;

                        if (o1.getTimestamp() == null)
                            return 1;

                        if (o2.getTimestamp() == null)
                            return -1;

                        return Long.compare(
                                o2.getTimestamp().toDate().getTime(),
                                o1.getTimestamp().toDate().getTime()
                        );
                    });

                    // The list is replaced with every document of this snapshot, then fully rebound.
                    orderList.clear();
                    orderList.addAll(snapshotOrders);
                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    public void onDestroyView() {
        // Removing the registration stops snapshot callbacks from updating an adapter whose view
        // is gone.
        super.onDestroyView();

        if (tradeListener != null) {
            tradeListener.remove();
        }
    }
}
