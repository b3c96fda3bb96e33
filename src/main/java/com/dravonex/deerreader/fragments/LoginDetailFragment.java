/*
 * Builds the sign-in form for one account type and runs the login when the user submits it. The
 * type number comes from the argument bundle. It picks the heading text, then decides which sync
 * client authenticates with the entered username and password. Each login path writes the chosen
 * account type, and for the callback-based clients also the parsed auth token, to the private
 * "Settings" preferences. It then sends message 3 carrying true to the SplashActivity handler. The
 * second button, labelled from the cancel string, opens a BrowserViewActivity page or a dialog
 * depending on the type.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.BrowserViewActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.dialogs.BazQuxRegDialogFragment;
import com.dravonex.deerreader.syncutils.FeedbinSync;
import com.dravonex.deerreader.syncutils.FeedjaSync;
import com.dravonex.deerreader.syncutils.OpenReaderSync;
import com.dravonex.deerreader.syncutils.TheOldReaderSync;

public class LoginDetailFragment extends Fragment {

    /**
     * Account type number: 2 to 7 each select a form and -1 gives an empty view. Any other value
     * inflates the layout without wiring its buttons.
     */
    private int currentType;
    private Context context;
    private AmberApplication mApplication;
    private LayoutInflater mInflater;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing "Type" key yields 0, which falls into the unwired case.
        currentType = args.getInt("Type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cached here because the click listeners built later still need the application and
        // context after this method returns.
        mApplication = (AmberApplication) getActivity().getApplication();
        context = getActivity();
        mInflater = inflater;
        return buildAccountView(currentType, container);
    }



    /**
     * Build user account view according to the current account type.
     *
     * @param type current account type.
     */
    private View buildAccountView(int type, ViewGroup container) {
        View view;
        // -1 returns a bare View with no form at all.
        if (type == -1) {
            view = new View(context);
        } else {
            // Inflated against the container for its layout parameters but not attached, since the
            // fragment manager adds the returned view itself.
            view = mInflater.inflate(R.layout.account_item, container, false);
            TextView accountTypeText = (TextView) view.findViewById(R.id.account_type_text);
            if (type == 2) {
                accountTypeText.setText("Feedbin");
                // The field currentType, not the type parameter, is passed on. The two are equal
                // only because onCreateView passes the field.
                buildLoginEditView(view, context, currentType);
            } else if (type == 3) {
                accountTypeText.setText("FeedHQ");
                buildLoginEditView(view, context, currentType);
            } else if (type == 4) {
                accountTypeText.setText("BazQux Reader");
                buildLoginEditView(view, context, currentType);
            } else if (type == 5) {
                accountTypeText.setText("Feedja");
                buildLoginEditView(view, context, currentType);
            } else if (type == 6) {
                accountTypeText.setText("InoReader");
                buildLoginEditView(view, context, currentType);
            } else if (type == 7) {
                accountTypeText.setText("The Old Reader");
                buildLoginEditView(view, context, currentType);
            }
        }
        return view;
    }

    private void buildLoginEditView(View root, final Context context, final int currentType) {
        // The listeners below capture this preferences object, so every write to the "Settings"
        // file happens at click or reply time.
        final SharedPreferences preferences =
                getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final EditText usernameEdit = (EditText) root.findViewById(R.id.username_edit);
        final EditText passwordEdit = (EditText) root.findViewById(R.id.password_edit);
        Button loginButton = (Button) root.findViewById(R.id.login_button);
        Button cancelButton = (Button) root.findViewById(R.id.cancel_button);

        // OnClick Button Listener
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start AuthRoutine
                final Handler handler =
                        ((SplashActivity) getActivity()).mHandler;
                switch (currentType) {

                    case 2:
                        // Feedbin implementation
                        FeedbinSync sync = new FeedbinSync(context, mApplication);
                        // The account type and message 3 follow this call straight away, without
                        // any response callback in between; type 5 below works the same way.
                        sync.getAuthentication(false,
                                usernameEdit.getText().toString(),
                                passwordEdit.getText().toString());

                        preferences.edit().putString("AccountType", "Feedbin").apply();
                        handler.sendMessage(handler.obtainMessage(3, true));
                        break;
                    case 3:
                        // FeedHQ implementation
                        OpenReaderSync feedHQSync = new OpenReaderSync(getActivity(),
                                "https://feedhq.org", mApplication);
                        feedHQSync.setResponseCallback(new OpenReaderSync.ResponseCallback() {
                            @Override
                            public void onResponse(int resAction, String res) {
                                // The API takes the "Auth=" token, the last line of the reply,
                                // as for the other ClientLogin services.
                                int sidStart = res.indexOf("Auth") + 5;
                                // Example: for a reply ending in "Auth=abc123", indexOf finds the
                                // "A" and the +5 steps past "Auth=", so sid is "abc123". Anything
                                // after the token, such as a trailing newline, is kept as part of
                                // it.
                                String sid = res.substring(sidStart, res.length());

                                // The token and the account type go in one edit, so a single apply
                                // writes both asynchronously.
                                preferences.edit()
                                        .putString("AuthKey", sid)
                                        .putString("AccountType", "FeedHQ")
                                        .apply();

                                handler.sendMessage(handler.obtainMessage(3, true));
                            }
                        });
                        feedHQSync.startLogin(usernameEdit.getText().toString(), passwordEdit.getText()
                                .toString());
                        break;
                    case 4:
                        // Bazqux implementation
                        OpenReaderSync bazQuxSync =
                                new OpenReaderSync(getActivity(), "https://bazqux.com",
                                        mApplication);
                        bazQuxSync.setResponseCallback(new OpenReaderSync.ResponseCallback() {
                            @Override
                            public void onResponse(int resAction, String res) {
                                // Same token extraction as in type 3; only the server address and
                                // the stored AccountType label differ.
                                int sidStart = res.indexOf("Auth") + 5;
                                String sid = res.substring(sidStart, res.length());
                                preferences.edit()
                                        .putString("AuthKey", sid)
                                        .putString("AccountType", "BazQux")
                                        .apply();

                                handler.sendMessage(handler.obtainMessage(3, true));
                            }
                        });
                        bazQuxSync.startLogin(usernameEdit.getText().toString(),
                                passwordEdit.getText().toString());
                        break;
                    case 5:
                        // Feedja implementation
                        FeedjaSync jaSync = new FeedjaSync(context, mApplication);
                        // Like type 2, this branch stores the account type and signals the handler
                        // right after the authentication call, not from a reply.
                        jaSync.getAuthentication(false,
                                usernameEdit.getText().toString(),
                                passwordEdit.getText().toString());
                        preferences.edit().putString("AccountType", "Feedja").apply();
                        handler.sendMessage(handler.obtainMessage(3, true));
                        break;
                    case 6:
                        // Inoreader implementation
                        OpenReaderSync ino = new OpenReaderSync(context,
                                "https://www.inoreader.com", mApplication);
                        // The token is parsed from the reply the same way as for types 3 and 4
                        // before it is stored.
                        ino.setResponseCallback(new OpenReaderSync.ResponseCallback() {
                            @Override
                            public void onResponse(int resAction, String res) {
                                int sidStart = res.indexOf("Auth") + 5;
                                String sid = res.substring(sidStart, res.length());

                                preferences.edit()
                                        .putString("AuthKey", sid)
                                        .putString("AccountType", "InoReader")
                                        .apply();

                                handler.sendMessage(handler.obtainMessage(3, true));
                            }
                        });
                        ino.startLogin(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                        break;
                    case 7:
                        // OldReader implementation
                        TheOldReaderSync oldReaderSync = new TheOldReaderSync(context, mApplication);
                        // This client is its own class, yet it takes the same
                        // OpenReaderSync.ResponseCallback type as types 3, 4 and 6.
                        oldReaderSync.setResponseCallback(new OpenReaderSync.ResponseCallback() {
                            @Override
                            public void onResponse(int resAction, String res) {
                                int sidStart = res.indexOf("Auth") + 5;
                                String sid = res.substring(sidStart, res.length());

                                preferences.edit()
                                        .putString("AuthKey", sid)
                                        .putString("AccountType", "TheOldReader")
                                        .apply();

                                handler.sendMessage(handler.obtainMessage(3, true));
                            }
                        });
                        oldReaderSync.startLogin(usernameEdit.getText().toString(),
                                passwordEdit.getText().toString());
                        break;
                    // For types outside 2 to 7 the login button does nothing.
                    default:
                        break;
                }
            }
        });
        // The button text comes from the cancel string resource, whatever text the layout gives
        // it.
        cancelButton.setText(getString(R.string.cancel_button));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            // Only types 2 through 5 get an action here; for types 6 and 7 a tap does nothing.
            @Override
            public void onClick(View v) {
                // Open the registration page of the selected service
                if ((currentType == 2) || (currentType == 5)) {
                    // Feedbin and Feedja
                    Intent intent = new Intent(getActivity(), BrowserViewActivity.class);
                    // The page address travels to BrowserViewActivity in the "httpaddress" extra.
                    intent.putExtra("httpaddress", "http://feedbin.me");
                    startActivity(intent);
                } else if (currentType == 3) {
                    // FeedHQ
                    Intent intent = new Intent(getActivity(), BrowserViewActivity.class);
                    intent.putExtra("httpaddress", "http://feedhq.org");
                    startActivity(intent);
                } else if (currentType == 4) {
                    // BazQux
                    BazQuxRegDialogFragment fragment = new BazQuxRegDialogFragment();
                    // Type 4 shows a dialog through the fragment manager under the tag "BazDialog"
                    // instead of opening a browser page.
                    fragment.show(getFragmentManager(), "BazDialog");
                }
            }
        });
    }
}
