/*
 * Shows the signed-in user's wallet balance and the badges they hold, both read once from
 * Firestore under documents keyed by the user's phone number. loadWalletBalance and loadAssets
 * both start when the view is created and run independently. loadAssets queries the holdings and
 * looks up each held badge's league document by code. As each lookup succeeds it adds a row to
 * assetList, the list shared with AssetsTabAdapter, and the adapter is notified once all lookups
 * finish.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.pririnia.hudo.Adapter.AssetsTabAdapter;
import com.pririnia.hudo.Model.AssetTab;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssetsTabFragment extends Fragment {

    private TextView tvBalance;
    private RecyclerView recyclerAssets;
    private AssetsTabAdapter adapter;

    /**
     * Passed to the adapter by reference; loadAssets fills it asynchronously and notifies the
     * adapter afterwards.
     */
    private List<AssetTab> assetList = new ArrayList<>();

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firestore;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_assets_tab, container, false);

        tvBalance = view.findViewById(R.id.tvBalance);
        recyclerAssets = view.findViewById(R.id.recyclerAssets);

        recyclerAssets.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AssetsTabAdapter(requireContext(), assetList);
        recyclerAssets.setAdapter(adapter);

        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        loadWalletBalance();
        loadAssets();

        return view;
    }

    // -----------------------------
    // LOAD WALLET BALANCE
    // -----------------------------
    private void loadWalletBalance() {
        // With no user, a message is shown and nothing is loaded. A user without a phone number
        // returns silently, because the phone number is the wallet document id.
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = user.getPhoneNumber();
        if (phoneNumber == null) return;

        firestore.collection("wallets")
                .document(phoneNumber)
                .get()
                .addOnSuccessListener(snapshot -> {
                    // A missing wallet document leaves the balance text as the layout set it, and
                    // an existing document without a balance field shows ₹0. The Double is
                    // concatenated as is, so 1500 shows as ₹1500.0.
                    if (snapshot.exists()) {
                        Double balance = snapshot.getDouble("balance");
                        if (balance != null) {
                            tvBalance.setText("₹" + balance);
                        } else {
                            tvBalance.setText("₹0");
                        }
                    }
                })
                .addOnFailureListener(e ->
                        Toast.makeText(
                                getContext(),
                                "Failed to load balance: " + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show()
                );
    }

    // -----------------------------
    // LOAD ASSETS
    // -----------------------------
    private void loadAssets() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = user.getPhoneNumber();
        if (phoneNumber == null) {
            Toast.makeText(getContext(), "Phone number is null", Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared before the query so a reload does not keep earlier rows; the adapter is not told
        // until the query or the lookups finish.
        assetList.clear();

        // Only holdings with status exactly Active or CANCELLED (case-sensitive) and isSold false
        // are returned; documents without an isSold field do not match.
        firestore.collection("user_holdings")
                .document(phoneNumber)
                .collection("badges")
                .whereIn("status", Arrays.asList("Active", "CANCELLED"))
                .whereEqualTo("isSold", false)
                .get()
                .addOnSuccessListener(snapshot -> {
                    // An empty result still notifies the adapter, so the rows cleared above
                    // disappear.
                    if (snapshot.isEmpty()) {
                        Toast.makeText(getContext(), "No holdings found", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    List<Task<QuerySnapshot>> tasks = new ArrayList<>();

                    for (DocumentSnapshot doc : snapshot.getDocuments()) {

                        String badgeName = doc.getString("badgeName");
                        String badgeCode = doc.getString("badgeCode");
                        Double quantity = doc.getDouble("quantity");
                        Double investedAmount = doc.getDouble("investedAmount");
                        String holdingStatus = doc.getString("status");

                        // Holdings without a code or with a non-positive quantity are skipped, so
                        // quantity 0 yields no row and no lookup.
                        if (badgeCode == null || quantity == null || quantity <= 0) continue;

                        // The league document is matched by badge code; limit(1) takes the first
                        // match if several share a code.
                        Task<QuerySnapshot> task = firestore.collection("badge_leagues")
                                .whereEqualTo("code", badgeCode)
                                .limit(1)
                                .get()
                                .addOnSuccessListener(leagueSnapshot -> {

                                    // When no league has this code the row is still added, with an
                                    // empty league id.
                                    String leagueDocId = leagueSnapshot.isEmpty()
                                            ? ""
                                            : leagueSnapshot.getDocuments().get(0).getId();

                                    // canSell is always false for rows built here.
                                    boolean canSell = false;

                                    // Rows are appended as each lookup succeeds, so their order
                                    // can differ from the order of the holdings query.
                                    assetList.add(new AssetTab(
                                            badgeName != null ? badgeName : "-",
                                            badgeCode,
                                            quantity,
                                            investedAmount != null ? investedAmount : 0.0,
                                            doc.getId(),
                                            leagueDocId,
                                            holdingStatus,
                                            canSell
                                    ));
                                });

                        // Every started lookup is collected so the completion handler below waits
                        // for all of them.
                        tasks.add(task);
                    }

                    // The adapter is refreshed once, after all lookups finish. A lookup that fails
                    // adds no row, and the first failure is shown.
                    Tasks.whenAllComplete(tasks)
                            .addOnSuccessListener(completedTasks -> {
                                adapter.notifyDataSetChanged();
                                for (Task<?> t : completedTasks) {
                                    if (!t.isSuccessful()) {
                                        Toast.makeText(getContext(), "Failed to load leagues: " + t.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                            })
                            .addOnFailureListener(e ->
                                    Toast.makeText(
                                            getContext(),
                                            "Failed to load leagues: " + e.getMessage(),
                                            Toast.LENGTH_SHORT
                                    ).show()
                            );
                })
                .addOnFailureListener(e ->
                        Toast.makeText(
                                getContext(),
                                "Failed to load assets: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );
    }

}
