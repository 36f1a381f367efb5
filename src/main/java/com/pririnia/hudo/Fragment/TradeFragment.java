/*
 * Shows one badge's live price and order book, and lets the signed-in user either reserve a
 * quantity to buy or turn a held position into a sell order, all through Firestore. onCreateView
 * picks the badge from the fragment arguments or, with no arguments, from the first badge_leagues
 * document. It then attaches snapshot listeners for the price and for BUY and SELL trades, and
 * onDestroyView removes them. The confirm button sends buy mode into a transaction that moves
 * quantity from available to reserved before opening the wallet screen. Sell mode goes through
 * handleSellButtonClick into a full or partial sell, which depends on selectedOrderId; only the
 * sell popup result sets it.
 */
package com.pririnia.hudo.Fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.pririnia.hudo.Adapter.OrderBookAdapter;
import com.pririnia.hudo.R;
import com.pririnia.hudo.Utils.OrderMatcher;
import com.pririnia.hudo.Utils.TradeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All screen state lives in fields because the Firestore callbacks run after the method that
 * started them has returned, and they read these fields when they fire. The shown badge, the buy
 * or sell mode and the selected holding can all change between a request and its callback.
 */
public class TradeFragment extends Fragment {

    private ImageView tradeBadgeIcon;
    private TextView tradeBadgeName, tradeBadgeCode, tradeBadgePrice, tradeBadgeQuantity, tvTotal;
    private EditText etPrice, etQuantity;
    private Button btnConfirmTrade;

    private MaterialButtonToggleGroup tradeToggleGroup;
    /**
     * Re-entry guard for the total calculation. It is raised while tvTotal is being written and
     * checked first by both calculation methods and by the text watcher, which return early while
     * it is set.
     */
    private boolean isUpdating = false;
    /**
     * Set to false by the fromSellButton argument or the sell tab, and back to true by the buy
     * tab. It chooses the branch in the confirm handler and in loadAvailableQuantity.
     */
    private boolean isBuyMode = true; // default
    /**
     * badgeDocId is the badge_leagues document id behind the live price, the order-book queries
     * and the buy transaction. buyOrderId comes from the optional "orderId" argument; when it is
     * present, the matching BUY order is marked isSold before a sell goes ahead.
     */
    private String badgeDocId, actualBadgeCode, buyOrderId;

    private RecyclerView buyRecyclerView, sellRecyclerView;
    private OrderBookAdapter buyAdapter, sellAdapter;

    /**
     * These lists are handed to the adapters when they are built; later snapshots replace the
     * shown rows through updateOrders with fresh lists. Each entry is a two-element array of
     * quantity then price.
     */
    private List<double[]> buyOrders = new ArrayList<>();
    private List<double[]> sellOrders = new ArrayList<>();
    /**
     * Kept so onDestroyView can detach the snapshot listeners. priceListener is assigned on both
     * the arguments path and the fallback path, whichever runs.
     */
    private ListenerRegistration priceListener, buyOrdersListener, sellOrdersListener;
    private FirebaseFirestore firestore;
    private CollectionReference badgesRef;

    /**
     * Id of the position picked in the sell popup. It is used as the user_holdings and user_orders
     * document id during a sell and as the base from which new sell order ids are derived. Nothing
     * else assigns it, so every sell is refused until the popup has returned a result.
     */
    private String selectedOrderId;

    /**
     * The selected* fields come from the SELL_BADGE_SELECTED result. Sells are written under
     * selectedBadgeId and selectedBadgeCode, not under badgeDocId and actualBadgeCode.
     */
    private String selectedBadgeId;
    private String selectedBadgeCode;
    private String selectedBadgeName;
    private double selectedAvailableQty;

