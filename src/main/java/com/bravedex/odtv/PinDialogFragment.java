/*
 * Dialog holding one text field for a PIN. When the field fires an editor action, such as the
 * keyboard's done key, the typed text goes to the InputDoneListener set with setInputDoneListener,
 * and the dialog closes. The listener must be set before the dialog is shown; without one, the
 * text is dropped.
 */
package com.bravedex.odtv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PinDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * A plain field, so it is not saved with the fragment and is null again if the fragment is
     * recreated.
     */
    InputDoneListener inputDoneListener;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any action id triggers this, not only done, and the text is read at that moment.
        if (inputDoneListener != null) inputDoneListener.onInputDone(v.getText());
        dismiss();
        // Returning false leaves the event unconsumed, so the default editor-action handling still
        // runs.
        return false;
    }

    public void setInputDoneListener(InputDoneListener inputDoneListener) {
        this.inputDoneListener = inputDoneListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pin, container);
        EditText etPin = view.findViewById(R.id.editText);

        etPin.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style with a minimum-width dialog theme is applied here, before the dialog
        // is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
    }

    public interface InputDoneListener {
        void onInputDone(CharSequence charSequence);
    }
}
