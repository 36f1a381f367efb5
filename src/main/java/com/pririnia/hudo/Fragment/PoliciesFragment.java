/*
 * Builds a screen of collapsible policy cards. Each card shows its body text clipped to three
 * lines with an ellipsis, and tapping the card's title or arrow expands or collapses it with a
 * height animation. setupCard wires one card and records its starting state, content view and
 * arrow in three maps keyed by the card's view id. toggleCard reads those maps, animates the
 * content height between two measured sizes, rotates the arrow and flips the stored state.
 * toggleCard depends on the entries setupCard puts in the maps, so a card can only toggle after it
 * has been set up.
 */
package com.pririnia.hudo.Fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.pririnia.hudo.R;

import java.util.HashMap;
import java.util.Map;

public class PoliciesFragment extends Fragment {

    /**
     * Expanded flag per card view id; false means the content is clipped to three lines. Only
     * toggleCard reads and flips it.
     */
    private final Map<Integer, Boolean> expandedStates = new HashMap<>();
    /**
     * Content TextView per card view id, so the click lambda needs only the id to find the view it
     * animates.
     */
    private final Map<Integer, TextView> contentViews = new HashMap<>();
    /**
     * Arrow button per card view id; it is rotated to 180 degrees when the card is expanded and
     * back to 0 when collapsed.
     */
    private final Map<Integer, ImageButton> toggleButtons = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policies, container, false);

        // Each call registers one card under its card id. That id is the key in all three maps, so
        // reusing a card id in another call would overwrite the earlier card's entries.
        setupCard(view, R.id.cardPrivacy, R.id.tvPrivacyContent, R.id.btnPrivacyExpand,R.id.tvPrivacyTitle, "We value your privacy and take all necessary steps to protect your personal data:\n\n" + "• Your phone number, username, and usage data are encrypted and securely stored.\n" + "• We do not sell your personal information to third parties.\n" + "• We use analytics and cookies only to improve app performance and experience.\n" + "• Regular updates ensure compliance with global privacy standards.");
        setupCard(view, R.id.cardSecurity, R.id.tvSecurityContent, R.id.btnSecurityExpand,R.id.tvSecurityTitle, "Your security is our top priority. Measures we take include:\n\n" + "• End-to-end encryption for all sensitive communications.\n" + "• Multi-factor authentication options for account protection.\n" + "• Continuous security monitoring and routine vulnerability checks.\n" + "• Advice for users: never share your login credentials with anyone.\n" + "• Immediate action against unauthorized access or breaches.");
        setupCard(view, R.id.cardChild, R.id.tvChildContent, R.id.btnChildExpand,R.id.tvChildTitle, "We are committed to creating a safe environment for children:\n\n" + "• Users under 18 must have parental consent to access the app.\n" + "• Content that exploits or harms minors is strictly prohibited.\n" + "• Reporting tools are available to flag inappropriate content or behavior.\n" + "• We comply with COPPA and local child protection regulations.\n" + "• Regular monitoring ensures age-appropriate experiences.");
        setupCard(view, R.id.cardGov, R.id.tvGovContent, R.id.btnGovExpand,R.id.tvGovTitle, "Compliance with government and legal regulations is mandatory:\n\n" + "• Users must follow local laws while using the platform.\n" + "• We handle law enforcement requests according to applicable laws.\n" + "• Content posted must respect copyright, intellectual property, and local regulations.\n" + "• Violations may result in content removal or account suspension.");
        setupCard(view, R.id.cardTerms, R.id.tvTermsContent, R.id.btnTermsExpand,R.id.tvTermsTitle, "By using Hudo, you agree to our Terms of Service:\n\n" + "• Use the app responsibly; abusive or illegal behavior is prohibited.\n" + "• Account violations may result in warnings, suspensions, or termination.\n" + "• Users are responsible for providing accurate information.\n" + "• Terms may be updated; continued use implies acceptance.\n" + "• We encourage reading the full terms for complete understanding.");
        setupCard(view, R.id.cardDmca, R.id.tvDmcaContent, R.id.btnDmcaExpand,R.id.tvDmcaTitle, "We respect intellectual property rights and follow DMCA guidelines:\n\n" + "• Copyright holders can submit a DMCA notice if their work is infringed.\n" + "• Notices are reviewed promptly and appropriate action is taken.\n" + "• Repeat infringers may have accounts terminated.\n" + "• Users should only post content they own or are licensed to share.");
        setupCard(view, R.id.cardContact, R.id.tvContactContent, R.id.btnContactExpand,R.id.tvContactTitle, "Need help or support? Contact us:\n\n" + "• Email: support@app.example\n" + "• Response time: typically within 24 hours.\n" + "• For urgent issues, provide detailed information for faster resolution.\n" + "• We respect your privacy and only request necessary information.");
        setupCard(view, R.id.cardLegal, R.id.tvLegalContent, R.id.btnLegalExpand,R.id.tvLegalTitle, "Legal policies and enforcement:\n\n" + "• We reserve the right to take legal action against misuse or policy violations.\n" + "• Violations may include account suspension, content removal, or reporting to authorities.\n" + "• Users are expected to comply with app policies and local regulations.\n" + "• Legal disputes are handled under the jurisdiction specified in our Terms of Service.");
        setupCard(view, R.id.cardResponsibilities, R.id.tvResponsibilitiesContent, R.id.btnResponsibilitiesExpand,R.id.tvResponsibilitiesTitle, "User responsibilities:\n\n" + "• Keep your account credentials secure and confidential.\n" + "• Report suspicious activity or misuse immediately.\n" + "• Respect other users and community guidelines.\n" + "• Ensure content you post does not violate laws or third-party rights.");
        setupCard(view, R.id.cardPayment, R.id.tvPaymentContent, R.id.btnPaymentExpand,R.id.tvPaymentTitle, "Payments & Refunds:\n\n" + "• All transactions follow our Payment & Refund Policy.\n" + "• Review pricing, billing, and subscription terms before purchasing.\n" + "• Refunds are provided only under the conditions specified in the policy.\n" + "• Payments are securely processed through trusted payment gateways.\n" + "• Users are responsible for correct payment details.");
        setupCard(view, R.id.cardProhibited, R.id.tvProhibitedContent, R.id.btnProhibitedExpand,R.id.tvProhibitedTitle, "Prohibited activities:\n\n" + "• Spamming, phishing, or hacking.\n" + "• Sharing illegal, offensive, or harmful content.\n" + "• Impersonating other users or staff.\n" + "• Activities violating our Terms of Service or local law.\n" + "• Any attempt to exploit app vulnerabilities.");
        setupCard(view, R.id.cardAnalytics, R.id.tvAnalyticsContent, R.id.btnAnalyticsExpand,R.id.tvAnalyticsTitle, "Data Usage & Analytics:\n\n" + "• We collect anonymized data to improve app experience.\n" + "• Analytics track performance, engagement, and feature usage.\n" + "• Personal information is never shared in analytics reports.\n" + "• Users can opt-out of certain tracking features in settings.\n" + "• Insights are used solely for enhancing the platform.");

        return view;
    }

    /**
     * Helper method to setup each card
     */
    private void setupCard(View root, int cardViewId, int contentId, int arrowId,int titleId, String fullText) {
        // Looks up all four views under root. The ids must exist in fragment_policies, or the
        // later setText and setOnClickListener calls hit a null view.
        MaterialCardView cardView = root.findViewById(cardViewId);
        TextView content = root.findViewById(contentId);
        ImageButton arrowButton = root.findViewById(arrowId);
        TextView title = root.findViewById(titleId);

        // Every card starts collapsed, which matches the three-line clip applied just below.
        expandedStates.put(cardViewId, false);
        contentViews.put(cardViewId, content);
        toggleButtons.put(cardViewId, arrowButton);

        // The full text is set once. Collapsing and expanding change only maxLines and ellipsize,
        // never the text itself.
        content.setText(fullText);
        content.setMaxLines(3);
        content.setEllipsize(TextUtils.TruncateAt.END);

        // One listener is shared by the arrow and the title, so tapping either one toggles the
        // same card. The card view itself gets no listener here.
        View.OnClickListener toggleListener = v -> toggleCard(cardViewId);

        arrowButton.setOnClickListener(toggleListener);
        title.setOnClickListener(toggleListener);

    }

    /**
     * Reads the card's state before posting, so the posted block works on the state as it was at
     * the tap. The state is flipped only at the end of that block.
     */
    private void toggleCard(int cardViewId) {
        boolean isExpanded = expandedStates.get(cardViewId);
        TextView content = contentViews.get(cardViewId);
        ImageButton arrowButton = toggleButtons.get(cardViewId);

        // Posting runs the block after the pending layout pass, so getHeight and getWidth return
        // laid-out sizes instead of zero.
        content.post(() -> {
            // The current on-screen height is where the animation starts, for example the height
            // of the three clipped lines when the card is collapsed.
            int startHeight = content.getHeight();

            int endHeight;
            // Expanding lifts the line limit and measures at the current width with unbounded
            // height. This gives the full text's height, for example nine lines instead of three.
            if (!isExpanded) {
                content.setMaxLines(Integer.MAX_VALUE);
                content.setEllipsize(null);
                content.measure(
                        View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                endHeight = content.getMeasuredHeight();
            } else {
                // Collapsing restores the three-line clip and measures again at the same width, so
                // endHeight is the clipped height.
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setMaxLines(3);
                content.measure(
                        View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                endHeight = content.getMeasuredHeight();
            }

            // Animates the layout height from start to end over 250 ms. Each frame writes an
            // explicit pixel height and requests layout, so after the animation the view keeps
            // that fixed height rather than wrap_content.
            ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
            animator.addUpdateListener(animation -> {
                int val = (int) animation.getAnimatedValue();
                content.getLayoutParams().height = val;
                content.requestLayout();
            });
            animator.setDuration(250);
            animator.start();

            // 180 degrees turns the arrow around while the card is open, and 0 restores it. The
            // arrow's 200 ms rotation runs alongside the 250 ms height animation.
            float targetRotation = !isExpanded ? 180f : 0f;
            rotateArrow(arrowButton, targetRotation);
            // The state is stored only after both animations start, so the next tap reverses this
            // one.
            expandedStates.put(cardViewId, !isExpanded);
        });
    }

    /**
     * Rotates to an absolute angle, not by an offset, so two calls with the same target leave the
     * arrow where it is.
     */
    private void rotateArrow(View arrow, float rotation) {
        arrow.animate().rotation(rotation).setDuration(200).start();
    }
}
