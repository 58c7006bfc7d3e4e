/*
 * Collects a keyword and a reservable switch, prefilled from the arguments, and returns them when
 * the user presses the search button or the keyboard's search action. Both triggers go through
 * sendResult, which hides the keyboard, builds the result Intent, calls the target fragment
 * directly and then pops the back stack. The optional fromWhich argument only extends the title
 * set in onStart.
 */
package com.quadazo.brambleton.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.utils.CommonUtils;

/**
 * Search screen for PAFragment: a keyword and a reservable flag. The arguments "search" and "flag"
 * hold the previous values. The result goes to the target fragment's onActivityResult with the
 * extras "search" (String) and "flag" (boolean), then this screen pops itself off the back stack
 * that PAFragment's hide-and-add transaction made.
 */
public class SearchPAFragment extends BaseFragment {

    private EditText edtSearch;
    private CompoundButton swReservable;
    /**
     * Null when the argument is absent; the title is then the bare search title.
     */
    private String fromWhich;

    public static SearchPAFragment newInstance() {
        return new SearchPAFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_pa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edtSearch = view.findViewById(R.id.fragment_search_pa_edt_search);
        swReservable = view.findViewById(R.id.fragment_search_pa_sw_reservable);

        Bundle bundle = getArguments();
        if (bundle != null) {
            edtSearch.setText(bundle.getString("search", ""));
            // A missing flag counts as true, the same default as when there are no arguments at
            // all.
            swReservable.setChecked(bundle.getBoolean("flag", true));
            fromWhich = bundle.getString("fromWhich");
        } else {
            // Without arguments the keyword stays empty and the switch starts on.
            swReservable.setChecked(true);
        }

        view.findViewById(R.id.fragment_search_pa_btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the default handling of the editor still
                // applies to them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    sendResult();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // With fromWhich set, the title is the search title, a space and that value, for example
        // "<search title> Parks".
        setTitle(fromWhich != null ? getString(R.string.places_search_title) + " " + fromWhich : getString(R.string.places_search_title));
    }

    private void sendResult() {
        CommonUtils.dismissKeyboard(getActivity());
        Intent data = new Intent();
        // The keyword is trimmed, so input made only of spaces comes back as an empty string.
        data.putExtra("search", edtSearch.getText().toString().trim());
        data.putExtra("flag", swReservable.isChecked());
        // The target is called directly instead of through the activity; with no target the result
        // is dropped, but the screen still closes.
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
    }
}
