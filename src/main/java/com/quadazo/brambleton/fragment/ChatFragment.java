/*
 * Shows one request conversation as a chat list and lets the user send text, a shared location or
 * a picked image into it, and renders smart-button menus. The newInstance factories fill the
 * arguments, and onCreate reads them into fields. onViewCreated then picks either a menu layout,
 * where the main list shows the button's children, or a chat layout, where the conversation is
 * fetched by the static userid while CommonUtils.chatNeedsLoading is true. Every network call
 * sends userid as the owner, and each successful reply replaces chatModel and attaches a fresh
 * ChatAdapter. Image paths arrive as a local broadcast, whose receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
 */
package com.quadazo.brambleton.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quadazo.brambleton.imagepicker.ImagePicker;
import com.facebook.FacebookSdk;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.ChatAdapter;
import com.quadazo.brambleton.adapter.SmartbuttonAdapter;
import com.quadazo.brambleton.interfaces.SmartButtonClickHandler;
import com.quadazo.brambleton.model.ChatModel;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.utils.CommonUtils;
import com.quadazo.brambleton.utils.SmartButtonEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * Acts as the click target for three sources: rows from SmartbuttonAdapter, the send icon, and
 * actions raised by messages in ChatAdapter.
 */
public class ChatFragment extends BaseFragment implements SmartButtonClickHandler, View.OnClickListener, ChatAdapter.OnSmartButtonClick {

    private final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Bundle keys for the factory arguments: param1 holds the request id copied into userid,
     * param2 a serialized smart button, and param3 the mustReload flag.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Keys for the smart-button type string and the two flags that decide whether the reply area
     * is shown and where Up navigates.
     */
    private static final String ARG_PARAM4 = "SmartButtonType";
    private static final String ARG_PARAM5 = "isRespondable";
    private static final String ARG_PARAM6 = "isShowBack";

    /**
     * Only the overload taking getAllUserRequests writes this key, so for every other factory
     * onCreate reads false.
     */
    private static String ARG_PARAM7 = "getUserRequests";

    /**
     * This is static, so every ChatFragment uses the userid written by the most recent onCreate or
     * onViewCreated. All chat calls send it as the request owner.
     */
    public static String userid = "";
    /**
     * Set to this in onCreate and passed to SmartButtonEventHandler as the fragment that handles
     * the event.
     */
    private ChatFragment chatFragment;

    private RecyclerView recyclerView;
    private ChatAdapter chatAdapter;
    /**
     * Starts empty so that the first ChatAdapter built in onViewCreated has a model before any
     * reply arrives.
     */
    private ChatModel chatModel = new ChatModel();

    private ImageView imgSend;
    private EditText edtChat;
    private RelativeLayout relAddAditionalInfo;

    private FusedLocationProviderClient mFusedLocationClient;

    private SmartButtonModel.SmartButton smartButton;
    /**
     * Starts empty and stays so until onViewCreated copies the smart button's children, which may
     * be null, into it.
     */
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();

    /**
     * Request code for the location prompt, matched in onRequestPermissionsResult.
     */
    int REQUEST_LOCATION = 0;


    /**
     * Null unless the factory was given a type, and compared case-insensitively against
     * SmartButtonEventHandler tags.
     */
    private  String smartButtonType ;
    private boolean isRespondable = false ;
    private boolean isShowBack = false ;

