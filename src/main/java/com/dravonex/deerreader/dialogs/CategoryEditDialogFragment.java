/*
 * Lets the user move one feed, named by its feedname, to another category, either by checking an
 * entry from the supplied category list or by typing a new name into the footer field. On OK,
 * editFeed reads the feed's current cate from SUBLIST and starts CategoryEditTask. That task asks
 * SyncEngine to remove the old folder and then add the new one, in that order, and updates
 * ITEMS.feedtag only when both calls return an empty string. Back on the UI thread, onPostExecute
 * shows a toast, writes SUBLIST.cate and notifies the listener. The listener, if set, also hears
 * of every dismissal.
 */
package com.dravonex.deerreader.dialogs;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.adapters.FeedEditAdapter;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.syncutils.SyncEngine;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * Edit the category of current feed.
 *
 */
public class CategoryEditDialogFragment extends DialogFragment implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener {

    EditText mEditText;
    ListView mListView;
    /**
     * Category names shown in the list; selectedPosition indexes into this array.
     */
    String[] source;
    Button okBtn, cancelBtn;
    TextView mTextView;
    String feedName;
    /**
     * -1 means no list entry is checked, so OK falls back to the typed text. Typing resets it to
     * -1 through afterTextChanged.
     */
    int selectedPosition = -1;
    OnCategoryEditListener listener;
    private AmberApplication mApplication;

    public interface OnCategoryEditListener {
        void onCategoryEditFinished();
        void onDialogDismiss();
    }

