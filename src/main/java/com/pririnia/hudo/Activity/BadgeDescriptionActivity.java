/*
 * Shows one badge whose ID arrives as the intent extra "badgeId". It reads the badge's document
 * from badges_details, fills the text views, and loads the image through a file cache in the app
 * cache directory. It then reads the badge_leagues document with the same ID to set the
 * circulating supply, falling back to the circulatingSupply value from badges_details. Both the
 * system back action and the toolbar up arrow return to MainActivity with clear-top flags rather
 * than a plain pop.
 */
package com.pririnia.hudo.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pririnia.hudo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BadgeDescriptionActivity extends AppCompatActivity {

    private Toolbar badgeDetailActivityToolbar;
    private TextView tvBadgeName, tvBadgeCode, tvBadgeCategory, tvBadgeDescription,
            tvBadgePrice, tvTotalSupply, tvCirculatingSupply;
    private ImageView ivBadgeImage;

    private FirebaseFirestore firestore;

    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_badge_description);

        crashlytics = FirebaseCrashlytics.getInstance();
        firestore = FirebaseFirestore.getInstance();
        badgeDetailActivityToolbar=findViewById(R.id.badgeDetailActivityToolBar);
        setSupportActionBar(badgeDetailActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
        }
        // The callback is registered before any data loads, so back works even while the Firestore
        // reads are pending.
        handleBackPress();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Views
        tvBadgeName = findViewById(R.id.tvBadgeName);
        tvBadgeCode = findViewById(R.id.tvBadgeCode);
        tvBadgeCategory = findViewById(R.id.tvBadgeCategory);
        tvBadgePrice = findViewById(R.id.tvBadgePrice);
        tvTotalSupply = findViewById(R.id.tvTotalSupply);
        tvCirculatingSupply = findViewById(R.id.tvCirculatingSupply);
        tvBadgeDescription = findViewById(R.id.tvBadgeDescription);
        ivBadgeImage = findViewById(R.id.ivBadgeImage);

        // Get badgeId from intent
        String badgeId = getIntent().getStringExtra("badgeId");
        // With no ID, only a toast appears. The activity stays open with its views left unfilled.
        if (badgeId != null && !badgeId.isEmpty()) {
            fetchBadgeDetails(badgeId);
        } else {
            Toast.makeText(this, "Badge ID not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs asynchronously. The views are filled in the success listener only when the document
     * exists, and a missing document or a read error only shows a toast.
     */
    private void fetchBadgeDetails(String badgeId) {
        firestore.collection("badges_details").document(badgeId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        displayBadgeDetails(documentSnapshot,badgeId);
                    } else {
                        Toast.makeText(this, "Badge not found", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    crashlytics.recordException(e);
                    Toast.makeText(this, "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    private void displayBadgeDetails(DocumentSnapshot doc, String badgeId) {
        String name = doc.getString("name");
        String code = doc.getString("code");
        String category = doc.getString("category");
        String description = doc.getString("description");
        String imageUrl = doc.getString("imageUrl");
        // An absent numeric field becomes 0 instead of unboxing a null into a primitive.
        double price = doc.getDouble("price") == null ? 0.0 : doc.getDouble("price");
        long totalSupply = doc.getLong("totalSupply") == null ? 0 : doc.getLong("totalSupply");
        // This value is used only as a fallback for the badge_leagues lookup below.
        long fallbackSupply = doc.getLong("circulatingSupply") == null ? 0 : doc.getLong("circulatingSupply");

        // An absent string field is concatenated as the text "null", for example "Name: null".
        tvBadgeName.setText("Name: " + name);
        tvBadgeCode.setText("Code: " + code);
        tvBadgeCategory.setText("Category: " + category);
        tvBadgeDescription.setText("Description: " + description);
        // Always two decimal places, so a price of 12.5 shows as "₹ 12.50". The formatting follows
        // the device's default locale.
        tvBadgePrice.setText("Price: ₹ " + String.format("%.2f", price));
        tvTotalSupply.setText("Total Supply: " + totalSupply);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // With no image URL, the image view keeps its layout default.
            loadImageWithCache(imageUrl);
        }

        // Fetch supply from badge_leagues using badgeId
        fetchCirculatingSupply(badgeId, fallbackSupply);
    }

    /**
     * Sets the circulating supply in this order of preference: availableQuantity, then quantity,
     * then defaultSupply. For example, with availableQuantity absent and quantity 40, the view
     * shows 40. A missing document or a failed read shows defaultSupply.
     */
    private void fetchCirculatingSupply(String badgeId, long defaultSupply) {
        firestore.collection("badge_leagues").document(badgeId).get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        crashlytics.log("⚠️ No document found for badgeId: " + badgeId);
                        tvCirculatingSupply.setText("Circulating Supply: " + defaultSupply);
                        return;
                    }

                    Object availVal = doc.get("availableQuantity");


                    Object qtyVal = doc.get("quantity");

                    // The instanceof check accepts integer or floating Firestore numbers and
                    // treats any other type as absent. longValue truncates, so 12.7 becomes 12.
                    Long availableQuantity = (availVal instanceof Number) ? ((Number) availVal).longValue() : null;
                    Long quantity = (qtyVal instanceof Number) ? ((Number) qtyVal).longValue() : null;

                    Log.d("BadgeDebug", "BadgeID: " + badgeId + ", availableQuantity=" + availableQuantity + ", quantity=" + quantity);
                    crashlytics.log("Fetched badge_leagues -> availableQuantity=" + availableQuantity + ", quantity=" + quantity);

                    long circulating = (availableQuantity != null)
                            ? availableQuantity : (quantity != null ? quantity : defaultSupply);

                    tvCirculatingSupply.setText("Circulating Supply: " + circulating);
                })
                .addOnFailureListener(e -> {
                    crashlytics.recordException(e);
                    Log.e("BadgeDebug", "❌ Firestore error: " + e.getMessage());
                    tvCirculatingSupply.setText("Circulating Supply: " + defaultSupply);
                });
    }


    /**
     * The cache file name is the URL's hashCode plus ".jpg", so the same URL always maps to the
     * same file. A cached file is decoded on the calling (main) thread, while a miss downloads on
     * a background executor, since Android forbids network access on the main thread.
     */
    private void loadImageWithCache(String imageUrl) {
        String fileName = imageUrl.hashCode() + ".jpg";
        File file = new File(getCacheDir(), fileName);

        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ivBadgeImage.setImageBitmap(bitmap);
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Bitmap bitmap = downloadAndCacheImage(imageUrl, file);
                if (bitmap != null) {
                    // The view is updated on the UI thread. A failed download leaves the image
                    // unset.
                    runOnUiThread(() -> ivBadgeImage.setImageBitmap(bitmap));
                }
            });
        }
    }

    /**
     * Uses a 10-second connect timeout and a 15-second read timeout. The decoded bitmap is
     * re-encoded as JPEG at quality 90 rather than the raw bytes being copied. Any exception
     * returns null, and the caller then skips the image.
     */
    private Bitmap downloadAndCacheImage(String imageUrl, File file) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            // Undecodable data writes no cache file, so a later load downloads it again.
            if (bitmap == null) return null;
            // The file is written only after a successful decode, so its existence is what tells
            // loadImageWithCache to skip the network.
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
            inputStream.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private void handleBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(BadgeDescriptionActivity.this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are removed and
                // the existing instance is reused rather than a new one being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through the same back callback, so both routes lead to
        // MainActivity.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