    private boolean getAllUserRequest = false;


    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Every factory sets CommonUtils.chatNeedsLoading to true, because onViewCreated loads the
     * conversation only while that flag is true. Use one of these instead of the empty
     * constructor.
     */
    public static ChatFragment newInstance(String param1, String SmartButtonType, boolean isRespondable , boolean isShowBack) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.chatNeedsLoading = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM4, SmartButtonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Same as the first overload, but it also stores getAllUserRequests under ARG_PARAM7.
     */
    public static ChatFragment newInstance(String param1, String SmartButtonType, boolean isRespondable , boolean isShowBack ,boolean getAllUserRequests) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.chatNeedsLoading = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM4, SmartButtonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        args.putBoolean(ARG_PARAM7, getAllUserRequests);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this overload stores ARG_PARAM3, and onViewCreated uses that key to choose the delayed
     * double load.
     */
    public static ChatFragment newInstance(String param1, boolean mustReload,String SmartButtonType, boolean isRespondable , boolean isShowBack) {
        ChatFragment fragment = new ChatFragment();

        CommonUtils.chatNeedsLoading = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM3, mustReload);
        args.putString(ARG_PARAM4, SmartButtonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The smart button passed here fills either the main list, for the menu type, or the strip
     * above the input.
     */
    public static ChatFragment newInstance(String param1, SmartButtonModel.SmartButton param2,String SmartButtonType, boolean isRespondable , boolean isShowBack) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.chatNeedsLoading = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putSerializable(ARG_PARAM2, param2);
        args.putString(ARG_PARAM4, SmartButtonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives null, and TextUtils.isEmpty treats null as empty, so
            // onViewCreated skips the plain load.
            userid = getArguments().getString(ARG_PARAM1);

        }

        if (getArguments() != null && getArguments().getSerializable(ARG_PARAM2) != null) {
            smartButton = (SmartButtonModel.SmartButton) getArguments().getSerializable(ARG_PARAM2);
        }

        if (getArguments() != null && getArguments().getString(ARG_PARAM4) != null) {
            smartButtonType = getArguments().getString(ARG_PARAM4);
        }
        // Flags that are absent default to false.
        if (getArguments() != null ) {
            isRespondable = getArguments().getBoolean(ARG_PARAM5, false);
            isShowBack = getArguments().getBoolean(ARG_PARAM6, false);
            getAllUserRequest = getArguments().getBoolean(ARG_PARAM7, false);
        }
        // Created once for each instance; the location action later asks it for the last known
        // fix.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        chatFragment = this;
    }

