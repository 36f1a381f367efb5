/*
 * Shows a bottom sheet listing the holdings a user can sell, read live from the nested
 * "user_orders" subcollection under that user's phone-number document. newInstance stores the
 * phone in the fragment arguments, onCreate reads it back, and onCreateView builds the list and
 * starts a snapshot listener that rebuilds the whole list on every snapshot. Tapping an item posts
 * a "SELL_BADGE_SELECTED" fragment result to the parent fragment manager and closes the sheet. The
 * listener is removed in onDestroyView.
 */
package com.pririnia.hudo.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.pririnia.hudo.Adapter.SellAssetAdapter;
import com.pririnia.hudo.Model.AssetTab;
import com.pririnia.hudo.R;

import java.util.ArrayList;
import java.util.List;

public class SellPopupFragment extends BottomSheetDialogFragment {

    private RecyclerView recyclerAssets;
    private TextView tvNoAssets;
    private Button btnClose;
    private SellAssetAdapter adapter;

    private FirebaseFirestore firestore;
    private String userPhone;
    private ListenerRegistration assetsListener;

    /**
     * The phone goes into the arguments bundle, which the framework restores when it recreates the
     * fragment, so onCreate can read it back after recreation.
     */
    public static SellPopupFragment newInstance(String userPhone) {
        SellPopupFragment fragment = new SellPopupFragment();
        Bundle args = new Bundle();
        args.putString("userPhone", userPhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, userPhone stays null, and onCreateView then shows the empty text
        // without querying Firestore.
        if (getArguments() != null) userPhone = getArguments().getString("userPhone");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sell_popup, container, false);

        recyclerAssets = view.findViewById(R.id.recyclerAssets);
        tvNoAssets = view.findViewById(R.id.tvNoAssets);
        btnClose = view.findViewById(R.id.btnClose);

        recyclerAssets.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SellAssetAdapter(getContext(), this::onSellClick);
        recyclerAssets.setAdapter(adapter);

        firestore = FirebaseFirestore.getInstance();

        btnClose.setOnClickListener(v -> dismiss());

        // The query path needs the phone as a document id, so without it the list stays empty and
        // only the empty text is shown.
        if (userPhone != null) {
            fetchUserAssetsRealTime();
        } else {
            tvNoAssets.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void fetchUserAssetsRealTime() {
        // The registration is kept so that onDestroyView can detach the listener.
        assetsListener = firestore.collection("user_orders")
                .document(userPhone)
                .collection("user_orders")
                .addSnapshotListener((snapshots, e) -> {
                    // On a listen error the adapter keeps whatever list it last had; only the
                    // empty text is made visible.
                    if (e != null) {
                        Log.e("SellPopup", "Firestore listen failed", e);
                        tvNoAssets.setVisibility(View.VISIBLE);
                        return;
                    }

                    if (snapshots != null && !snapshots.isEmpty()) {
                        List<AssetTab> assetList = new ArrayList<>();

                        for (QueryDocumentSnapshot doc : snapshots) {
                            // A missing isSold field counts as false, so only orders whose isSold
                            // flag is true get past the next check.
                            Boolean isSold = doc.getBoolean("isSold") != null ? doc.getBoolean("isSold") : false;
                            if (!isSold) continue;

                            String type = doc.getString("type");
                            String status = doc.getString("status");

                            // Of those, only BUY orders that are COMPLETED or PARTIAL, or SELL
                            // orders that are CANCELLED, are listed; any other type and status
                            // pair is skipped.
                            boolean isBuyCompleted = "BUY".equals(type) &&
                                    ("COMPLETED".equals(status) || "PARTIAL".equals(status));
                            boolean isSellCancelled = "SELL".equals(type) &&
                                    "CANCELLED".equals(status);

                            if (!isBuyCompleted && !isSellCancelled) continue;

                            double qty = doc.getDouble("quantity") != null ? doc.getDouble("quantity") : 0;
                            double qtySold = doc.getDouble("quantitySold") != null ? doc.getDouble("quantitySold") : 0;
                            double remainingQty = qty - qtySold;

                            // Get total paid
                            double totalPaid = doc.getDouble("total") != null ? doc.getDouble("total") : 0;

                            // Compute invested amount for remaining quantity
                            double pricePerUnit = qty > 0 ? (totalPaid / qty) : 0;
                            // Example: quantity 10, quantitySold 4 and total 500 give 50 per unit,
                            // 6 remaining and 300 invested; a quantity of 0 gives a unit price of
                            // 0 rather than dividing by zero.
                            double investedAmount = pricePerUnit * remainingQty;

                            AssetTab asset = new AssetTab();
                            // The badge id comes from the order's badgeId field, while the order
                            // document's own id is stored separately as the orderId.
                            asset.setBadgeDocId(doc.getString("badgeId")); // docId
                            asset.setBadgeName(doc.getString("badgeName"));
                            asset.setBadgeCode(doc.getString("badgeCode"));

                            asset.setInvestedAmount(investedAmount);
                            asset.setQuantity(remainingQty);   // Only remaining quantity
                            asset.setOrderId(doc.getId());          // Also store the orderId
                            asset.setSold(isSold);

                            assetList.add(asset);
                        }

                        // A snapshot can be non-empty while every document is filtered out; the
                        // empty text then shows over an empty list.
                        if (assetList.isEmpty()) {
                            tvNoAssets.setVisibility(View.VISIBLE);
                        } else {
                            tvNoAssets.setVisibility(View.GONE);
                        }

                        adapter.updateList(assetList);

                    } else {
                        tvNoAssets.setVisibility(View.VISIBLE);
                        adapter.updateList(new ArrayList<>());
                    }
                });
    }

    /**
     * Sends the remaining quantity as availableQty. Only a listener registered for
     * "SELL_BADGE_SELECTED" on the same parent fragment manager receives the bundle.
     */
    private void onSellClick(AssetTab asset) {
        Bundle result = new Bundle();
        result.putString("badgeId", asset.getBadgeDocId());   // Firestore docId
        result.putString("badgeCode", asset.getBadgeCode());
        result.putString("badgeName", asset.getBadgeName());
        result.putDouble("availableQty", asset.getQuantity());
        result.putString("orderId", asset.getOrderId());      // orderId for reference

        getParentFragmentManager().setFragmentResult("SELL_BADGE_SELECTED", result);

        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, snapshot callbacks would keep touching views released with this view; the
        // registration is null when no phone was given.
        if (assetsListener != null) assetsListener.remove();
    }
}
