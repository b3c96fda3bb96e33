package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.fragments.AddSubFragment;

/**
 * Finds feeds to subscribe to. Each keyword or URL entered places a new AddSubFragment below the
 * search field, which searches for it or, for an http(s) URL, offers to subscribe.
 */
public class SearchResultActivity extends Activity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private EditText mKeywordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        mKeywordEdit = (EditText) findViewById(R.id.search_keyword);
        mKeywordEdit.setOnEditorActionListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        search();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    /**
     * Does nothing for blank input, since AddSubFragment starts working on its keyword as soon as
     * its view is built.
     */
    private void search() {
        String keyword = mKeywordEdit.getText().toString().trim();
        if (keyword.length() > 0) {
            Bundle args = new Bundle();
            args.putString("Keyword", keyword);
            AddSubFragment fragment = new AddSubFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.search_result_container, fragment).commit();
        }
    }
}
