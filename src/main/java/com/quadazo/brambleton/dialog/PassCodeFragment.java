/*
 * A dialog with one text field and a submit button. The caller sets an OnTokenReceived before
 * showing it. On submit the text is trimmed: an empty result shows a toast and keeps the dialog
 * open, and anything else is passed to the listener before the dialog closes.
 */
package com.quadazo.brambleton.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.quadazo.brambleton.R;

/**
 * Asks for the passcode that completes a sign-up. A non-empty passcode goes to OnTokenReceived and
 * closes the dialog; an empty one is refused.
 */
public class PassCodeFragment extends DialogFragment {

    private OnTokenReceived onTokenReceived;

    /**
     * An empty public constructor, which the framework needs in order to recreate the fragment.
     */
    public PassCodeFragment() {
    }

    public void setOnTokenReceived(OnTokenReceived onTokenReceived) {
        this.onTokenReceived = onTokenReceived;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText passcodeEditText = view.findViewById(R.id.fragment_pass_code_edt_passcode);
        view.findViewById(R.id.fragment_pass_code_btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a code made only of spaces counts as empty.
                String passcode = passcodeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(passcode)) {
                    Toast.makeText(getContext(), R.string.screens_enter_passcode, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no listener set, the code is dropped but the dialog still closes.
                if (onTokenReceived != null)
                    onTokenReceived.onReceived(passcode);
                dismiss();
            }
        });
    }

    public interface OnTokenReceived {
        void onReceived(String token);
    }
}
