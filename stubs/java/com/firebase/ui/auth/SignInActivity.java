// Stand-in for FirebaseUI's sign-in screen (Google or phone sign-in can't be had here): the person enters
// the account (an e-mail for Google, a phone number for phone) and OK signs it in to FirebaseAuth.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String provider = getIntent().getStringExtra(AuthUI.EXTRA_PROVIDER);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(this);
        account.setHint(provider.equals("phone") ? "Phone number" : "Google account (e-mail)");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (account.getText().length() == 0) return;
            FirebaseAuth.getInstance().signIn(provider, account.getText().toString());
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(account);
        layout.addView(ok);
        setContentView(layout);
    }
}