    /**
     * Builds the screen in a fixed order: views, badge data, mode toggle, text watcher, confirm
     * handler, order-book adapters, order listeners, then the sell popup result listener. On the
     * arguments path badgeDocId is known at once. The fallback path fetches it asynchronously, so
     * that path starts its own order listeners: its fetch completes only after this method
     * returns, when the later startListeningOrders check has already run.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trade, container, false);

        // UI references
        tradeBadgeIcon = view.findViewById(R.id.tradeBadgeIcon);
        tradeBadgeName = view.findViewById(R.id.tradeBadgeName);
        tradeBadgeCode = view.findViewById(R.id.tradeBadgeCode);
        tradeBadgePrice = view.findViewById(R.id.tradeBadgePrice);
        etPrice = view.findViewById(R.id.etPrice);
        tradeBadgeQuantity = view.findViewById(R.id.tradeBadgeQuantity);
        etQuantity = view.findViewById(R.id.etQuantity);
        tvTotal = view.findViewById(R.id.tvTotal);
        btnConfirmTrade = view.findViewById(R.id.btnConfirmTrade);
        tradeToggleGroup = view.findViewById(R.id.tradeToggleGroup);
        firestore = FirebaseFirestore.getInstance();
        // badge_leagues documents supply price, availableQuantity, quantity, reservedQuantity,
        // code, name and imageUrl for the screen and the buy transaction.
        badgesRef = firestore.collection("badge_leagues");

        // Get bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to false, so a bundle without this key opens in buy mode with the layout's
            // default styling.
            boolean fromSellButton = bundle.getBoolean("fromSellButton", false);
            if (fromSellButton) {
                // Switch to SELL mode immediately
                isBuyMode = false;
                tradeToggleGroup.check(R.id.btnSellTab);
                btnConfirmTrade.setText("Confirm Sell");
                btnConfirmTrade.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), android.R.color.holo_red_dark));
                tvTotal.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark));
                openSellPopup(); // the toggle listener below does not exist yet
            }
            // The "-" default only affects the header text. actualBadgeCode is read again further
            // down without a default, and that second value is the one used later.
            actualBadgeCode = bundle.getString("badgeCode", "-");
            tradeBadgeCode.setText(actualBadgeCode);
            // Badge Name
            String badgeName = bundle.getString("badgeName", "Badge");
            tradeBadgeName.setText(badgeName);

            // The empty default covers a missing key; the null check also covers a key that is
            // present but holds null.
            String imageUrl = bundle.getString("imageUrl", "");
            if (imageUrl != null && !imageUrl.isEmpty()) {
                loadBadgeImage(imageUrl); // load from URL into ImageView
            } else {
                tradeBadgeIcon.setImageResource(R.drawable.ic_launcher_foreground); // default icon
            }


            // Read as a plain Object so any stored type works; its toString text is both displayed
            // and prefilled. For example, a Double 12.5 becomes "12.5" in etPrice.
            Object priceObj = bundle.get("badgePrice");
            if (priceObj != null) {
                tradeBadgePrice.setText("₹ " + priceObj.toString());
                etPrice.setText(priceObj.toString());
            }

            // Available Quantity
            double availableQty = bundle.getDouble("availableQty", 0);
            tradeBadgeQuantity.setText("Available: " + availableQty);


            // Price (Buy mode uses current price)
            if (isBuyMode) {
                String price = priceObj != null ? priceObj.toString() : "0";
                tradeBadgePrice.setText("₹ " + price);
            }

            // Store reference to Firestore doc for fetching live prices
            badgeDocId = bundle.getString("badgeId");
            actualBadgeCode = bundle.getString("badgeCode");
            DocumentReference badgeDocRef = badgesRef.document(badgeDocId);

            // Fires once with the current document and again on every change. A missing or
            // non-numeric price shows as 0.00 through getDoubleFromFirestore. The header uses the
            // default locale, but the prefill uses Locale.US so the text always has a dot and can
            // be read back by Double.parseDouble in the confirm handler.
            priceListener = badgeDocRef.addSnapshotListener((snapshot, e) -> {
                if (snapshot != null && snapshot.exists()) {
                    double price = getDoubleFromFirestore(snapshot.get("price"));
                    tradeBadgePrice.setText("₹ " + String.format("%.2f", price));

                    // Prefill etPrice if user hasn't entered anything
                    if (etPrice.getText().toString().trim().isEmpty()) {
                        etPrice.setText(String.format(Locale.US, "%.2f", price));
                    }
                }
            });

            // Load available quantity
            loadAvailableQuantity();
        }
        else {
            // FALLBACK: no arguments - use the first badge
            badgesRef.limit(1).get().addOnSuccessListener(querySnapshot -> {
                if (!querySnapshot.isEmpty()) {
                    DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                    badgeDocId = doc.getId();
                    startListeningOrders(badgeDocId);
                    // Subscribe to live price updates
                    DocumentReference badgeDocRef = badgesRef.document(badgeDocId);
                    // Unlike the arguments path, this listener updates only the header and never
                    // prefills etPrice; etPrice is filled once from the fetched document further
                    // down.
                    priceListener = badgeDocRef.addSnapshotListener((snapshot, e) -> {
                        if (snapshot != null && snapshot.exists()) {
                            double price = getDoubleFromFirestore(snapshot.get("price"));
                            tradeBadgePrice.setText("₹ " + String.format("%.2f", price));
                        }
                    });
                    // Badge Code
                    String code = doc.getString("code");
                    // A badge without a code field shows and trades under its document id.
                    actualBadgeCode = (code != null) ? code : badgeDocId;
                    // Badge Name
                    String name = doc.getString("name");
                    tradeBadgeName.setText((name != null) ? name : "Badge");
                    tradeBadgeCode.setText(actualBadgeCode);

                    // Load image (if available)
                    String imageUrl = doc.getString("imageUrl");
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        loadBadgeImage(imageUrl);
                    } else {
                        tradeBadgeIcon.setImageResource(R.drawable.ic_launcher_foreground); // default icon
                    }

                    // Set BUY price
                    if (isBuyMode) {
                        Object priceObj = doc.get("price");
                        String price = priceObj != null ? priceObj.toString() : "0";
                        tradeBadgePrice.setText("₹ " + price);
                        etPrice.setText(price);
                    }

                    // Set available quantity
                    Number availableQty = doc.get("availableQuantity") instanceof Number ? (Number) doc.get("availableQuantity") : 0;
                    tradeBadgeQuantity.setText("Available: " + (availableQty != null ? availableQty : 0));
                } else {
                    // No badges found → show defaults
                    tradeBadgeName.setText("No Badges");
                    tradeBadgeCode.setText("-");
                    tradeBadgePrice.setText("₹ 0.00");
                    tradeBadgeQuantity.setText("Available: 0");
                    tradeBadgeIcon.setImageResource(R.drawable.ic_launcher_foreground);
                    actualBadgeCode = "-";
                }
            }).addOnFailureListener(e -> {
                // A failed fetch also leaves badgeDocId null, so no listeners are attached and the
                // screen shows error placeholders.
                tradeBadgeName.setText("Error loading");
                tradeBadgeCode.setText("-");
                tradeBadgePrice.setText("₹ 0.00");
                tradeBadgeQuantity.setText("Available: 0");
                tradeBadgeIcon.setImageResource(R.drawable.ic_launcher_foreground);
                actualBadgeCode = "-";
            });
        }
        // Toggle Buy / Sell
        tradeToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (checkedId == R.id.btnBuyTab && isChecked) {
                isBuyMode = true;
                btnConfirmTrade.setText("Confirm Buy");
                btnConfirmTrade.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), android.R.color.holo_green_dark));
                tvTotal.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_green_light));
                loadAvailableQuantity(); // refresh for buy mode
            } else if (checkedId == R.id.btnSellTab && isChecked) {
                isBuyMode = false;
                openSellPopup();

                btnConfirmTrade.setText("Confirm Sell");
                btnConfirmTrade.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), android.R.color.holo_red_dark));
                tvTotal.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark));
                loadAvailableQuantity(); // refresh for sell mode (holdings)
            }
        });


        // Extract buyOrderId from bundle (optional)
        if (bundle != null) {
            // A null buyOrderId sends a sell straight to handleSellButtonClick; a non-empty one
            // first marks that BUY order as sold.
            buyOrderId = bundle.getString("orderId");
        } else {
            buyOrderId = null; // null for normal fragment navigation
        }

        // Price ↔ Quantity auto calc
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isUpdating) {
                    String priceText = etPrice.getText().toString().trim();
                    String qtyText = etQuantity.getText().toString().trim();

                    if (!priceText.isEmpty()) calculateFromAmount();
                    else if (!qtyText.isEmpty()) calculateFromQuantity();
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        etPrice.addTextChangedListener(watcher);
        etQuantity.addTextChangedListener(watcher);

        // -------------------- CONFIRM TRADE BUTTON --------------------
        btnConfirmTrade.setOnClickListener(v -> {
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() == null) {
                Toast.makeText(getContext(), "Please login to continue", Toast.LENGTH_SHORT).show();
                return;
            }

            // Get quantity
            String quantityStr = etQuantity.getText().toString().trim();
            if (quantityStr.isEmpty()) {
                Toast.makeText(getContext(), "Enter quantity", Toast.LENGTH_SHORT).show();
                return;
            }

            // Get price
            String priceStr = etPrice.getText().toString().trim();
            double price, quantity;
            try {
                price = Double.parseDouble(priceStr);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Enter a valid price", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                quantity = Double.parseDouble(quantityStr);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Invalid quantity", Toast.LENGTH_SHORT).show();
                return;
            }

            if (quantity <= 0) {
                Toast.makeText(getContext(), "Quantity must be greater than 0", Toast.LENGTH_SHORT).show();
                return;
            }


            // The name is taken from the header, which the sell popup result may already have
            // replaced with the selected badge's name.
            String badgeName = tradeBadgeName.getText().toString();
            String badgeCode = actualBadgeCode;
            String userPhone = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            if (userPhone == null) {
                Toast.makeText(getContext(), "User not logged in", Toast.LENGTH_SHORT).show();
                return;
            }

            // Buy uses badgeDocId and actualBadgeCode. Sell uses selectedBadgeId and
            // selectedBadgeCode from the popup, so a sell can target a different badge than the
            // one whose price is shown.
            if (isBuyMode) {
                sendBuyToWalletTab(badgeDocId, badgeCode, badgeName, price, quantity);
            }
            else {
                // SELL flow
                if (buyOrderId == null || buyOrderId.isEmpty()) {
                    // Direct sell
                    handleSellButtonClick(selectedBadgeId, selectedBadgeCode, badgeName, price, quantity, userPhone, buyOrderId);
                } else {
                    // Update isSold for BUY order first
                    FirebaseFirestore.getInstance()
                            .collection("user_orders")
                            .document(userPhone)
                            .collection("user_orders")
                            .document(buyOrderId)
                            .update("isSold", true)
                            .addOnSuccessListener(aVoid -> {
                                Log.d("TradeFragment", "BUY order marked as sold: " + buyOrderId);
                                // Now proceed to create SELL order
                                handleSellButtonClick(selectedBadgeId, selectedBadgeCode, badgeName, price, quantity, userPhone, buyOrderId);
                            })
                            .addOnFailureListener(e -> {
                                Toast.makeText(getContext(), "Failed to mark BUY order as sold", Toast.LENGTH_SHORT).show();
                            });
                }
            }

        });

        // RecyclerViews setup
        buyRecyclerView = view.findViewById(R.id.buyRecyclerView);
        sellRecyclerView = view.findViewById(R.id.sellRecyclerView);

        buyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sellRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        buyAdapter = new OrderBookAdapter(buyOrders, Color.GREEN);
        sellAdapter = new OrderBookAdapter(sellOrders, Color.RED);

        buyRecyclerView.setAdapter(buyAdapter);
        sellRecyclerView.setAdapter(sellAdapter);

        // Start listening for orders
        if (badgeDocId != null) startListeningOrders(badgeDocId);


        // Bound to the view lifecycle owner, so the listener is removed with the view. A result
        // only records the selection and updates the header text; it does not change the mode or
        // the price and does not reload quantities.
        getParentFragmentManager().setFragmentResultListener(
                "SELL_BADGE_SELECTED",
                getViewLifecycleOwner(),
                (key, result) -> {
                    selectedBadgeId = result.getString("badgeId");
                    selectedBadgeCode = result.getString("badgeCode");
                    selectedBadgeName = result.getString("badgeName");
                    selectedAvailableQty = result.getDouble("availableQty");
                    selectedOrderId = result.getString("orderId"); // store orderId


                    // Update UI
                    tradeBadgeCode.setText(selectedBadgeCode);
                    tradeBadgeQuantity.setText("Available: " + selectedAvailableQty);
                    tradeBadgeName.setText(selectedBadgeName);
                }
        );


        return view;
    }
    /**
     * Downloads and decodes the image on a new thread because network calls are not allowed on the
     * main thread. The view update is posted with runOnUiThread because views must be touched on
     * the main thread. When the fragment is no longer attached, getActivity returns null and the
     * update is skipped; any exception falls back to the default icon.
     */
    private void loadBadgeImage(String imageUrl) {
        new Thread(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (getActivity() != null) getActivity().runOnUiThread(() -> tradeBadgeIcon.setImageBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
                if (getActivity() != null) getActivity().runOnUiThread(() -> tradeBadgeIcon.setImageResource(R.drawable.ic_launcher_foreground));
            }
        }).start();
    }


    // -------------------- PRICE CALCULATIONS --------------------
    private void calculateFromAmount() {
        if (isUpdating) return;

        String priceStr = etPrice.getText().toString().trim();
        String qtyStr = etQuantity.getText().toString().trim();
        if (priceStr.isEmpty() || qtyStr.isEmpty()) {
            isUpdating = true;
            tvTotal.setText("₹ 0.00");
            isUpdating = false;
            return;
        }
        try {
            double price = Double.parseDouble(priceStr);
            double qty = Double.parseDouble(qtyStr);
            if (price <= 0 || qty <= 0) {
                tvTotal.setText("₹ 0.00");
                return;
            }
            double total = price * qty;
            isUpdating = true;
            tvTotal.setText("₹ " + String.format("%.2f", total));
            isUpdating = false;
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Produces the same total as calculateFromAmount. The watcher chooses it only when the price
     * text is empty, so in practice it takes the empty branch and shows 0.00.
     */
    private void calculateFromQuantity() {
        if (isUpdating) return;

        String qtyStr = etQuantity.getText().toString().trim();
        String priceStr = etPrice.getText().toString().trim();
        if (qtyStr.isEmpty() || priceStr.isEmpty()) {
            isUpdating = true;
            tvTotal.setText("₹ 0.00");
            isUpdating = false;
            return;
        }
        try {
            double qty = Double.parseDouble(qtyStr);
            double price = Double.parseDouble(priceStr);
            if (qty <= 0 || price <= 0) {
                tvTotal.setText("₹ 0.00");
                return;
            }
            double total = qty * price;
            isUpdating = true;
            tvTotal.setText("₹ " + String.format("%.2f", total));
            isUpdating = false;
        } catch (NumberFormatException ignored) {}
    }

    // -------------------- FETCH INITIAL AVAILABLE QUANTITY + PRICE --------------------
    private void loadAvailableQuantity() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null || auth.getCurrentUser().getPhoneNumber() == null) {
            tradeBadgeQuantity.setText("Available: 0");
            tradeBadgePrice.setText("Price: 0");
            return;
        }

        String phone = auth.getCurrentUser().getPhoneNumber();
        if (phone == null) {
            tradeBadgeQuantity.setText("Available: 0");
            tradeBadgePrice.setText("Price: 0");
            return;
        }

        if (isBuyMode) {
            // BUY mode: fetch from badge_leagues
            firestore.collection("badge_leagues")
                    .document(badgeDocId)
                    .get()
                    .addOnSuccessListener(badgeSnapshot -> {
                        double initialQty = 0;
                        double buyPrice = 0;

                        // The quantity falls back from availableQuantity to quantity to 0 when
                        // fields are missing. The price label then changes from the "₹ " form to
                        // "Buy Price: ".
                        if (badgeSnapshot.exists()) {
                            // Initial quantity
                            initialQty = badgeSnapshot.getDouble("availableQuantity") != null
                                    ? badgeSnapshot.getDouble("availableQuantity")
                                    : (badgeSnapshot.getDouble("quantity") != null
                                    ? badgeSnapshot.getDouble("quantity")
                                    : 0);

                            // Show Buy Price
                            buyPrice = badgeSnapshot.getDouble("price") != null
                                    ? badgeSnapshot.getDouble("price")
                                    : 0;

                            tradeBadgePrice.setText("Buy Price: " + buyPrice);
                        }

                        // Show available quantity
                        tradeBadgeQuantity.setText("Available: " + initialQty);
                    })
                    .addOnFailureListener(e -> {
                        tradeBadgeQuantity.setText("Available: 0");
                        tradeBadgePrice.setText("Buy Price: 0");
                    });

        } else {
            // SELL mode: fetch from user_holdings
            firestore.collection("user_holdings")
                    .document(phone)
                    .collection("badges")
                    .document(selectedOrderId != null ? selectedOrderId : badgeDocId)
                    .get()
                    .addOnSuccessListener(holdingSnapshot -> {
                        long initialQty = 0;
                        if (holdingSnapshot.exists()) {
                            // A stored 2.75 is shown as 2 because longValue drops the fraction; a
                            // missing or non-numeric value shows as 0.
                            Number qtyNum = holdingSnapshot.get("quantity") instanceof Number
                                    ? (Number) holdingSnapshot.get("quantity")
                                    : 0;
                            initialQty = qtyNum != null ? qtyNum.longValue() : 0;
                            tradeBadgeQuantity.setText("Available: " + initialQty);
                        } else {
                            tradeBadgeQuantity.setText("Available: 0");
                        }
                    })
                    .addOnFailureListener(e -> {
                        tradeBadgeQuantity.setText("Available: 0");
                        e.printStackTrace();
                    });

            // Fetch current sell price from badge_leagues
            firestore.collection("badge_leagues")
                    .document(badgeDocId)
                    .get()
                    .addOnSuccessListener(badgeSnapshot -> {
                        if (badgeSnapshot.exists()) {
                            Number priceNum = badgeSnapshot.getDouble("price");
                            tradeBadgePrice.setText("Sell Price: " + (priceNum != null ? priceNum : 0));
                        }
                    })
                    .addOnFailureListener(e -> {
                        tradeBadgePrice.setText("Sell Price: 0");
                    });
        }
    }


    // -------------------- HELPERS --------------------
    private double getDoubleFromFirestore(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return 0;
    }

    /**
     * Reserves stock inside a Firestore transaction so that the read of the quantities and the
     * write back happen atomically. Firestore may run the function again when the document changes
     * concurrently, so the function reads and writes only through the transaction. A thrown
     * RuntimeException aborts it, and its message reaches the failure toast. Only after a
     * successful commit does the screen lock the quantity field and open the wallet screen.
     */
    private void sendBuyToWalletTab(
            String badgeDocId,
            String badgeCode,
            String badgeName,
            double price,
            double quantity
    ) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference badgeRef = firestore.collection("badge_leagues").document(badgeDocId);

        firestore.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(badgeRef);
            if (!snapshot.exists()) throw new RuntimeException("Badge not found");

            // Get quantities (prefer availableQuantity field)
            Double availableField = snapshot.getDouble("availableQuantity");
            Double qtyField = snapshot.getDouble("quantity");
            Double reservedField = snapshot.getDouble("reservedQuantity");
            // Reads with the transaction, and a missing field starts the reservation count at 0.
            double reservedQty = reservedField != null ? snapshot.getDouble("reservedQuantity") : 0.0;
            double availableFromDb;
            // Once one reservation has written availableQuantity, later buys use that field
            // instead of falling back to quantity.
            if (availableField != null) {
                availableFromDb = availableField;
                Log.d("TradeTransaction", "Using availableQuantity from Firestore: " + availableFromDb);
            } else if (qtyField != null) {
                availableFromDb = qtyField;
                Log.d("TradeTransaction", "availableQuantity not found, fallback to quantity: " + availableFromDb);
            } else {
                availableFromDb = 0;
                Log.d("TradeTransaction", "No quantity info found in Firestore, default to 0");
            }
            // availableQuantity already leaves out what is reserved
            double totalQty = qtyField != null ? qtyField : 0.0;
            double availableQty = availableFromDb;

            Log.d("TradeTransaction", "totalQty=" + totalQty + ", reservedQty=" + reservedQty + ", availableQtyUsed=" + availableFromDb + ", availableQty=" + availableQty);

            // For example, with availableQuantity 10, a request for 11 aborts the transaction with
            // "Not enough quantity available".
            if (quantity > availableQty) {
                throw new RuntimeException("Not enough quantity available");
            }
            // Reserve the quantity
            double updatedReserved = reservedQty + quantity;
            double updatedAvailable = availableFromDb - quantity;

            Map<String, Object> updates = new HashMap<>();
            updates.put("reservedQuantity", updatedReserved);
            updates.put("availableQuantity", updatedAvailable);

            Log.d("TradeTransaction", "Updating Firestore: newReservedQty=" + updatedReserved + ", newAvailableQty=" + updatedAvailable);

            transaction.update(badgeRef, updates);


            return null;
        }).addOnSuccessListener(aVoid -> {

            // Disable quantity field so user cannot restart BUY
            etQuantity.setEnabled(false);
            tradeBadgeQuantity.setText(
                    "Available: " + tradeBadgeQuantity.getText().toString()
            );

            Toast.makeText(getContext(),
                    "Quantity reserved! Proceed to payment.",
                    Toast.LENGTH_SHORT).show();

            // The wallet screen receives the unit price, the quantity and their product. For
            // example, 12.5 × 4 gives a pendingPaymentAmount of 50.0.
            Bundle bundle = new Bundle();
            bundle.putString("badgeId", badgeDocId);
            bundle.putString("badgeCode", badgeCode);
            bundle.putString("badgeName", badgeName);
            bundle.putDouble("unitPrice", price);
            bundle.putDouble("quantity", quantity);
            bundle.putDouble("pendingPaymentAmount", price * quantity);
            bundle.putString("tradeType", "BUY");

            WalletTabFragment walletFragment = new WalletTabFragment();
            walletFragment.setArguments(bundle);

            // Adding to the back stack means Back returns to this trade screen after replacing it
            // in fragment_container.
            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, walletFragment)
                    .addToBackStack(null)
                    .commit();

        }).addOnFailureListener(e ->
                Toast.makeText(getContext(),
                        "Failed to reserve quantity: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show()
        );
    }


    /**
     * Entry point for both kinds of sell. It needs selectedOrderId, reads that holding, and
     * accepts only 0 < quantity ≤ held quantity. With 5 held, selling 5 is a full sell, 2 is
     * partial, and 5.5 is refused. When buyOrderId is set it marks that order sold before
     * dispatching. placeSellOrder and placePartialSellOrder each read the holding again before
     * writing.
     */
    private void handleSellButtonClick(
            String badgeDocId,
            String badgeCode,
            String badgeName,
            double sellPrice,
            double sellQuantity,
            String userPhone,
            String buyOrderId
    ) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        if (selectedOrderId == null || selectedOrderId.isEmpty()) {
            Toast.makeText(getContext(), "No valid selected order!", Toast.LENGTH_SHORT).show();
            return;
        }

        DocumentReference holdingRef = firestore.collection("user_holdings")
                .document(userPhone)
                .collection("badges")
                .document(selectedOrderId);

        holdingRef.get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.exists()) {
                        Toast.makeText(getContext(), "No holding found for this badge.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A missing quantity field counts as 0, so any sell from such a holding is
                    // refused.
                    long currentQty = snapshot.getLong("quantity") != null ? snapshot.getLong("quantity") : 0;

                    if (sellQuantity <= 0 || sellQuantity > currentQty) {
                        Toast.makeText(getContext(), "Invalid sell quantity!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The comparison is between a double and a long, so only a whole-number
                    // request equal to the holding counts as a full sell.
                    boolean isFullSell = sellQuantity == currentQty;

                    Runnable sellAction = () -> {
                        if (isFullSell) {
                            placeSellOrder(badgeDocId, badgeCode, badgeName, sellPrice, sellQuantity, userPhone);
                        } else {
                            placePartialSellOrder(badgeDocId, badgeCode, badgeName, sellPrice, sellQuantity, userPhone);
                        }
                    };

                    // ------------------- mark BUY order as sold first -------------------
                    if (buyOrderId != null && !buyOrderId.isEmpty()) {
                        firestore.collection("user_orders")
                                .document(userPhone)
                                .collection("user_orders")
                                .document(buyOrderId)
                                .update("isSold", true)
                                .addOnSuccessListener(aVoid -> {
                                    Log.d("TradeFragment", "BUY order marked as sold: " + buyOrderId);
                                    sellAction.run();
                                })
                                .addOnFailureListener(e -> {
                                    Toast.makeText(getContext(), "Failed to mark BUY order as sold", Toast.LENGTH_SHORT).show();
                                });
                    } else {
                        // Normal direct sell
                        sellAction.run();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Failed to fetch holdings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Full sell. It creates the SELL order, copies it to the global order book, which triggers
     * matching, and clones the holding as an OPEN SELL holding. It then zeroes and marks the
     * original holding Sold and sets isSold false on the original BUY order. Only the user order
     * write and the original holding update wait for success; the global order, the cloned holding
     * and the BUY order flag are written without holding up the next step.
     */
    private void placeSellOrder(
            String badgeDocId,
            String badgeCode,
            String badgeName,
            double sellPrice,
            double sellQuantity,
            String userPhone
    ) {
        if (selectedOrderId == null || selectedOrderId.isEmpty()) {
            Toast.makeText(getContext(), "Invalid order reference!", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference holdingRef = firestore.collection("user_holdings")
                .document(userPhone)
                .collection("badges")
                .document(selectedOrderId);

        holdingRef.get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.exists()) {
                        Toast.makeText(getContext(), "No holding found for this badge.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    long currentQty = snapshot.getLong("quantity") != null ? snapshot.getLong("quantity") : 0;
                    double investedAmount = snapshot.getDouble("investedAmount") != null ? snapshot.getDouble("investedAmount") : 0.0;

                    // Casting to long drops any fraction, so 3.9 becomes 3 for these checks, while
                    // the order still records the original double quantity.
                    long sellQty = (long) sellQuantity;
                    if (sellQty <= 0) {
                        Toast.makeText(getContext(), "Enter a valid sell quantity!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (sellQty > currentQty) {
                        Toast.makeText(getContext(), "Cannot sell more than you own!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Recomputed from this fresh read, because the holding can change between the
                    // read in handleSellButtonClick and this one; it only decides which toast text
                    // is shown.
                    boolean isFullSell = sellQty == currentQty;
                    // A missing partialCount gives an id with no suffix, for example "ORD_BUY_7"
                    // becomes "ORD_SELL_7"; a count of 2 gives "ORD_SELL_7_2".
                    long partialCount = snapshot.contains("partialCount") ? snapshot.getLong("partialCount") : 0;
                    String newSellOrderId = generateSellOrderIdFromBuy(selectedOrderId, partialCount);

                    // ------------------- prepare sell order data -------------------
                    Map<String, Object> sellOrderData = new HashMap<>();
                    // The same map is written to user_orders and then to the global orders
                    // collection, so both copies hold identical fields, including the server
                    // timestamp.
                    sellOrderData.put("orderId", newSellOrderId);
                    sellOrderData.put("parentOrderId", selectedOrderId);
                    sellOrderData.put("userPhone", userPhone);
                    sellOrderData.put("badgeId", badgeDocId);
                    sellOrderData.put("badgeCode", badgeCode);
                    sellOrderData.put("badgeName", badgeName);
                    sellOrderData.put("type", "SELL");
                    sellOrderData.put("price", sellPrice);
                    sellOrderData.put("quantity", sellQuantity);
                    sellOrderData.put("total", sellQuantity * sellPrice);
                    sellOrderData.put("status", "OPEN");
                    sellOrderData.put("isSold", true);
                    sellOrderData.put("createdAt", FieldValue.serverTimestamp());

                    firestore.collection("user_orders")
                            .document(userPhone)
                            .collection("user_orders")
                            .document(newSellOrderId)
                            .set(sellOrderData)
                            .addOnSuccessListener(aVoid -> {
                                // ------------------- Save in global orders -------------------
                                saveToGlobalOrders(firestore, badgeDocId, badgeCode, newSellOrderId, sellOrderData);

                                // ------------------- Duplicate holding for SELL -------------------
                                Map<String, Object> sellHoldingData = new HashMap<>();
                                // The clone takes every field from the snapshot read before the
                                // original is zeroed, so it keeps the original quantity and
                                // investedAmount, then overrides the id, type and status fields.
                                // getData is not null here because the document's existence was
                                // checked above.
                                for (String key : snapshot.getData().keySet()) sellHoldingData.put(key, snapshot.get(key));
                                sellHoldingData.put("orderId", newSellOrderId);
                                sellHoldingData.put("parentOrderId", selectedOrderId);
                                sellHoldingData.put("type", "SELL");
                                sellHoldingData.put("status", "OPEN");
                                sellHoldingData.put("isSold", false);

                                firestore.collection("user_holdings")
                                        .document(userPhone)
                                        .collection("badges")
                                        .document(newSellOrderId)
                                        .set(sellHoldingData)
                                        .addOnSuccessListener(aVoid2 -> Log.d("SellDebug", "Duplicate SELL holding created"))
                                        .addOnFailureListener(e -> Log.e("SellDebug", "Failed to create SELL holding", e));

                                // ------------------- update original BUY holding -------------------
                                Map<String, Object> updatedHolding = new HashMap<>();
                                updatedHolding.put("status", "Sold");
                                updatedHolding.put("isSold", true);
                                updatedHolding.put("quantity", 0);
                                updatedHolding.put("investedAmount", 0.0);

                                firestore.collection("user_holdings")
                                        .document(userPhone)
                                        .collection("badges")
                                        .document(selectedOrderId)
                                        .update(updatedHolding)
                                        .addOnSuccessListener(aVoid3 -> {
                                            Toast.makeText(getContext(), isFullSell ? "Badge fully sold and marked as COMPLETED." : "Partial sell completed.", Toast.LENGTH_SHORT).show();
                                            // Runs only after the original holding update
                                            // succeeded. Clearing etPrice and etQuantity fires the
                                            // watcher, and the final loadAvailableQuantity
                                            // refreshes the labels for the current mode.
                                            firestore.collection("user_orders")
                                                    .document(userPhone)
                                                    .collection("user_orders")
                                                    .document(selectedOrderId)
                                                    .update("isSold", false)
                                                    .addOnSuccessListener(unused -> Log.d("SellDebug", "Original BUY order isSold=false updated"))
                                                    .addOnFailureListener(e -> Log.e("SellDebug", "Failed to update original BUY order", e));

                                            etPrice.setText("");
                                            etQuantity.setText("");
                                            tvTotal.setText("₹ 0.00");
                                            loadAvailableQuantity();
                                        })
                                        .addOnFailureListener(e -> {
                                            Log.e("SellDebug", "❌ Failed to update holdings", e);
                                            Toast.makeText(getContext(), "Failed to update holdings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        });
                            })
                            .addOnFailureListener(e -> {
                                Log.e("SellDebug", "❌ Failed to create sell order", e);
                                Toast.makeText(getContext(), "Failed to create sell order: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                })
                .addOnFailureListener(e -> {
                    Log.e("SellDebug", "❌ Firestore fetch failed", e);
                    Toast.makeText(getContext(), "Failed to fetch holdings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }


    /**
     * Partial sell. It does not check selectedOrderId itself, because its only caller,
     * handleSellButtonClick, has already required it. It first reduces the original holding, and
     * only after that succeeds does it update the BUY order, create the SELL order and SELL
     * holding, publish to the global book and bump partialCount. The writes after the first one
     * are not awaited and their failures are not reported.
     */
    private void placePartialSellOrder(
            String badgeDocId,
            String badgeCode,
            String badgeName,
            double sellPrice,
            double sellQuantity,
            String userPhone
    ) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference holdingRef = firestore.collection("user_holdings")
                .document(userPhone)
                .collection("badges")
                .document(selectedOrderId);

        holdingRef.get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.exists()) {
                        Toast.makeText(getContext(), "No holding found for this badge.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Original badge details
                    long originalQty = snapshot.getLong("quantity") != null ? snapshot.getLong("quantity") : 0;
                    double originalInvestedAmount = snapshot.getDouble("investedAmount") != null ? snapshot.getDouble("investedAmount") : 0.0;

                    // When originalQty is 0 every positive request is refused here, so the
                    // division below never divides by zero.
                    if (sellQuantity <= 0 || sellQuantity > originalQty) {
                        Toast.makeText(getContext(), "Invalid sell quantity!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // For example, holding 10 with investedAmount 1000 and selling 4:
                    // investedPerShare is 100, buyInvestedLeft 600, sellInvestedAmount 400 and
                    // remainingQty 6. The long cast drops any fraction of the sold quantity from
                    // remainingQty only.
                    long remainingQty = originalQty - (long) sellQuantity;
                    double investedPerShare = originalInvestedAmount / originalQty;
                    double buyInvestedLeft = originalInvestedAmount - investedPerShare * sellQuantity;
                    double sellInvestedAmount = originalInvestedAmount - buyInvestedLeft;

                    // The count is read before the increment further down, so the first partial
                    // sell from a holding gets no suffix and the next one gets "_1".
                    long partialCount = snapshot.contains("partialCount") ? snapshot.getLong("partialCount") : 0;
                    String partialOrderId = generateSellOrderIdFromBuy(selectedOrderId, partialCount);

                    Map<String, Object> updatedHolding = new HashMap<>();
                    updatedHolding.put("badgeCode", badgeCode);
                    updatedHolding.put("badgeName", badgeName);
                    updatedHolding.put("quantity", remainingQty);
                    updatedHolding.put("investedAmount", buyInvestedLeft);
                    updatedHolding.put("status", "Active");
                    updatedHolding.put("isSold", false);

                    // Update remaining holding
                    holdingRef.update(updatedHolding)
                            .addOnSuccessListener(aVoid -> {

                                // ------------------- Update BUY order -------------------
                                firestore.collection("user_orders")
                                        .document(userPhone)
                                        .collection("user_orders")
                                        .document(selectedOrderId)
                                        .get()
                                        .addOnSuccessListener(buyOrderSnap -> {
                                            // Scales the BUY order's own total by the units left.
                                            // For example, total 1000 over quantity 10 selling 4
                                            // leaves 600.00. The value is rounded to two decimals
                                            // through Locale.US formatting so parseDouble always
                                            // sees a dot. If the order has no quantity field, the
                                            // holding's quantity is used as the divisor.
                                            double totalInvested = buyOrderSnap.getDouble("total") != null ? buyOrderSnap.getDouble("total") : 0;
                                            double remainingInvested = Double.parseDouble(String.format(Locale.US, "%.2f", totalInvested - (totalInvested / (buyOrderSnap.getLong("quantity") != null ? buyOrderSnap.getLong("quantity") : originalQty)) * sellQuantity));
                                            Map<String, Object> buyUpdate = new HashMap<>();
                                            buyUpdate.put("quantity", remainingQty);
                                            buyUpdate.put("total", remainingInvested);
                                            buyUpdate.put("type", "BUY");
                                            buyUpdate.put("status", remainingQty == 0 ? "Active" : "PARTIAL");
                                            buyUpdate.put("isSold", true);

                                            firestore.collection("user_orders")
                                                    .document(userPhone)
                                                    .collection("user_orders")
                                                    .document(selectedOrderId)
                                                    .update(buyUpdate);
                                        });

                                // ------------------- Create SELL order -------------------
                                Map<String, Object> sellOrder = new HashMap<>();
                                sellOrder.put("orderId", partialOrderId);
                                sellOrder.put("parentOrderId", selectedOrderId);
                                sellOrder.put("userPhone", userPhone);
                                sellOrder.put("badgeId", badgeDocId);
                                sellOrder.put("badgeCode", badgeCode);
                                sellOrder.put("badgeName", badgeName);
                                sellOrder.put("type", "SELL");
                                sellOrder.put("price", sellPrice);
                                sellOrder.put("quantity", sellQuantity);
                                double sellTotal = Double.parseDouble(String.format(Locale.US, "%.2f", sellQuantity * sellPrice));
                                sellOrder.put("total", sellTotal);
                                sellOrder.put("status", "PARTIAL");
                                sellOrder.put("isSold", false);
                                sellOrder.put("createdAt", FieldValue.serverTimestamp());

                                // ------------------- Create SELL holding -------------------
                                Map<String, Object> sellHolding = new HashMap<>();
                                sellHolding.put("badgeCode", badgeCode);
                                sellHolding.put("badgeName", badgeName);
                                sellHolding.put("quantity", sellQuantity);
                                sellHolding.put("investedAmount", sellInvestedAmount);
                                sellHolding.put("status", "PARTIAL");
                                sellHolding.put("isSold", false);
                                sellHolding.put("partialCount", 0L);

                                // ------------------- Firestore writes -------------------
                                firestore.collection("user_holdings")
                                        .document(userPhone)
                                        .collection("badges")
                                        .document(partialOrderId)
                                        .set(sellHolding);

                                firestore.collection("user_orders")
                                        .document(userPhone)
                                        .collection("user_orders")
                                        .document(partialOrderId)
                                        .set(sellOrder);

                                saveToGlobalOrders(firestore, badgeDocId, badgeCode, partialOrderId, sellOrder);

                                // Increment partialCount for original holding
                                firestore.collection("user_holdings")
                                        .document(userPhone)
                                        .collection("badges")
                                        .document(selectedOrderId)
                                        .update("partialCount", FieldValue.increment(1));

                                Toast.makeText(getContext(), "Partial sell order placed successfully!", Toast.LENGTH_SHORT).show();
                                etPrice.setText("");
                                etQuantity.setText("");
                                tvTotal.setText("₹ 0.00");
                                loadAvailableQuantity();
                            })
                            .addOnFailureListener(e -> {
                                Log.e("PartialSell", "Failed to update original holding", e);
                                Toast.makeText(getContext(), "Failed to update holdings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });

                })
                .addOnFailureListener(e -> {
                    Log.e("PartialSell", "Failed to fetch original holding", e);
                    Toast.makeText(getContext(), "Failed to fetch holdings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Derives a deterministic id, so the same parent and count always give the same document and
     * set overwrites it. replace changes every occurrence. "ORD_BUY_7" becomes "ORD_SELL_7",
     * "GEN42" becomes "SELL42", "abc" becomes "abcSELL", and a count of 3 appends "_3". "BUY" is
     * tested first, so in an id containing both markers only "BUY" is swapped.
     */
    private String generateSellOrderIdFromBuy(String buyOrderId, long partialCount) {
        String sellOrderId;
        if (buyOrderId.contains("BUY")) {
            // If it already contains "BUY", just swap it
            sellOrderId = buyOrderId.replace("BUY", "SELL");
        } else if (buyOrderId.contains("GEN")) {
            // If it contains "GEN", swap "GEN" with "SELL"
            sellOrderId = buyOrderId.replace("GEN", "SELL");
        } else {
            // If it doesn't contain either, just append "SELL"
            sellOrderId = buyOrderId + "SELL";
        }

        // Append partial count if needed
        return (partialCount > 0) ? sellOrderId + "_" + partialCount : sellOrderId;
    }

    /**
     * Publishes a sell order under orders/{badgeDocId}/orders/{id} and runs
     * OrderMatcher.matchOrders for that badge only after the write succeeds. When at least one
     * trade matched and the order type is SELL, TradeUtils.updateBadgePrice receives the order
     * quantity.
     */
    private void saveToGlobalOrders(
            FirebaseFirestore firestore,
            String badgeDocId,
            String badgeCode,
            String sellOrderId,
            Map<String, Object> sellOrder
    ) {
        firestore.collection("orders")
                .document(badgeDocId)
                .collection("orders")
                .document(sellOrderId)
                .set(sellOrder)
                .addOnSuccessListener(aVoid -> {
                    OrderMatcher.matchOrders(badgeDocId, new OrderMatcher.MatchCallback() {
                        @Override
                        public void onSuccess(int matchedTrades) {
                            Log.d("TradeFragment", "Matched " + matchedTrades + " trades");

                            if (matchedTrades > 0 && "SELL".equalsIgnoreCase((String) sellOrder.get("type"))) {
                                // The cast holds because both callers store sellQuantity, a
                                // double, which autoboxes to Double in the map.
                                double qty   = (double) sellOrder.get("quantity");

                                TradeUtils.updateBadgePrice(badgeDocId, qty, true, false);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.e("TradeFragment", "Match failed", e);
                        }
                    });

                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Failed to sync to global orders: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Needs a phone number, which is passed to the popup. The popup is shown on the parent
     * fragment manager, the same manager the SELL_BADGE_SELECTED listener in onCreateView waits
     * on.
     */
    private void openSellPopup() {
        String phone = FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber()
                : null;

        if (phone == null) {
            Toast.makeText(getContext(), "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        // Open SellPopupFragment
        SellPopupFragment popup = SellPopupFragment.newInstance(phone);
        popup.show(getParentFragmentManager(), "SellPopupFragment");
    }

    /**
     * Feeds the two order-book lists from the trades collection, filtered by type and badge and
     * ordered by timestamp. Firestore needs a composite index for equality filters combined with
     * orderBy on another field; query errors arrive through the error parameter and are only
     * logged. Each snapshot rebuilds the whole list and skips documents whose quantity or price is
     * missing or not above zero.
     */
    private void startListeningOrders(String badgeId) {

        Query buyOrdersRef = firestore.collection("trades")
                .whereEqualTo("type", "BUY")
                .whereEqualTo("badgeId", badgeId)
                .orderBy("timestamp", Query.Direction.ASCENDING); // oldest first

        buyOrdersListener = buyOrdersRef.addSnapshotListener((snapshot, error) -> {
            if (error != null) {
                Log.e("Trades", "Error fetching BUY trades", error);
                return;
            }
            if (snapshot == null) return;

            List<double[]> newBuyOrders = new ArrayList<>();
            for (DocumentSnapshot doc : snapshot.getDocuments()) {
                Double qty = doc.getDouble("quantity");
                Double price = doc.getDouble("price");

                if (qty != null && price != null && qty > 0 && price > 0) {
                    newBuyOrders.add(new double[]{qty, price});
                }
            }

            // Keep only the first 50
            if (newBuyOrders.size() > 50) {
                newBuyOrders = new ArrayList<>(newBuyOrders.subList(0, 50));
            }

            // Update adapter
            buyAdapter.updateOrders(newBuyOrders);

        });

        Query sellOrdersRef = firestore.collection("trades")
                .whereEqualTo("type", "SELL")
                .whereEqualTo("badgeId", badgeId)
                .orderBy("timestamp", Query.Direction.ASCENDING); // oldest first

        sellOrdersListener = sellOrdersRef.addSnapshotListener((snapshot, error) -> {
            if (error != null) {
                Log.e("Trades", "Error fetching SELL trades", error);
                return;
            }
            if (snapshot == null) return;

            List<double[]> newSellOrders = new ArrayList<>();
            for (DocumentSnapshot doc : snapshot.getDocuments()) {
                Double qty = doc.getDouble("quantity");
                Double price = doc.getDouble("price");

                if (qty != null && price != null && qty > 0 && price > 0) {
                    newSellOrders.add(new double[]{qty, price});
                }
            }

            // Keep only the first 50
            if (newSellOrders.size() > 50) {
                newSellOrders = new ArrayList<>(newSellOrders.subList(0, 50));
            }

            // Update adapter
            sellAdapter.updateOrders(newSellOrders);
        });
    }
    /**
     * Removing the registrations stops snapshot callbacks from writing to views that no longer
     * exist. The fragment result listener needs no removal here because it is tied to the view
     * lifecycle owner.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (priceListener != null) priceListener.remove();
        if (buyOrdersListener != null) buyOrdersListener.remove();
        if (sellOrdersListener != null) sellOrdersListener.remove();
    }

}