    public void setListener(OnCategoryEditListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the category list and the feed name as soon as arguments are attached, so both fields
     * are set before onCreateView runs.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        source = args.getStringArray("Source");
        feedName = args.getString("FeedName");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mApplication is read before super.onCreate because it picks the dark or light dialog
        // theme here, and CategoryEditTask later passes it to SyncEngine.
        mApplication = (AmberApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
        int style;
        if (mApplication.getStatus().isDark)
            style = android.R.style.Theme_Holo_Dialog;
        else
            style = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(STYLE_NO_TITLE, style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the saved state written in onSaveInstanceState replaces the argument
        // values, using the same "FeedName" and "Source" keys.
        if (savedInstanceState != null) {
            feedName = savedInstanceState.getString("FeedName");
            source = savedInstanceState.getStringArray("Source");
        }
        View root = inflater.inflate(R.layout.listpick_layout, container, false);
        mEditText = new EditText(getActivity());
        mEditText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mEditText.setHint(getActivity().getResources().getString(R.string.plz_add_sub));
        mListView = (ListView) root.findViewById(R.id.pickListView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        okBtn = (Button) root.findViewById(R.id.okBtn);
        cancelBtn = (Button) root.findViewById(R.id.cancelBtn);
        mTextView = (TextView) root.findViewById(R.id.dialogTitle);
        // Fetches at most one row (limit "1") to use the feed's display title as the dialog
        // header; if no SUBLIST row matches, the header keeps its layout text.
        Cursor c = SQLiteHelper.getInstance(getActivity()).getReadableDatabase().query("SUBLIST",
                new String[]{"feedtitle"}, "feedname=?", new String[]{feedName}, null, null, null, "1");
        if (c.moveToFirst()) {
            mTextView.setText(c.getString(0));
        }
        c.close();
        View dummyView = root.findViewById(R.id.dummyView);
        dummyView.setBackgroundDrawable(new ColorDrawable(AmberApplication.getAppColor()));

        // The EditText is added as a list footer, so it scrolls with the category entries and sits
        // below the last one.
        mListView.addFooterView(mEditText);
        mListView.setAdapter(new FeedEditAdapter(source, getActivity()));
        mEditText.addTextChangedListener(this);
        mListView.setOnItemClickListener(this);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return root;
    }

    /**
     * Needs a SUBLIST row for feedname to know the old category. With no matching row the cursor
     * is closed and nothing happens, with no message to the user.
     */
    private void editFeed(String feedname, String newTag) {
        Cursor cursor = SQLiteHelper.getInstance(getActivity()).getReadableDatabase()
                .query("SUBLIST", null, "feedname=?", new String[]{feedname}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String oldTag = cursor.getString(cursor.getColumnIndex("cate"));
            cursor.close();
            CategoryEditTask task = new CategoryEditTask();
            // The array order feedname, oldTag, newTag must match the params[0], params[1] and
            // params[2] reads in doInBackground.
            task.execute(new String[]{feedname, oldTag, newTag});
        } else {
            cursor.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FeedName", feedName);
        outState.putStringArray("Source", source);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                dismiss();
                break;
            case R.id.okBtn:
                String selectedCategory;
                // A checked list entry wins over typed text. With nothing checked and an empty
                // field, a toast asks for a category and the dialog stays open.
                if (selectedPosition != -1) {
                    selectedCategory = source[selectedPosition];
                } else {
                    if (mEditText.getText().length() > 0) {
                        selectedCategory = mEditText.getText().toString();
                    } else {
                        Toast.makeText(getActivity(), R.string.must_provide_cate, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                if (selectedCategory != null)
                    editFeed(feedName, selectedCategory);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing removes the check mark from the list, and the typed text is then the choice.
        mListView.clearChoices();
        selectedPosition = -1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismiss();
        }
    }

    /**
     * Runs the server-side folder change off the UI thread. Its result string drives
     * onPostExecute: empty means success, mFailedMsg means an IOException, and anything else is a
     * reply from SyncEngine.
     */
    class CategoryEditTask extends AsyncTask<String, Void, String> {
        /**
         * Field initialisers run when the task is constructed on the UI thread, so getActivity and
         * getString are called while the fragment is attached.
         */
        private SyncEngine mSyncEngine = new SyncEngine(getActivity(), mApplication);
        private String feedname;
        private String mNewTag;
        private String mFailedMsg = getString(R.string.cate_edit_failed);

        @Override
        protected String doInBackground(String... params) {
            String oldTag = params[1];
            feedname = params[0];
            mNewTag = params[2];
            try {
                // Tags are URL-decoded only for the server calls; the raw mNewTag is what gets
                // stored in ITEMS and SUBLIST. If removeFolder returns text, postAddFolder is
                // skipped and that text becomes the result.
                String res = mSyncEngine.removeFolder(URLDecoder.decode(oldTag,"utf-8"), feedname);
                if (res.length() <= 0) {
                    res = mSyncEngine.postAddFolder(URLDecoder.decode(mNewTag,"utf-8"), feedname);
                    if (res.length() <= 0) {
                        SQLiteDatabase database = SQLiteHelper.getInstance(getActivity()).getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("feedtag", mNewTag);
                        // Only reached when both server calls returned empty strings, so
                        // ITEMS.feedtag changes only after the folder is removed and the new one
                        // is added.
                        database.update("ITEMS", cv, "feedname=?", new String[]{feedname});
                        return res;
                    }
                }
                return res;
            } catch (IOException e) {
                e.printStackTrace();
                return mFailedMsg;
            }
        }

        @Override
        protected void onPostExecute(String resultMsg) {
            super.onPostExecute(resultMsg);
            // An empty result is swapped for the success message before the toast, so the user
            // never sees a blank toast.
            if (resultMsg.length() == 0) {
                resultMsg = getString(R.string.cate_edit_succeed);
            }
            Toast.makeText(getActivity(), resultMsg, Toast.LENGTH_SHORT).show();
            // A failed request (cate_edit_failed) skips this block and leaves the dialog open. Any
            // other text, such as a server's reply, updates SUBLIST and dismisses the dialog.
            if (!resultMsg.equals(mFailedMsg)) {
                ContentValues cv = new ContentValues();
                // The category "Others" is stored as an empty cate. Any other name, for example
                // "Tech", is stored as typed.
                if (!mNewTag.equals("Others")) {
                    cv.put("cate", mNewTag);
                } else {
                    cv.put("cate", "");
                }
                SQLiteHelper.getInstance(getActivity()).getWritableDatabase().update("SUBLIST", cv, "feedname=?", new String[]{feedname});
                if (listener != null) {
                    listener.onCategoryEditFinished();
                }
                dismiss();
            }
        }
    }
}