    /**
     * Takes an image path broadcast under the action custom-event-name and sends the image to the
     * chat.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null here, and new File(null) throws NullPointerException.
            String message = intent.getStringExtra("message");
            sendImage(message);
        }
    };

    /**
     * If the file cannot be decoded, bm is null and nothing is sent. PNG is lossless, so the
     * quality value of 100 has no effect.
     */
    private void sendImage(String imagePath){

        File f = new File(imagePath);
        // Default options decode the full-size bitmap with no sampling, so a large photo is held
        // in memory in full.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bm != null) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } else {
            return;
        }
        byte[] imageBytes = bos.toByteArray();
        // What goes out is the re-encoded PNG, not the original file's bytes.
        sendImageMessage(imageBytes, "test" + System.currentTimeMillis() + ".jpg");

    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView: ");
        // Pairs with the registerReceiver call in onViewCreated, so a recreated view registers the
        // receiver once more rather than twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host is MainActivity, since any other host makes this cast throw
        // ClassCastException.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.showLogoTitle(false);
        // Turns on the Up arrow that onOptionsItemSelected handles.
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // With no type set, Up is consumed (returns true) but does nothing.
                    if ( smartButtonType !=null && !smartButtonType.equals("")){
                        // For admin-request or form-request chats, Up goes to the request list
                        // when isShowBack is set and to the root of the stack otherwise.
                        if ( smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || smartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST)){
                            if (isShowBack){
                                pushFragment(UserRequestListFragment.newInstance());

                            }else {
                                popToRootFragment();
                            }

                        }else {
                            // Clearing the flag before popping stops the chat that is shown again
                            // from reloading in onViewCreated.
                            CommonUtils.chatNeedsLoading = false;
                            popFragment();

                        }

                    }
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "onViewCreated: ");
        // A chat shown again (back from another chat) takes back its own request id.
        if (getArguments() != null) userid = getArguments().getString(ARG_PARAM1);
        // Registered here and removed in onDestroyView, so broadcasts arrive only while the view
        // exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver( mMessageReceiver ,  new IntentFilter("custom-event-name"));
        edtChat = (EditText) view.findViewById(R.id.edtChatText);
        imgSend = (ImageView) view.findViewById(R.id.imgSend);
        RelativeLayout lnrContainer=(RelativeLayout)view.findViewById(R.id.lnrContainer);
        relAddAditionalInfo = (RelativeLayout) view.findViewById(R.id.lnrAddAditionalinfo);
        // Must run after relAddAditionalInfo is found, since showHideTextArea sets its visibility.
        showHideTextArea(smartButtonType);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Built against the current chatModel so that the list has an adapter before any reply
        // arrives.
        chatAdapter = new ChatAdapter(getActivity(), chatModel, this);

        // A button of menu type turns the main list into a list of its child buttons and hides the
        // input container and the strip. The chat adapter is created but never attached.
        if (smartButton != null && !TextUtils.isEmpty(smartButton.getType()) && smartButton.getType().equalsIgnoreCase(SmartButtonEventHandler.TAG_BUTTON_MENU)) {
            RecyclerView recyclerSmartbutton = (RecyclerView) view.findViewById(R.id.recyclerSmartbutton);
            SmartbuttonAdapter smartbuttonAdapter = new SmartbuttonAdapter(this, true);

            if (smartButton != null) {
                smartButtonModels = smartButton.getChildren();
                smartbuttonAdapter.fillList(smartButtonModels);
            }

            // reverseLayout is false here, so buttons run from the top down.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(smartbuttonAdapter);
            lnrContainer.setVisibility(View.GONE);
            recyclerSmartbutton.setVisibility(View.GONE);

        } else {
            // reverseLayout true places adapter position 0 at the bottom, as chat lists usually
            // do.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(), LinearLayoutManager.VERTICAL, true);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(chatAdapter);

            if (getArguments() != null) {
                // Only the overload taking mustReload stores ARG_PARAM3, and its boolean is read back
                // boxed as a Serializable. A missing key falls through to the plain load.
                if (getArguments().getSerializable(ARG_PARAM3) != null) {

                    boolean mustReload = getArguments()!=null? getArguments().getBoolean(ARG_PARAM3):false;

                    // For example, mustReload true with the flag set calls retrieveData(true),
                    // which does not check userid. mustReload false falls back to the plain load,
                    // which needs a non-empty userid.
                    if (mustReload && CommonUtils.chatNeedsLoading) {
                        retrieveData(true);
                    }else if (!TextUtils.isEmpty(userid) && CommonUtils.chatNeedsLoading){
                        retrieveData();
                    }

                }else if (!TextUtils.isEmpty(userid) && CommonUtils.chatNeedsLoading){
                    retrieveData();
                }
            }else if (!TextUtils.isEmpty(userid) && CommonUtils.chatNeedsLoading){
                retrieveData();
            }

            RecyclerView recyclerSmartbutton = (RecyclerView) view.findViewById(R.id.recyclerSmartbutton);
            recyclerSmartbutton.setLayoutManager(null);
            recyclerSmartbutton.setItemAnimator(new DefaultItemAnimator());
            // First filled with the current smartButtonModels, then filled again below with the
            // button's children.
            SmartbuttonAdapter smartbuttonAdapter = new SmartbuttonAdapter(this, false);
            smartbuttonAdapter.fillList(smartButtonModels);

            recyclerSmartbutton.setAdapter(smartbuttonAdapter);

            // The strip and its container show only when the button has children; a null or empty
            // list hides both.
            if (smartButton != null) {
                smartButtonModels = smartButton.getChildren();
                if (smartButtonModels != null && !smartButtonModels.isEmpty()) {
                    lnrContainer.setVisibility(View.VISIBLE);
                    recyclerSmartbutton.setVisibility(View.VISIBLE);
                }else {
                    lnrContainer.setVisibility(View.GONE);
                    recyclerSmartbutton.setVisibility(View.GONE);
                }
                smartbuttonAdapter.fillList(smartButtonModels);

            } else {
                // With no smart button, the input row is forced visible.
                lnrContainer.setVisibility(View.VISIBLE);
                edtChat.setVisibility(View.VISIBLE);
                imgSend.setVisibility(View.VISIBLE);


            }
        }

        // Only the send icon is wired to onClick, which checks the view id.
        imgSend.setOnClickListener(this);

    }

    /**
     * Shows the additional-info area only for the admin-request, form-request and menu-search
     * types, and only when isRespondable is set. Other non-empty types hide it, and a null or
     * empty type leaves the layout's own visibility.
     */
    private void showHideTextArea(String SmartButtonType){
        if ( SmartButtonType !=null && !SmartButtonType.equals("")){
            if ( SmartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || SmartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST) || SmartButtonType.equalsIgnoreCase(SmartButtonEventHandler.TAG_MENU_SEARCH)){
                if ( isRespondable){
                    relAddAditionalInfo.setVisibility(View.VISIBLE);

                }else {
                    relAddAditionalInfo.setVisibility(View.GONE);

                }

            }else {
                relAddAditionalInfo.setVisibility(View.GONE);

            }

        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onStart() {
        super.onStart();
        // Clears the title and invalidates the options menu so that it is rebuilt for this
        // fragment.
        setTitle("");
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fetches the whole conversation for userid, starting the indicator first and stopping it in
     * onSuccess.
     */
    public void retrieveData() {

        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        Call<ChatModel> call = ApiClient.getClient().create(ApiInterface.class).getUserRequests(userid);

        call.enqueue(new ApiCallback<ChatModel>(parentActivity) {
            @Override
            public void onSuccess(ChatModel result) {
                parentActivity.stopIndicator();

                // chatAdapter is null only before onViewCreated builds it, so a reply that arrives
                // earlier is dropped.
                if (result != null && chatAdapter != null) {
                    chatModel = result;
                    // A new adapter is built instead of updating the old one, so the list rebinds
                    // from scratch on each reply.
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }

            }
        });
    }

    /**
     * Loads without touching the indicator and marks the reply's model to show progress. When
     * isShowProgress is true, it also schedules a second load.
     */
    public void retrieveData(boolean isShowProgress) {
        final MainActivity parentActivity = (MainActivity) getActivity();
        Call<ChatModel> call = ApiClient.getClient().create(ApiInterface.class).getUserRequests(userid);

        call.enqueue(new ApiCallback<ChatModel>(parentActivity) {
            @Override
            public void onSuccess(ChatModel result) {
                if (result != null && chatAdapter != null) {
                    chatModel = result;
                    // showProgress is set only on this first reply; the model from
                    // retrieveDataAgain is used just as it is returned.
                    chatModel.setShowProgress(true);
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);

                }

                if (isShowProgress) {
                    // reload the conversation once more after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retrieveDataAgain();
                        }
                    }, 5000);
                }

            }
        });
    }


    /**
     * Same fetch as the plain retrieveData, but without the indicator; it serves as the delayed
     * second load.
     */
    public void retrieveDataAgain() {
        final MainActivity parentActivity = (MainActivity) getActivity();
        Call<ChatModel> call = ApiClient.getClient().create(ApiInterface.class).getUserRequests(userid);

        call.enqueue(new ApiCallback<ChatModel>(parentActivity) {
            @Override
            public void onSuccess(ChatModel result) {
                if (result != null && chatAdapter != null) {
                    chatModel = result;
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }
        });
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        // Passes the tapped button on, with PADetailsFragment's simple name as the source tag and
        // this fragment as the handler.
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton , chatFragment).handleEvents();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgSend) {

            Log.i(TAG, "onClick: " + edtChat.getText().toString().trim());

            // Whitespace-only input trims to empty and is not sent. Sent text is the trimmed value
            // under the key text, so "  hi " goes as {"text":"hi"}.
            if (!TextUtils.isEmpty(edtChat.getText().toString().trim())) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("text", edtChat.getText().toString().trim());
                sendMessage(jsonObject);
                // The field is cleared as soon as the request is queued, not after the reply.
                edtChat.setText("");

            }
        }
    }

    /**
     * Text, location and any other JSON payload share this path, and the server's reply replaces
     * the shown conversation.
     */
    private void sendMessage(JsonObject jsonObject) {
        // Hides the keyboard before the request, as sendImageMessage also does.
        hideKeyboard();
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();
        Call<ChatModel> call = ApiClient.getClient().create(ApiInterface.class).sendChatMessage(userid, jsonObject);
        call.enqueue(new ApiCallback<ChatModel>(parentActivity) {
            @Override
            public void onSuccess(ChatModel result) {

                parentActivity.stopIndicator();
                if (result != null && chatAdapter != null) {
                    chatModel = result;
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }
        });
    }

    private void sendImageMessage(byte[] imageBytes, String fileName) {

        hideKeyboard();
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.startIndicator();

        // The raw bytes are sent as application/octet-stream, with no multipart wrapping.
        RequestBody photoBody = RequestBody.create(MediaType.parse("application/octet-stream"), imageBytes);

        Call<ChatModel> call = ApiClient.getClient().create(ApiInterface.class).postImage(userid, photoBody);

        call.enqueue(new ApiCallback<ChatModel>(parentActivity) {
            @Override
            public void onSuccess(ChatModel result) {

                parentActivity.stopIndicator();
                if (result != null && chatAdapter != null) {
                    chatModel = result;
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }
        });

    }

    private void hideKeyboard() {
        try {
            // Any exception here is caught and logged, including the one thrown when getView() is
            // null.
            InputMethodManager inputManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSmartButtonClick(String action, ChatModel.Message message) {
        if (action.equalsIgnoreCase("location:share")) {
            // Without fine location permission, this only asks for it, and the user has to tap the
            // action again after granting.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                // getLastLocation can yield null, for example when no fix is cached, and then
                // nothing is sent.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                try {

                                    JsonObject jsonObject = new JsonObject();
                                    JsonObject coordsObject = new JsonObject();
                                    if (location != null) {

                                        // Sent as {"coords":{"lat":..,"lng":..,"accuracy":..}},
                                        // where accuracy is the Location value in meters.
                                        coordsObject.addProperty("lat", location.getLatitude());
                                        coordsObject.addProperty("lng", location.getLongitude());
                                        coordsObject.addProperty("accuracy", location.getAccuracy());
                                        jsonObject.add("coords", coordsObject);

                                        sendMessage(jsonObject);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });



            }
        } else if (action.equalsIgnoreCase("image:upload")) {
            MainActivity mainActivity = ((MainActivity) getActivity());
            // Picking the image is handed to MainActivity.
            mainActivity.openImagePicker();

        } else if (action.equalsIgnoreCase(SmartButtonEventHandler.TAG_SMART_BUTTON)) {
            // Uses the message's own smart button and goes through the same handler as taps on the
            // strip.
            onSmartButtonClick(message.getSmartButton());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQUEST_LOCATION is 0, the same code the location action passes when it asks for
        // permission.
        if (requestCode == REQUEST_LOCATION) {

            if (permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // nothing else happens once location access is granted
                }
            }
        } else if(requestCode == MainActivity.REQUEST_IMAGE_PERMISSION) {
            // On a grant of the image permission, this opens the image chooser; on a denial it shows
            // a toast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                ImagePicker.getInstance().createImageChooser();
            } else {
                Toast.makeText(getContext(), "You are not able to pick photo from gallery",Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request codes other than these two are passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }


}
