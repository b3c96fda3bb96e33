package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dravonex.deerreader.fragments.LoginAccountTypeFragment;
import com.dravonex.deerreader.fragments.LoginDetailFragment;
import com.dravonex.deerreader.utils.KeyChecker;

/**
 * The launcher. With stored login credentials it goes straight on to the main screen; otherwise
 * it lists the account types and shows the login form of the chosen one.
 */
public class SplashActivity extends Activity implements
        LoginAccountTypeFragment.OnLoginAccountTypeSelectedListener {
    private static final String TAG_ACCOUNT_TYPES = "AccountTypes";

    /**
     * LoginDetailFragment sends message 3 here once a login has been stored.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                startMainScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KeyChecker.checkKey(this)) {
            startMainScreen();
            return;
        }
        LoginAccountTypeFragment fragment = (LoginAccountTypeFragment) getFragmentManager()
                .findFragmentByTag(TAG_ACCOUNT_TYPES);
        if (fragment == null) {
            fragment = new LoginAccountTypeFragment();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, TAG_ACCOUNT_TYPES).commit();
        }
        fragment.setOnLoginAccountTypeSelectedListener(this);
    }

    @Override
    public void onLoginAccountTypeSelected(int accountType) {
        LoginDetailFragment fragment = new LoginDetailFragment();
        Bundle args = new Bundle();
        args.putInt("Type", accountType);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * The Feedly sign-in (request 152) stores its token itself, so the stored key, not the result
     * code, tells whether it worked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 152 && KeyChecker.checkKey(this)) {
            startMainScreen();
        }
    }

    private void startMainScreen() {
        startActivity(new Intent(this, SlidingUpActivity.class));
        finish();
    }
}
