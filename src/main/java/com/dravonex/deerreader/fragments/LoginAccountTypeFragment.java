/*
 * Shows a fixed list of seven account types and turns a tap into either a browser sign-in activity
 * or a numeric account type handed to a listener. The adapter's labels and the click handler's
 * switch share one ordering by position. Position 0 starts FeedlyAuthBrowserActivity for a result,
 * and positions 1 to 6 report types 2 to 7. No tap does anything until a listener has been set,
 * and that includes position 0.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.syncutils.FeedlyAuthBrowserActivity;

public class LoginAccountTypeFragment extends Fragment {

    /**
     * Held so the adapter's getView can inflate rows after onCreateView has returned.
     */
    private LayoutInflater mInflater;
    /**
     * Stays null until setOnLoginAccountTypeSelectedListener is called, and while it is null every
     * tap is ignored.
     */
    private OnLoginAccountTypeSelectedListener listener;

    public interface OnLoginAccountTypeSelectedListener {
        public void onLoginAccountTypeSelected(int accountType);
    }

    public void setOnLoginAccountTypeSelectedListener(OnLoginAccountTypeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        return buildAccountTypeView();
    }

    /**
     * Build the view of account type list.
     */
    private View buildAccountTypeView() {
        // Inflated with no parent, so the layout parameters of the layout's root element are not
        // applied.
        View v = mInflater.inflate(R.layout.accounttype_item, null);
        ListView accountTypeList = (ListView) v.findViewById(R.id.account_type_list);
        accountTypeList.setDivider(getResources().getDrawable(R.drawable.divider_spacer));
        // setDividerHeight takes pixels, so the spacer is 4 px at every screen density.
        accountTypeList.setDividerHeight(4);

        AccountTypeAdapter adapter = new AccountTypeAdapter();
        accountTypeList.setAdapter(adapter);
        accountTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    switch (position) {
                        case 0:
                            Intent intent = new Intent(getActivity(), FeedlyAuthBrowserActivity.class);
                            // Started from the activity rather than the fragment, so the result
                            // for request code 152 arrives in the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 152);
                            break;
                        case 1:
                            // From here on, position p reports type p + 1; for example, position 3
                            // reports 4. These are the type numbers that LoginDetailFragment
                            // switches on.
                            listener.onLoginAccountTypeSelected(2);
                            break;
                        case 2:
                            listener.onLoginAccountTypeSelected(3);
                            break;
                        case 3:
                            listener.onLoginAccountTypeSelected(4);
                            break;
                        case 4:
                            listener.onLoginAccountTypeSelected(5);
                            break;
                        case 5:
                            listener.onLoginAccountTypeSelected(6);
                            break;
                        case 6:
                            listener.onLoginAccountTypeSelected(7);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        return v;
    }

    private class AccountTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getView and in the click switch. A row
            // past case 6 would keep whatever text the layout gives it.
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row without a parent, and the label is chosen by position
            // alone.
            View view = mInflater.inflate(R.layout.accounttype_list_item, null);
            TextView accountTypeText = (TextView) view.findViewById(R.id.account_type_text);
            // Labels follow the same order as the click switch, so the row at position 0 is the
            // one that opens the browser sign-in.
            switch (position) {
                case 0:
                    accountTypeText.setText("Feedly");
                    break;
                case 1:
                    accountTypeText.setText("Feedbin");
                    break;
                case 2:
                    accountTypeText.setText("FeedHQ");
                    break;
                case 3:
                    accountTypeText.setText("BazQux Reader");
                    break;
                case 4:
                    accountTypeText.setText("Feedja");
                    break;
                case 5:
                    accountTypeText.setText("InoReader");
                    break;
                case 6:
                    accountTypeText.setText("The Old Reader");
                    break;
                default:
                    break;
            }
            return view;
        }

    }

}
