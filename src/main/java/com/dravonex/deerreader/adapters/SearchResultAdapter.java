package com.dravonex.deerreader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.syncutils.FeedInfo;
import com.dravonex.deerreader.text.FullHtml;

import java.util.ArrayList;

/**
 * Rows of feed search results: title, address and snippet. Each row is tagged
 * "address&&title", which AddSubFragment splits when a row is tapped.
 */
public class SearchResultAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<FeedInfo> mFeedInfos;
    private LayoutInflater mInflater;

    public SearchResultAdapter(Activity activity, ArrayList<FeedInfo> feedInfos) {
        mActivity = activity;
        mFeedInfos = feedInfos;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return mFeedInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeedInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.search_result_item, parent, false);
        }
        FeedInfo info = mFeedInfos.get(position);
        String url = info.getUrl();
        // An untitled feed is named by its address, since the click handler needs a non-empty
        // part after "&&".
        String title = info.getTitle() == null || info.getTitle().length() == 0
                ? url : info.getTitle();

        // Search titles and snippets may hold markup such as <b>.
        ((TextView) v.findViewById(R.id.search_result_title)).setText(FullHtml.fromHtml(title));
        ((TextView) v.findViewById(R.id.search_result_url)).setText(url);

        // Feedly results carry subscribers (and velocity), which getComposedSnippet requires; the
        // feed finder's results carry a snippet instead.
        TextView snippetText = (TextView) v.findViewById(R.id.search_result_snippet);
        if (info.getSubscribers() != null) {
            snippetText.setText(info.getComposedSnippet(mActivity));
        } else if (info.getSnippet() != null) {
            snippetText.setText(FullHtml.fromHtml(info.getSnippet()));
        } else {
            snippetText.setText("");
        }

        v.setTag(url + "&&" + title);
        return v;
    }
}
