package com.brivilix.android.digitalkey;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by the reservation list while the privacy policy is enabled and not yet accepted.
 * Accepting stores that and returns to the list, which then goes on with the reservation.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in pixels, not dp.
        layout.setPadding(48, 48, 48, 48);
        TextView policy = new TextView(this);
        policy.setText(R.string.privacy_policy_text);
        Button accept = new Button(this);
        accept.setText(R.string.privacy_policy_accept);
        accept.setOnClickListener(v -> {
            // commit writes at once, not in the background. So the acceptance is stored before
            // finish returns to the list, which reads it straight away.
            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                    .putString(getString(R.string.KEY_PrivacyPolicy_IsAccepted), getString(R.string.KEY_YES)).commit();
            finish();
        });
        layout.addView(policy);
        layout.addView(accept);
        setContentView(layout);
    }
}
