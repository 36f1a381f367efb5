/*
 * Renders each wallet transaction as a list row. onCreateViewHolder inflates the row layout,
 * TransactionViewHolder finds its five text views once, and onBindViewHolder fills them from the
 * WalletTransaction at that position. Binding picks a sign and color from the type, picks a label
 * and color from the status, and formats the timestamp for the device locale. The adapter keeps a
 * reference to the list it was given, so whoever changes that list must notify the adapter.
 */
package com.pririnia.hudo.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pririnia.hudo.Model.WalletTransaction;
import com.pririnia.hudo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WalletTransactionAdapter extends RecyclerView.Adapter<WalletTransactionAdapter.TransactionViewHolder> {

    private final List<WalletTransaction> transactionList;
    private final Context context;

    public WalletTransactionAdapter(Context context, List<WalletTransaction> transactionList) {
        this.transactionList = transactionList;
        this.context = context;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallet_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        WalletTransaction txn = transactionList.get(position);

        // ==========================
        // Transaction Type
        // ==========================
        String type = txn.getType() != null ? txn.getType().trim().toLowerCase() : "debit";
        double amount = txn.getAmount();

        // The type is trimmed and lower-cased first, so " Credit " matches. A null type defaults
        // to debit, and any other value, including unknown ones, is shown as Debit with a minus
        // sign.
        if ("credit".equals(type)) {
            holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.green));
            // The double is concatenated as is, so an amount of 250 shows as +₹250.0.
            holder.amountText.setText("+₹" + amount);
            holder.typeText.setText("Credit");
        } else {
            holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.red_active));
            holder.amountText.setText("-₹" + amount);
            holder.typeText.setText("Debit");
        }

        // ==========================
        // Payment Method
        // ==========================
        String method = txn.getMethod() != null ? txn.getMethod() : "Wallet";
        holder.methodText.setText("Method: " + method);

        // ==========================
        // Status
        // ==========================
        String status = txn.getStatus();
        // Visibility is set in both branches because rows are recycled, and a holder hidden for an
        // earlier empty status must be shown again.
        if (status != null && !status.isEmpty()) {
            holder.statusText.setVisibility(View.VISIBLE);
            // Matching ignores case, and capitalize normalizes the displayed text, so APPROVED is
            // shown as Approved.
            switch (status.toLowerCase()) {
                case "approved":
                case "credited":
                    holder.statusText.setText("Status: " + capitalize(status));
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    break;
                case "rejected":
                    String reason = txn.getRejectionReason() != null ? txn.getRejectionReason() : "No reason given";
                    holder.statusText.setText("Status: Rejected\nReason: " + reason);
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.red_active));
                    break;
                case "pending":
                    holder.statusText.setText("Status: Pending");
                    holder.statusText.setTextColor(0xFFFFA000);
                    break;
                // Any status outside the four named values is still shown, capitalized, in yellow.
                default:
                    holder.statusText.setText("Status: " + capitalize(status));
                    holder.statusText.setTextColor(Color.YELLOW);
                    break;
            }
        } else {
            holder.statusText.setVisibility(View.GONE);
        }

        // ==========================
        // Timestamp
        // ==========================
        String formattedTime = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                .format(new Date(txn.getTimestamp()));
        // Date reads getTimestamp as milliseconds since the epoch. The pattern uses a 12-hour
        // clock with an AM/PM marker, and month abbreviations come from the default locale.
        holder.timestampText.setText(formattedTime);
    }

    // Capitalize first letter
    private String capitalize(String str) {
        // Returns an empty string for null or empty input; otherwise only the first character is
        // upper-cased and the rest lower-cased, so "pENDING" becomes "Pending".
        if (str == null || str.isEmpty()) return "";
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Caches the row's text views so binding does not search the view tree for each item.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView amountText, methodText, typeText, statusText, timestampText;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.transactionAmount);
            methodText = itemView.findViewById(R.id.transactionMethod);
            typeText = itemView.findViewById(R.id.transactionType);
            statusText = itemView.findViewById(R.id.transactionStatus);
            timestampText = itemView.findViewById(R.id.transactionTimestamp);
        }
    }
}
