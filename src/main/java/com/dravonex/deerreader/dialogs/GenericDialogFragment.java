/*
 * Shows a title-less dialog with a title, a message and two buttons, using the dark or light Holo
 * dialog theme according to the application's status. createGenericDialogFragment packs the title
 * and message into arguments and attaches the click listener. setArguments copies them into
 * fields, onCreateView puts them on screen, and onSaveInstanceState stores them so they survive
 * recreation. Either button first calls the matching listener method, passing this dialog, and
 * then dismisses it.
 */
package com.dravonex.deerreader.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;

/**
 * A generic message dialog with positive and negative buttons.
 */
public class GenericDialogFragment extends DialogFragment implements View.OnClickListener{

    String mTitle;
    String mMessage;

    /**
     * Receives the button callbacks. onClick calls it without a null check, so it must be set,
     * through the factory or setOnDialogButtonClickListener, before either button is tapped.
     */
    private OnDialogButtonClickListener onDialogButtonClickListener;
    private AmberApplication mApplication;

    public interface OnDialogButtonClickListener{
        public void onPositiveButtonClick(DialogFragment dialog);
        public void onNegativeButtonClick(DialogFragment dialog);
    }

    //Set onClick listener
    public void setOnDialogButtonClickListener(OnDialogButtonClickListener onDialogButtonClickListener){
        this.onDialogButtonClickListener = onDialogButtonClickListener;
    }

    /**
     * Copies "Title" and "Message" into fields at once, so onCreateView can use them without
     * reading the arguments bundle again.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mTitle = args.getString("Title");
        mMessage = args.getString("Message");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApplication = ((AmberApplication) getActivity().getApplication());
        super.onCreate(savedInstanceState);
        int style;
        if (mApplication.getStatus().isDark)
            style = android.R.style.Theme_Holo_Dialog;
        else
            style = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(STYLE_NO_TITLE, style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On recreation the values saved under the same keys replace whatever setArguments left in
        // the fields.
        if(savedInstanceState!=null){
            mTitle = savedInstanceState.getString("Title");
            mMessage = savedInstanceState.getString("Message");
        }

        View root = inflater.inflate(R.layout.generic_message_dialog, container, false);
        Button positiveBtn = (Button) root.findViewById(R.id.okBtn);
        Button negativeBtn = (Button) root.findViewById(R.id.cancelBtn);
        TextView titleText = (TextView) root.findViewById(R.id.dialogTitle);
        TextView messageText = (TextView) root.findViewById(R.id.dialogMessage);
        View dummyView = root.findViewById(R.id.dummyView);
        // The dummyView strip is painted with the app's accent colour from
        // AmberApplication.getAppColor.
        dummyView.setBackgroundDrawable(new ColorDrawable(AmberApplication.getAppColor()));

        titleText.setText(mTitle);
        messageText.setText(mMessage);

        positiveBtn.setOnClickListener(this);
        negativeBtn.setOnClickListener(this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("Title",mTitle);
        outState.putString("Message",mMessage);
    }

    /**
     * The listener runs before dismiss, so it still gets the live dialog; for example, OK calls
     * onPositiveButtonClick(this) and then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.okBtn:
                onDialogButtonClickListener.onPositiveButtonClick(this);
                dismiss();
                break;
            case R.id.cancelBtn:
                onDialogButtonClickListener.onNegativeButtonClick(this);
                dismiss();
                break;
        }
    }

    /**
     * Creates an instance of GenericDialogFragment
     */
    public static GenericDialogFragment createGenericDialogFragment(String title, String message, OnDialogButtonClickListener clickListener){
        // Builds the arguments bundle and passes it through setArguments, which fills mTitle and
        // mMessage before the dialog is shown.
        GenericDialogFragment genericDialogFragment = new GenericDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);
        genericDialogFragment.setArguments(bundle);

        genericDialogFragment.setOnDialogButtonClickListener(clickListener);
        return genericDialogFragment;
    }
}
