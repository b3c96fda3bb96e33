package com.dravonex.deerreader.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.adapters.SearchResultAdapter;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.GenericDialogFragment;
import com.dravonex.deerreader.syncutils.FeedInfo;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.text.FullHtml;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment that implements a page for keyword search or add URL
 */
public class AddSubFragment extends Fragment {

    private String keyword;
    private ListView globalSearchListView;
    private ProgressBar globalSearchWaitingProgress;
    private Context context;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // onCreateView calls startsWith on keyword, so setArguments must be given a bundle holding
        // "Keyword" before the view is created.
        keyword = args.getString("Keyword");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so the click listener and SearchFeedTask's toast use the same activity
        // context.
        context = getActivity();
        View v = inflater.inflate(R.layout.search_feed_fragment, container, false);
        globalSearchListView = (ListView) v.findViewById(R.id.globalSearchListView);
        globalSearchWaitingProgress = (ProgressBar) v.findViewById(R.id.globalSearchWaitingProgress);
        globalSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object tag = view.getTag();
                if (tag != null) {
                    String[] info = view.getTag().toString().split("&&");
                    popAddSubDialog(context, info[0], info[1]);
                }
            }
        });
        // A direct URL skips the search and goes to the confirmation with an empty title.
        if (keyword.startsWith("http://") || keyword.startsWith("https://")) {
            popAddSubDialog(context, keyword, "");
        }else {
            SearchFeedTask task = new SearchFeedTask();
            task.execute(keyword);
        }
        return v;
    }

    private void popAddSubDialog(Context context, final String address, final String title) {
        //check for duplicate feed
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getReadableDatabase();
        // Looks only at the count of rows whose feedname equals the address; any count above zero
        // is treated as already subscribed.
        Cursor c = db.query("SUBLIST", new String[]{"_id"},
                "feedname=?", new String[]{address}, null, null, null);
        int count = c.getCount();
        // The cursor is closed as soon as the count is read, before any UI work.
        c.close();
        if (count > 0) {
            Toast.makeText(context, context.getResources().getString(R.string.duplicate_entry), Toast.LENGTH_SHORT).show();
        } else {
            // The title is passed through FullHtml.fromHtml for the message, so HTML in a search
            // result title is rendered rather than shown raw.
            GenericDialogFragment dialogFragment = GenericDialogFragment.createGenericDialogFragment(
                    getString(R.string.dialog_confirm_subscribe) +": "+ FullHtml.fromHtml(title),
                    getString(R.string.subscribe), new GenericDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void onPositiveButtonClick(DialogFragment dialog) {
                            // A new task per confirmation, since an AsyncTask instance can be
                            // executed only once.
                            AddFeedTask task = new AddFeedTask();
                            task.execute(address, title);
                        }

                        @Override
                        public void onNegativeButtonClick(DialogFragment dialog) {
                        }
                    });
            dialogFragment.show(getFragmentManager(), "SubDialog");
        }
    }

    private class AddFeedTask extends AsyncTask<String, Void, Integer> {

        private SyncEngine mSyncEngine;

        public AddFeedTask() {
            // Built in the constructor, which runs on the main thread where the fragment is
            // attached and getActivity is valid.
            mSyncEngine = new SyncEngine(getActivity(), (AmberApplication) getActivity().getApplication());
        }

        @Override
        protected Integer doInBackground(String... params) {
            String address = params[0];
            String title = params[1];
            return mSyncEngine.addSubscription(address, title);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // addSubscription result codes as handled here: 0 is success and triggers a sync, -2
            // means the feed was not found, and any other value is a generic failure.
            if (integer == 0) {
                Toast.makeText(getActivity(), R.string.subscribe_done, Toast.LENGTH_SHORT).show();
                mSyncEngine.sync();
            } else if (integer == -2) {
                Toast.makeText(getActivity(), R.string.feed_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.subscribe_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SearchFeedTask extends AsyncTask<String, Void, ArrayList<FeedInfo>> {
        private SyncEngine mSyncEngine;

        public SearchFeedTask() {
            mSyncEngine = new SyncEngine(getActivity(), (AmberApplication) getActivity().getApplication());
        }

        @Override
        protected ArrayList<FeedInfo> doInBackground(String... params) {
            // Stays null when searchFeed throws IOException, and onPostExecute reports null as
            // feed not found.
            ArrayList<FeedInfo> results = null;
            String keyword = params[0];
            try {
                results = mSyncEngine.searchFeed(keyword);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<FeedInfo> feedInfos) {
            super.onPostExecute(feedInfos);
            if (feedInfos == null) {
                Toast.makeText(context, getString(R.string.feed_not_found), Toast.LENGTH_SHORT).show();
            } else {
                // The progress bar is hidden only once results arrive and the adapter is set.
                SearchResultAdapter adapter = new SearchResultAdapter(getActivity(), feedInfos);
                globalSearchWaitingProgress.setVisibility(View.GONE);
                globalSearchListView.setAdapter(adapter);
            }
        }
    }
}
