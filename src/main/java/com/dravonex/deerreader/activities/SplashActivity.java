package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.fragments.LoginAccountTypeFragment;
import com.dravonex.deerreader.fragments.LoginDetailFragment;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.toys.Constants;
import com.dravonex.deerreader.utils.KeyChecker;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The launcher. With stored login credentials it goes on to the main screen, first showing the
 * start-up page for a while when "Splash" is on and there is an unread item; otherwise it lists
 * the account types and shows the login form of the chosen one.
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
            String[] page = getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("Splash", true)
                    ? Constants.getStartUpPageInfo(this) : new String[1];
            if (page[0] != null) {
                showStartUpPage(page);
                mHandler.sendEmptyMessageDelayed(3, 2000);
            } else {
                startMainScreen();
            }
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
     * The Feedly sign-in (request 152) stores its token itself and answers RESULT_OK once it has.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 152 && resultCode == RESULT_OK && KeyChecker.checkKey(this)) {
            startMainScreen();
        }
    }

    /**
     * The item from Constants.getStartUpPageInfo (title, time, image, feed title, engagement) in
     * the plainest article row.
     */
    private void showStartUpPage(String[] page) {
        View view = getLayoutInflater().inflate(R.layout.simple_listitem, null);
        ((TextView) view.findViewById(R.id.blogTitle)).setText(
                FullHtml.fromHtml(page[0]).toString());
        ((TextView) view.findViewById(R.id.titleFromFeed)).setText(page[3]);
        ((TextView) view.findViewById(R.id.blogInfo)).setText(
                DateUtils.getRelativeTimeSpanString(Long.parseLong(page[1]),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE) + " "
                        + Constants.generateDisplayEngagement(page[4]));
        ImageLoader.getInstance().displayImage(page[2],
                (ImageView) view.findViewById(R.id.firstImage));
        setContentView(view);
    }

    private void startMainScreen() {
        startActivity(new Intent(this, SlidingUpActivity.class));
        finish();
    }
}
