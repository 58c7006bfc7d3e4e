/*
 * Shows a chat-style list built from a ZendeskActionModel and lets the user send typed text back
 * through a smart button. newInstance packs the model, a button-type string and two flags into the
 * arguments. onCreate reads them back, and onViewCreated uses them to bind the views, choose
 * whether the input row shows, and wire the adapter and send icon. Typed sends and adapter item
 * clicks both go to SmartButtonEventHandler, with this fragment as the host. The same type string
 * and flags decide where the Up button navigates.
 */
package com.quadazo.brambleton.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.ZendeskAdapter;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.model.ZendeskActionModel;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

public class ZendeskFragment extends BaseFragment implements ZendeskAdapter.OnSmartButtonClick {

    private static String ARG_SMARTBUTTON = "SMART_BUTTON";
    private static String ARG_PARAM7 = "getUserRequests";
    private static final String ARG_SMART_BUTTON_TYPE = "SmartButtonType";
    private static final String ARG_IS_RESPONDABLE = "isRespondable";
    private static final String ARG_IS_SHOW_BACK = "isShowBack";
    ZendeskActionModel model;
    private RecyclerView recyclerView;
    private EditText edtChatText;
    private ImageView imgSend;
    private RelativeLayout lnrAddAditionalinfo;
    ZendeskAdapter zendeskAdapter;
    private String smartButtonType;
    /**
     * isRespondable only matters for the request and search types, where it shows the input row.
     * isShowBack picks the Up target for admin and form requests.
     */
    private boolean isRespondable, isShowBack;

    /**
     * Values go into the arguments Bundle rather than fields so they come back when the system
     * recreates the fragment. putSerializable requires the model to be Serializable.
     */
    public static ZendeskFragment newInstance(ZendeskActionModel model, String smartButtonType,
                                              boolean isRespondable, boolean isShowBack) {

        ZendeskFragment fragment = new ZendeskFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SMARTBUTTON, model);
        args.putString(ARG_SMART_BUTTON_TYPE, smartButtonType);
        args.putBoolean(ARG_IS_RESPONDABLE, isRespondable);
        args.putBoolean(ARG_IS_SHOW_BACK, isShowBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_zendesk, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is copied only when present, so missing arguments leave null or false in the
        // fields.
        if (getArguments() != null && getArguments().getSerializable(ARG_SMARTBUTTON) != null) {
            model = (ZendeskActionModel) getArguments().getSerializable(ARG_SMARTBUTTON);
        }
        if (getArguments() != null && getArguments().getString(ARG_SMART_BUTTON_TYPE) != null) {
            smartButtonType = getArguments().getString(ARG_SMART_BUTTON_TYPE);
        }
        if (getArguments() != null) {
            isRespondable = getArguments().getBoolean(ARG_IS_RESPONDABLE, false);
            isShowBack = getArguments().getBoolean(ARG_IS_SHOW_BACK, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        lnrAddAditionalinfo = (RelativeLayout) view.findViewById(R.id.lnrAddAditionalinfo);
        edtChatText = (EditText) view.findViewById(R.id.edtChatText);
        imgSend = (ImageView) view.findViewById(R.id.imgSend);

        // This visibility is then replaced by the placeholder check below, which always sets it.
        // The final state of the input row therefore follows input_placeholder.
        showHideTextArea(smartButtonType);

        if (model != null) {

            // reverseLayout is true, so items stack from the bottom, with adapter position 0 at
            // the bottom edge, as in a chat.
            LinearLayoutManager layoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.VERTICAL, true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            zendeskAdapter = new ZendeskAdapter(getActivity(), model, this);
            recyclerView.setAdapter(zendeskAdapter);
            setTitle(model.getUi_title());
        }

        if (model != null && model.getInput_placeholder() != null) {
            lnrAddAditionalinfo.setVisibility(View.VISIBLE);
            edtChatText.setHint(model.getInput_placeholder());
        } else {
            lnrAddAditionalinfo.setVisibility(View.GONE);
        }

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank text is ignored. For "hi", the text is written into the model's smart
                // button params before the field is cleared, so the handler receives "hi". The
                // keyboard is then hidden and the event fired.
                if (!TextUtils.isEmpty(edtChatText.getText().toString())) {
                    SmartButtonModel.SmartButton smartButton = model.getSmartButton();
                    smartButton.getParams().setText(edtChatText.getText().toString());
                    edtChatText.setText("");
                    hideKeyboard();
                    new SmartButtonEventHandler(ZendeskFragment.class.getSimpleName(), getActivity(), smartButton, ZendeskFragment.this).handleEvents();
                }
            }
        });

    }

    /**
     * Changes visibility only for a non-null, non-empty type. Admin request, form request and menu
     * search show the row only when isRespondable is true, and every other type hides it. A null
     * or empty type leaves the layout's own default.
     */
    private void showHideTextArea(String smartButtonType) {

        if (smartButtonType != null && !smartButtonType.equals("")) {
            if (smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST) || smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_MENU_SEARCH)) {

                if (isRespondable) {
                    lnrAddAditionalinfo.setVisibility(View.VISIBLE);
                } else {
                    lnrAddAditionalinfo.setVisibility(View.GONE);
                }
            } else {
                lnrAddAditionalinfo.setVisibility(View.GONE);
            }
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            // Check if this is the "Up" key
            if (android.R.id.home == item.getItemId()) {

                // Admin or form requests with isShowBack push the user request list, and without
                // it pop to the root. Other types pop one fragment. A null or empty type navigates
                // nowhere but still returns true, so the event counts as handled.
                if (smartButtonType != null && !smartButtonType.equals("")) {
                    if (smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST)) {
                        if (isShowBack) {
                            pushFragment(UserRequestListFragment.newInstance());
                        } else {
                            popToRootFragment();
                        }
                    } else {
                        popFragment();
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws if the host is not MainActivity. Enabling the Up arrow is what makes the
        // home item reach onOptionsItemSelected.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSmartButtonClick(String smartActionName, ZendeskActionModel.Items items) {

        // Adapter callback that forwards the tapped item's own smart button. It does not use the
        // model's button, so no typed text is attached.
        new SmartButtonEventHandler(ZendeskFragment.class.getSimpleName(), getActivity(), items.getSmartButton(), this).handleEvents();
    }

    /**
     * Uses the fragment view's window token to close the soft keyboard. Any exception is printed
     * and ignored, so the send still goes ahead.
     */
    private void hideKeyboard() {
        try {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
