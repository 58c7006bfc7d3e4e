/*
 * Turns a server-described smart button into an app action. handleEvents compares the button's
 * type (and, for action and server-action buttons, its action) case-insensitively against the tag
 * constants. The first match either pushes a screen through the source fragment, starts another
 * app through an Intent, calls the REST API and acts on its reply, or calls a method on the source
 * fragment chosen by its runtime type. The button sits in a static field that the constructor sets
 * and that handleEvents, the download path and adminRequestdownload read. Downloads go through
 * DownloadManager after a storage permission check; onComplete reports completion and
 * onRequestPermissionsResult retries after a grant. openAccessCodeDialog shows a server hint whose
 * listed buttons come back through SmartButtonDialogClick, and each one runs in a fresh handler.
 */
package com.quadazo.brambleton.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.SmartbuttonDialogAdapter;
import com.quadazo.brambleton.fragment.BaseFragment;
import com.quadazo.brambleton.fragment.CalenderFragmentSingle;
import com.quadazo.brambleton.fragment.ChatFragment;
import com.quadazo.brambleton.fragment.EventDetailFragment;
import com.quadazo.brambleton.fragment.ImageGalleryFragment;
import com.quadazo.brambleton.fragment.MyRanchLifeFragment;
import com.quadazo.brambleton.fragment.PADetailsFragment;
import com.quadazo.brambleton.fragment.PaymentFragment;
import com.quadazo.brambleton.fragment.RecurringDetailFragment;
import com.quadazo.brambleton.fragment.RecurringFragment;
import com.quadazo.brambleton.fragment.RecurringSearchFragment;
import com.quadazo.brambleton.fragment.ZendeskFragment;
import com.quadazo.brambleton.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.brambleton.interfaces.SmartButtonDialogClickHandler;
import com.quadazo.brambleton.model.ChatModel;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.model.Resource;
import com.quadazo.brambleton.model.SingleEventResponse;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.model.ZendeskActionModel;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.ui.CustomFonts.TextViewExtraBold;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SmartButtonDialogClickHandler so openAccessCodeDialog can hand this handler to
 * SmartbuttonDialogAdapter as the target for taps on the buttons it lists. Nearly every path casts
 * mContext to MainActivity, so a handler needs a MainActivity context to do anything beyond the
 * intent-based branches. The screens it opens are all placed through sourceFragment or
 * MainActivity's fragment manager.
 */
public class SmartButtonEventHandler implements SmartButtonDialogClickHandler {
    /**
     * Every handler shares this one static field, and each constructor call overwrites it.
     * MainActivity reads it to retry a download once storage is granted. handleEvents and
     * adminRequestdownload read it once when they run, so their pending callbacks keep that
     * button even if a handler is built in the meantime (for example from SmartButtonDialogClick).
     */
    public static SmartButtonModel.SmartButton smartButtonModel;
    /**
     * Button type values. handleEvents compares getType() against these with equalsIgnoreCase, so
     * a server value in any letter case matches, and only the first matching branch in the chain
     * runs.
     */
    public static String TAG_CLUB = "smart-button:club";
    public static String TAG_ADMIN_REQUEST = "smart-button:admin-request";
    public static String TAG_PLACE = "smart-button:place";
    public static String TAG_BUTTON_MENU = "smart-button:menu";
    public static String TAG_BUTTON_ACTION = "smart-button:action";
    public static String TAG_BUTTON_FILE_DOWNLOAD= "smart-button:file-download";
    public static String TAG_SMART_BUTTON = "TAG_SMART_BUTTON";
    public static String TAG_BUTTON_USER_TEXT = "smart-button:user-text";

    public static String TAG_EVENT = "smart-button:event";
    public static String TAG_URL = "smart-button:url";
    public static String TAG_CALL = "smart-button:phone";
    public static String TAG_EMAIL = "smart-button:email";
    public static String TAG_TEXT_MESSAGE = "smart-button:text-message";
    public static String TAG_GALLERY = "smart-button:gallery";
    public static String TAG_PAYMENT = "smart-button:payment";
    public static String TAG_PLACE_RESERVATION = "smart-button:place-reservation";
    public static String TAG_EVENT_RESERVATION = "smart-button:event-reservation";
    public static String TAG_GUEST_EXPERIANCE = "smart-button:guest-experience";
    public static String TAG_EVENT_LISTING = "smart-button:event-listing";
    public static String TAG_FORM_REQUEST = "smart-button:form";
    public static String TAG_AR = "smart-button:augmented-reality";
    public static String TAG_MENU_SET = "smart-button:menu-set";
    public static String TAG_MENU_SEARCH = "smart-button:search";
    /**
     * Action values for server-action buttons that carry params. Either one sends the params to
     * postAccessCodeParams and shows the returned hint in openAccessCodeDialog; any other action
     * with params opens a ZendeskFragment instead.
     */
    public static String TAG_MODELHOME_ACCESSCODE = "model-home:access-code";
    public static String TAG_MODELHOME_LEAVE = "model-home:leave";
    /**
     * For this type the button's getAction() value is posted to the API. Whether params are
     * present, and whether the action is one of the two model-home values, decides which endpoint
     * is called and which screen follows.
     */
    public static String TAG_SERVER_ACTION = "smart-button:server-action";
    /**
     * Request code that DownloadFile sends with its storage permission request and that
     * onRequestPermissionsResult matches before retrying the download.
     */
    public static int REQUESTCODE_FILEDOWNLOAD = 111;

    /**
     * Action values checked in the smart-button:action branch. Three of them (enroll, interested
     * and interested cancel) are also passed unchanged to RecurringDetailFragment.subscribeCall as
     * its argument.
     */
    public static String TAG_EVENT_TYPE_RESERVE = "event:reserve";
    public static String TAG_EVENT_TYPE_RESERVE_CANCEL = "event:reserve:cancel";
    public static String TAG_EVENT_TYPE_ENROLL = "event:enroll";
    public static String TAG_EVENT_TYPE_INTERESTED = "event:interested";
    public static String TAG_EVENT_TYPE_INTERESTED_CANCEL = "event:interested:cancel";
    public static String TAG_EVENT_TYPE_DIRECTION = "event:directions";
    public static String TAG_EVENT_TYPE_CALENDER = "event:calendar";

    /**
     * Place, club and user-request actions, also compared case-insensitively against getAction()
     * in the smart-button:action branch. A place reserve and its cancel both reach
     * PADetailsFragment.reservePA.
     */
    public static String TAG_PLACE_TYPE_RESERVE = "place:reserve";
    public static String TAG_PLACE_TYPE_RESERVE_CANCEL = "place:reserve:cancel";
    public static String TAG_CLUB_TYPE_ENROLL = "club:enroll";
    public static String TAG_CLUB_TYPE_ENROLL_CANCEL = "club:enroll:cancel";
    public static String TAG_USER_REQUEST_CANCEL = "user-request:cancel";


    /**
     * Log tag. The class name is only a default, because the constructor overwrites it with the
     * caller's tag. handleEvents writes one Log.i line with it after each dispatch.
     */
    private String TAG = SmartButtonEventHandler.class.getSimpleName();
    /**
     * Fragment the handler acts through. New screens are pushed via its post and pushFragment, it
     * becomes the target fragment of pushed detail screens, and its runtime type decides which
     * method an action button calls.
     */
    public BaseFragment sourceFragment;
    /**
     * Id returned by the last DownloadManager.enqueue from this handler. It is null until then,
     * and onComplete ignores completion broadcasts while it is null or differs from the broadcast
     * id.
     */
    Long downloadID;
    /**
     * Context supplied by the caller. It is cast to MainActivity for fragment managers, indicators
     * and API callbacks, and to Activity for the permission request, so it must be the main
     * activity.
     */
    private Context mContext;

    /**
     * The tag replaces the log tag, and sourceFragment fixes where each screen this handler opens
     * is pushed. No work starts until handleEvents is called.
     */
    public SmartButtonEventHandler(String tag, Context mContext, SmartButtonModel.SmartButton smartButtonModel, BaseFragment sourceFragment) {
        this.TAG = tag;
        this.mContext = mContext;
        SmartButtonEventHandler.smartButtonModel = smartButtonModel;
        this.sourceFragment = sourceFragment;
    }

    public void handleEvents() {
        final SmartButtonModel.SmartButton smartButtonModel = SmartButtonEventHandler.smartButtonModel;
        // A null button, or a null or empty type, skips the whole dispatch, including the closing
        // log line. A type that matches no tag below produces only that log line.
        if (!(smartButtonModel == null)&&!TextUtils.isEmpty(smartButtonModel.getType())) {
            // Place reservation fetches the place first. getPlaceId() must parse as an int, or
            // Integer.parseInt throws NumberFormatException before any request is made.
            if (smartButtonModel.getType().equalsIgnoreCase(TAG_PLACE_RESERVATION)) {

                ApiInterface apiService =
                        ApiClient.getClient().create(ApiInterface.class);

                apiService.getSingleParkDetails(Integer.parseInt(smartButtonModel.getPlaceId()))
                        .enqueue(new ApiCallback<JsonObject>((MainActivity) mContext) {
                            @Override
                            public void onSuccess(JsonObject res) {
                                // The reply's place object becomes an OPA. Its open_periods object
                                // is turned into closeTimeHashMap by CommonUtils.getOpenCloseMap
                                // and assigned before GetCloseDaysList runs on the same object.
                                JsonObject placeObj = res.getAsJsonObject("place");
                                OPA data = new Gson().fromJson(placeObj, OPA.class);
                                hideLgoTitle();
                                data.closeTimeHashMap = CommonUtils.getOpenCloseMap(placeObj.getAsJsonObject("open_periods"));
                                ArrayList<String> closeList = data.GetCloseDaysList();
                                Fragment calenderFragment = CalenderFragmentSingle.newInstance();
                                // CalenderFragmentSingle receives the place under data, the place
                                // id as a string under id, and the list from GetCloseDaysList
                                // under days.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("data", data);
                                bundle.putString("id", "" + smartButtonModel.getPlaceId());
                                bundle.putSerializable("days", closeList);
                                calenderFragment.setArguments(bundle);
                                // Hides the source fragment and replaces the container whose id
                                // getFullContainerId returns, in one transaction added to the back
                                // stack, so Back reverses both steps and shows the source again.
                                // getClass() here is the anonymous callback class, so the back
                                // stack entry is named after that class, not after this handler.
                                FragmentTransaction fragmentTransaction = ((MainActivity) mContext).getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.hide(sourceFragment);
                                fragmentTransaction.replace(((MainActivity) mContext).getFullContainerId(), calenderFragment, calenderFragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(getClass().getSimpleName());
                                fragmentTransaction.commit();

                            }
                        });

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_PLACE)) {
                hideLgoTitle();
                // Place and club screens both use PADetailsFragment with a numeric id and a
                // heading string from resources. They differ only in where the id comes from, the
                // heading and the target request code: 1 here, 2 for clubs.
                Fragment paDetailsFragment = PADetailsFragment.newInstance(Integer.parseInt(smartButtonModel.getPlaceId()), mContext.getResources().getString(R.string.parks_amp_amenities));
                paDetailsFragment.setTargetFragment(sourceFragment, 1);
                // The push runs inside a Runnable handed to sourceFragment.post rather than being
                // called directly; most screen pushes in this class follow the same pattern.
                sourceFragment.post(new Runnable() { @Override public void run() { sourceFragment.pushFragment(paDetailsFragment); } });
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT)) {
                hideLgoTitle();
                Fragment eventDetailFragment = EventDetailFragment.newInstance(smartButtonModel.getEventId());
                eventDetailFragment.setTargetFragment(sourceFragment, 1);
                sourceFragment.post(new Runnable() { @Override public void run() { sourceFragment.pushFragment(eventDetailFragment); } });
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_GUEST_EXPERIANCE)) {
                // Guest experience opens no screen. A MyRanchLifeFragment source calls
                // getMineEvents with the id, and any other source asks MainActivity to refresh
                // with it.
                if (sourceFragment instanceof MyRanchLifeFragment)
                    ((MyRanchLifeFragment) sourceFragment).getMineEvents(smartButtonModel.getGuestExperianceID());
                else
                    ((MainActivity) mContext).refresh(smartButtonModel.getGuestExperianceID());
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_GALLERY)) {
                hideLgoTitle();
                // The gallery screen gets the button's images and title directly, with no network
                // call.
                Fragment imageFragment = ImageGalleryFragment.newInstance(smartButtonModel.getImages(), smartButtonModel.getTitle());
                imageFragment.setTargetFragment(sourceFragment, 1);

                sourceFragment.post(new Runnable() { @Override public void run() { sourceFragment.pushFragment(imageFragment); } });

            }else if (smartButtonModel.getType().equalsIgnoreCase(TAG_MENU_SET)) {
                hideLgoTitle();
                // Menu-set, search, admin-request and form buttons share one flow. If the button
                // already carries a user request, its id opens ChatFragment at once; otherwise a
                // POST of the button id creates one and the reply's id is used.
                if (smartButtonModel.getUserRequest() != null) {
                    Fragment userRequestFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                    sourceFragment.post(new Runnable() { @Override public void run() {  sourceFragment.pushFragment(userRequestFragment,true);  } });

                } else {
                    // The progress indicator runs only on the network path; the branch above,
                    // which reuses an existing request, shows none.
                    showProgressIndicator();
                    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                    apiService.doUserRequests(
                            jsonObject
                    )
                            .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                                @Override
                                public void onSuccess(ChatModel res) {
                                    // A null reply opens nothing. res.getUserRequest() is
                                    // dereferenced without its own check, so the reply must
                                    // include a user request. When must_reload is set,
                                    // ChatFragment gets an extra true argument ahead of type,
                                    // respondable and show_back; otherwise the four-argument
                                    // factory is used.
                                    if (res != null && res.getUserRequest().getId() !=null){
                                        Fragment userRequestFragment;
                                        if(res.getMust_reload())
                                        userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),true,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        else
                                        userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        // The chat screens opened from a user request and the
                                        // ZendeskFragment screens use the two-argument
                                        // pushFragment with true. Detail, gallery, listing and
                                        // button-menu screens use the one-argument form.
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(userRequestFragment, true);
                                            }
                                        });

                                    }
                                }
                            });
                }
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_AR)) {

                // Writes the button's radius into the static AppuntaConstants.MAX_DISTANCE before
                // starting augmented reality. Being static, the value stays until another
                // augmented-reality button overwrites it.
                AppuntaConstants.MAX_DISTANCE = smartButtonModel.getRadius();
                ((MainActivity) mContext).startAugmentedReality();

            }else if (smartButtonModel.getType().equalsIgnoreCase(TAG_MENU_SEARCH)) {
                hideLgoTitle();
                // Search buttons follow the menu-set flow exactly: reuse the attached user
                // request, or create one from the button id and open the returned one.
                if (smartButtonModel.getUserRequest() != null) {
                    Fragment userRequestFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                    sourceFragment.post(new Runnable() { @Override public void run() {  sourceFragment.pushFragment(userRequestFragment,true);  } });

                } else {
                    showProgressIndicator();
                    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                    apiService.doUserRequests(
                            jsonObject
                    )
                            .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                                @Override
                                public void onSuccess(ChatModel res) {
                                    if (res != null && res.getUserRequest().getId() !=null){
                                        Fragment userRequestFragment;
                                        // must_reload picks the ChatFragment factory overload by
                                        // the same rule as in the menu-set callback.
                                        if(res.getMust_reload())
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),true,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        else
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(userRequestFragment, true);
                                            }
                                        });

                                    }
                                }
                            });
                }
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_CLUB)) {
                hideLgoTitle();
                // The club id must parse as an int, like the place id. The club heading string and
                // request code 2 are what set this branch apart from the place branch.
                Fragment paDetailsFragment = PADetailsFragment.newInstance(Integer.parseInt(smartButtonModel.getClubId()), mContext.getResources().getString(R.string.clubs));
                paDetailsFragment.setTargetFragment(sourceFragment, 2);
                sourceFragment.post(new Runnable() { @Override public void run() { sourceFragment.pushFragment(paDetailsFragment); } });

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_SERVER_ACTION)) {
                // Server actions without params post only the action name through postZendesk and
                // open ZendeskFragment with the reply. A null reply opens nothing.
                if(smartButtonModel.getParams() == null ) {
                    showProgressIndicator();
                    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                    apiService.postZendesk(smartButtonModel.getAction())
                            .enqueue(new ApiCallback<ZendeskActionModel>((MainActivity) mContext) {
                                @Override
                                public void onSuccess(ZendeskActionModel res) {
                                    if (res != null) {
                                        Fragment userRequestFragment = ZendeskFragment.newInstance(res, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(userRequestFragment, true);
                                            }
                                        });
                                    }
                                }
                            });
                }
                else
                {
                    // With params, only the two model-home actions go to postAccessCodeParams and
                    // end in the access-code dialog. Any other action goes to
                    // postZendeskWithParams and opens ZendeskFragment, as the no-params path does.
                    if(smartButtonModel.getAction().equalsIgnoreCase(TAG_MODELHOME_ACCESSCODE) || smartButtonModel.getAction().equalsIgnoreCase(TAG_MODELHOME_LEAVE)) {
                        showProgressIndicator();
                        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                        final Gson gson = new Gson();
                        // Gson serializes the params object and parses it back as a JsonObject, so
                        // whatever type getParams() returns is sent as its JSON form in the
                        // request body.
                        JsonObject jsonObject = gson.fromJson(gson.toJson(smartButtonModel.getParams()), JsonObject.class);

                        apiService.postAccessCodeParams(smartButtonModel.getAction(), jsonObject)
                                .enqueue(new ApiCallback<SmartButtonModel.Hint>((MainActivity) mContext) {
                                    @Override
                                    public void onSuccess(SmartButtonModel.Hint res) {
                                        if (res != null) {
                                            // The hint reply fills openAccessCodeDialog; a null
                                            // reply shows no dialog.
                                            openAccessCodeDialog(res);
                                        }
                                    }
                                });
                    }
                    else {
                            showProgressIndicator();
                            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                            final Gson gson = new Gson();
                            JsonObject jsonObject = gson.fromJson(gson.toJson(smartButtonModel.getParams()), JsonObject.class);
                            apiService.postZendeskWithParams(smartButtonModel.getAction(), jsonObject)
                                    .enqueue(new ApiCallback<ZendeskActionModel>((MainActivity) mContext) {
                                        @Override
                                        public void onSuccess(ZendeskActionModel res) {
                                            if (res != null) {
                                                Fragment userRequestFragment = ZendeskFragment.newInstance(res, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back());
                                                sourceFragment.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sourceFragment.pushFragment(userRequestFragment, true);
                                                    }
                                                });
                                            }
                                        }
                                    });
                    }

                }

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_CALL)) {

                // ACTION_DIAL opens the dialer with the number filled in and leaves the call to
                // the user, so no call permission is involved. The number is appended to tel:
                // without encoding.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + smartButtonModel.getPhone()));
                mContext.startActivity(callIntent);
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EMAIL)) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Address and subject are URI-encoded before being joined into a mailto: URI, so
                // spaces or ampersands in the title can't split the query. The button title also
                // serves as the chooser heading.
                intent.setData(Uri.parse("mailto:" + Uri.encode(smartButtonModel.getEmail()) + "?subject=" + Uri.encode(smartButtonModel.getTitle())));
                mContext.startActivity(Intent.createChooser(intent, smartButtonModel.getTitle()));

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_URL)) {

                Intent intent;
                // startActivity throws when no installed app can handle the URI. The broad catch
                // turns that, or any other failure while parsing or starting, into a short toast
                // plus a stack trace.
                try {
                    Uri uriUrl = Uri.parse(smartButtonModel.getUrl());
                    intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "No application found to open url", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_TEXT_MESSAGE)) {

                // The sms: URI carries the phone number, and an empty sms_body extra is attached
                // alongside it.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:" + smartButtonModel.getPhone()));
                sendIntent.putExtra("sms_body", "");
                mContext.startActivity(sendIntent);
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_PAYMENT)) {

                // Payment shows PaymentFragment as a dialog for the button's amount, and
                // getAmount() must parse as an int. Confirming in that dialog calls
                // payWithSmartbutton with the button id, which posts the payment request.
                PaymentFragment paymentFragment = PaymentFragment.newInstance();
                paymentFragment.setAmount(Integer.parseInt(smartButtonModel.getAmount()));
                paymentFragment.setSmartbuttondialog(true);
                paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        payWithSmartbutton(String.valueOf(smartButtonModel.getId()));
                    }
                });
                paymentFragment.show(((MainActivity) mContext).getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
            }   else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT_RESERVATION)) {
                // Event reservation fetches the event before deciding anything. A reply with no
                // event does nothing further.
                showProgressIndicator();
                ApiInterface apiService =
                        ApiClient.getClient().create(ApiInterface.class);

                apiService.getSingleEventDetails(smartButtonModel.getEventId())
                        .enqueue(new ApiCallback<SingleEventResponse>((MainActivity) mContext) {
                            @Override
                            public void onSuccess(SingleEventResponse res) {
                                if (res != null && res.events != null) {
                                    Event data = res.events;
                                    // Each outer pass removes at most one resource whose cateogry
                                    // equals icon, ignoring case: the inner scan finds the first
                                    // one, copies its file to iconPath, removes it and breaks. The
                                    // outer bound is re-read as the list shrinks. For [icon A,
                                    // image B, icon C], pass 0 takes A; pass 1 sees size 2 and
                                    // takes C; pass 2 stops at size 1, leaving [B] with iconPath
                                    // C.
                                    for (int i = 0; i < data.resources.size(); i++) {
                                        for (int j = 0; j < data.resources.size(); j++) {
                                            Resource resourceItem = data.resources.get(j);
                                            if (resourceItem.cateogry.equalsIgnoreCase("icon")) {
                                                data.iconPath = resourceItem.file;
                                                data.resources.remove(resourceItem);
                                                break;
                                            }
                                        }
                                    }
                                    // With an occurrence id, the reply opens
                                    // RecurringSearchFragment for that occurrence and event.
                                    // Without one, an EventDetailFragment source runs its own
                                    // reserveEvent and ignores the fetched event, a
                                    // MyRanchLifeFragment source goes through this class's
                                    // reserveEvent with it, and any other source does nothing
                                    // further.
                                    if (!TextUtils.isEmpty(smartButtonModel.getOccurrenceId())) {
                                        hideLgoTitle();

                                        Fragment recurringSearchFragment =RecurringSearchFragment.newInstance(smartButtonModel.getOccurrenceId(),"",smartButtonModel.getEventId(),data);
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(recurringSearchFragment);
                                            }
                                        });

                                    } else {
                                        if (sourceFragment instanceof EventDetailFragment)
                                            ((EventDetailFragment) sourceFragment).reserveEvent();
                                        else if (sourceFragment instanceof MyRanchLifeFragment)
                                            reserveEvent(data);
                                    }
                                }
                            }
                        });
            }
            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT_LISTING)) {
                hideLgoTitle();
                // Event listing passes the whole button to RecurringFragment together with the
                // list type string from resources. No request is made here.
                Fragment recurringFragment = RecurringFragment.newInstance(mContext.getString(R.string.str_type_event_list),smartButtonModel);
                sourceFragment.post(new Runnable() {
                    @Override
                    public void run() {
                        sourceFragment.pushFragment(recurringFragment);
                    }
                });
            }
            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_ADMIN_REQUEST)) {

                hideLgoTitle();
                // Admin requests use the same reuse-or-create chat flow as menu-set buttons, with
                // the same must_reload rule for the new chat.
                if (smartButtonModel.getUserRequest() != null) {
                    Fragment userRequestFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                    sourceFragment.post(new Runnable() { @Override public void run() {  sourceFragment.pushFragment(userRequestFragment,true); } });

                } else {
                    showProgressIndicator();
                    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                    apiService.doUserRequests(
                            jsonObject
                    )
                            .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                                @Override
                                public void onSuccess(ChatModel res) {
                                    if (res != null && res.getUserRequest().getId() !=null){
                                        Fragment userRequestFragment;
                                        if(res.getMust_reload())
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),true,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        else
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(userRequestFragment, true);
                                            }
                                        });

                                    }
                                }

                            });

                }
            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_FORM_REQUEST)) {
                // Form buttons also reuse the attached user request, or create one through
                // doUserRequests and open the chat it returns.
                hideLgoTitle();
                if (smartButtonModel.getUserRequest() != null) {
                    Fragment userRequestFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                    sourceFragment.post(new Runnable() { @Override public void run() {  sourceFragment.pushFragment(userRequestFragment,true);  } });

                } else {
                    showProgressIndicator();
                    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                    apiService.doUserRequests(
                            jsonObject
                    )
                            .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                                @Override
                                public void onSuccess(ChatModel res) {
                                    if (res != null && res.getUserRequest().getId() !=null){
                                        Fragment userRequestFragment;
                                        if(res.getMust_reload())
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),true,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        else
                                            userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(userRequestFragment, true);
                                            }
                                        });

                                    }
                                }
                            });
                }
            }

            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_MENU)) {
                hideLgoTitle();
                // Button menus open ChatFragment with an empty id and the button itself. They use
                // the one-argument pushFragment, unlike the chats opened from a user request.
                Fragment chatFragment = ChatFragment.newInstance("", smartButtonModel,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                sourceFragment.post(new Runnable() { @Override public void run() {  sourceFragment.pushFragment(chatFragment);  } });
            }
            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_ACTION)) {
               hideLgoTitle();
               // Action buttons act only when getAction() is non-empty. Each action then calls a
               // method on sourceFragment chosen by its runtime type, and a source of any unlisted
               // type makes the tap do nothing.
               if(!TextUtils.isEmpty(smartButtonModel.getAction())){
                   // Reserve and reserve-cancel both call the same reserveEvent on an
                   // EventDetailFragment or RecurringDetailFragment, and neither call passes which
                   // of the two was tapped.
                   if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_RESERVE))
                   {
                       if (sourceFragment instanceof EventDetailFragment)
                           ((EventDetailFragment) sourceFragment).reserveEvent();
                       else if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).reserveEvent();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_RESERVE_CANCEL))
                   {
                       if (sourceFragment instanceof EventDetailFragment)
                           ((EventDetailFragment) sourceFragment).reserveEvent();
                       else if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).reserveEvent();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_ENROLL))
                   {
                       // Enroll and the two interest actions reach only a RecurringDetailFragment,
                       // passing the action tag itself to subscribeCall.
                       if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_ENROLL);
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_INTERESTED))
                   {


                       if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_INTERESTED);

                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_INTERESTED_CANCEL))
                   {


                       if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_INTERESTED_CANCEL);

                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_DIRECTION))
                   {
                       // Directions work from event, recurring and place detail sources, each
                       // through its own openGoogleMap.
                       if (sourceFragment instanceof EventDetailFragment)
                           ((EventDetailFragment) sourceFragment).openGoogleMap();

                       else if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).openGoogleMap();
                       else if (sourceFragment instanceof PADetailsFragment)
                           ((PADetailsFragment) sourceFragment).openGoogleMap();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_CALENDER))
                   {
                       if (sourceFragment instanceof EventDetailFragment)
                           ((EventDetailFragment) sourceFragment).putInCalendar();
                       else if (sourceFragment instanceof RecurringDetailFragment)
                           ((RecurringDetailFragment) sourceFragment).putInCalendar();
                   }

                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_PLACE_TYPE_RESERVE))
                   {
                       // Place reserve and its cancel both call reservePA without saying which was
                       // tapped, while club enroll and its cancel call separate methods.
                       if (sourceFragment instanceof PADetailsFragment)
                           ((PADetailsFragment) sourceFragment).reservePA();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_PLACE_TYPE_RESERVE_CANCEL))
                   {
                       if (sourceFragment instanceof PADetailsFragment)
                           ((PADetailsFragment) sourceFragment).reservePA();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_CLUB_TYPE_ENROLL))
                   {
                       if (sourceFragment instanceof PADetailsFragment)
                           ((PADetailsFragment) sourceFragment).enrollClub();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_CLUB_TYPE_ENROLL_CANCEL))
                   {
                       if (sourceFragment instanceof PADetailsFragment)
                           ((PADetailsFragment) sourceFragment).cancelEnrollClub();
                   }
                   else if(smartButtonModel.getAction().equalsIgnoreCase(TAG_USER_REQUEST_CANCEL))
                   {
                       // Cancelling a user request sends a PUT for the request id held in the
                       // static ChatFragment.userid, and only when the button is submittable. A
                       // must_reload reply calls retrieveData on the source after casting it to
                       // ChatFragment, so this action needs a chat screen as its source.
                       if(smartButtonModel.isSubmittable()) {
                           ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                           JsonObject jsonObject = new JsonObject();
                           jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                           apiService.putUserRequests(ChatFragment.userid,
                                   jsonObject
                           )
                                   .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                                       @Override
                                       public void onSuccess(ChatModel res) {
                                           if (res != null && res.getMust_reload() ==true){
                                               ((ChatFragment)sourceFragment).retrieveData();
                                           }
                                       }
                                   });
                       }
                   }

               }
            }

            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_USER_TEXT)) {

             // User-text buttons send the same PUT as a request cancel but reload with
             // retrieveData(true), again casting the source to ChatFragment. Buttons that are not
             // submittable do nothing.
             if(smartButtonModel.isSubmittable()) {
                 ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

                 JsonObject jsonObject = new JsonObject();
                 jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


                 apiService.putUserRequests(ChatFragment.userid,
                         jsonObject
                 )
                         .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                             @Override
                             public void onSuccess(ChatModel res) {
                                 if (res != null && res.getMust_reload() ==true){
                                     ((ChatFragment)sourceFragment).retrieveData(true);
                                 }
                             }
                         });
             }
            }

            else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_FILE_DOWNLOAD)) {

                // Downloads go through DownloadFile, which may stop at a permission request and
                // resume later from onRequestPermissionsResult.
                DownloadFile();

            }


            // Logs the title and type after whichever branch ran. Asynchronous branches log before
            // their replies arrive.
            Log.i(TAG, "handleEvents: " + smartButtonModel.getTitle() + " = " + smartButtonModel.getType());
        }//end if null
    }

    /**
     * Posts {smart_button_id} to performPayment and reads the raw body as JSON. A payment.status
     * of succeeded, in any letter case, shows the success toast, and any other status shows the
     * failure toast. A body without a payment object or a status throws JSONException, which is
     * logged and shows no toast.
     */
    private void payWithSmartbutton(String smartButtonId) {
        MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.startIndicator();
        JsonObject params = new JsonObject();
        params.addProperty("smart_button_id", smartButtonId);
        ApiClient.getClient().create(ApiInterface.class).performPayment(params)
                .enqueue(new ApiCallback<ResponseBody>(mainActivity) {
                    @Override
                    public void onSuccess(ResponseBody res) {
                        try {
                            // res.string() reads the whole body in one go; a read failure lands in
                            // the IOException catch.
                            JSONObject jObject = new JSONObject(res.string());
                            JSONObject jsonObject = jObject.getJSONObject("payment");
                            if (jsonObject.getString("status").equalsIgnoreCase("succeeded"))
                                Toast.makeText(mainActivity, "Payment is succeeded", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(mainActivity, "Payment is failure", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Chooses one outcome for a fetched event, checked in a fixed order: ticket link, fully
     * reserved, unclaimed offer, payment, cancel, reserve. An event with a null id gets none of
     * them.
     */
    private void reserveEvent(Event event) {
        if (event.id != null) {
            String ticketURL = event.browserUrl;
            boolean isReservation = event.isReservation ;
            // Null counts become 0, and a 0 turns the full check off. For max 10 and current 10
            // the difference 0 is under 1, so the full toast shows; for max 10 and current 0 the
            // check is skipped because current is 0.
            int maxReservation = event.maxReservation != null ? event.maxReservation : 0;
            int currentReservation = event.currentReservation != null ? event.currentReservation : 0;
            final int reservationLeft = event.reservationsLeft != null ? event.reservationsLeft : 0;

            if(!TextUtils.isEmpty(ticketURL)  && !isReservation) {
                if (!ticketURL.contains("http"))
                    ticketURL = "http://" + ticketURL;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketURL));
                mContext.startActivity(browserIntent);
            }else if (maxReservation != 0 && currentReservation != 0 && maxReservation - currentReservation < 1)
                Toast.makeText(mContext, "Sorry, Event is fully reserved", Toast.LENGTH_LONG).show();
            else if (event.category.equalsIgnoreCase("offer") && event.relationship != null &&
                    event.relationship.isClaimed != null && !event.relationship.isClaimed &&
                    event.relationship.getIsReserved() != null && !event.relationship.getIsReserved())
                claimOffer(event);
            else {
                // Reached only when no link, full event or claimable offer applied. The offer test
                // above calls equalsIgnoreCase on event.category, so the category must be non-null
                // to get this far. A null isPayment or isPaid counts as false.
                boolean isPayment = event.isPayment != null ? event.isPayment : false;
                boolean isPaid = event.relationship != null && event.relationship.isPaid != null ? event.relationship.isPaid : false;
                // Payment comes first when the event needs it, the amount is non-zero and the
                // relationship is not marked paid; confirming the payment dialog continues to
                // reserve. Otherwise an event already reserved is cancelled, and anything else is
                // reserved.
                if (isPayment && event.amount != 0 && !isPaid) {//payment dialog show
                    PaymentFragment paymentFragment = PaymentFragment.newInstance();
                    paymentFragment.setAmount(event.amount);
                    paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                        @Override
                        public void onClick() {
                            reserve(event);
                        }
                    });
                    paymentFragment.show(((MainActivity) mContext).getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
                } else if (event.relationship != null && Boolean.TRUE.equals(event.relationship.getIsReserved()))
                    cancel(event);
                else {
                    reserve(event);
                }
            }
        }
    }

    /**
     * Posts the cancel for the event id. When the reply has an event, it shows a toast based on
     * that event's updated reserved flag.
     */
    private void cancel(Event event) {
        final MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.startIndicator();
        ApiClient.getClient().create(ApiInterface.class).cancelEvent(String.valueOf(event.id))
                .enqueue(new ApiCallback<SingleEventResponse>(mainActivity) {
                    @Override
                    public void onSuccess(SingleEventResponse res) {
                        if (res.events != null) {
                            showConfirmationMessage(res.events);
                        }
                    }
                });
    }

    private void reserve(final Event data)
    {

        // Opens RecurringSearchFragment for the event with no server call here. The event id goes,
        // as a string, where handleEvents passes the occurrence id, and again as the event id.
        Fragment recurringSearchFragment =RecurringSearchFragment.newInstance(""+data.id,"",data.id,data);
        sourceFragment.post(new Runnable() {
            @Override
            public void run() {
                sourceFragment.pushFragment(recurringSearchFragment);
            }
        });

    }

    private void claimOffer(final Event event) {
        final MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.startIndicator();
        // Claims the offer by event id. A reply without an event shows no thanks toast.
        ApiClient.getClient().create(ApiInterface.class).claimOffer(event.id)
                .enqueue(new ApiCallback<SingleEventResponse>(mainActivity) {
                    @Override
                    public void onSuccess(SingleEventResponse res) {
                        if (res.events != null) {
                            Toast.makeText(mContext, "Thank you for claiming this offer", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * A reply event without a relationship shows nothing. A reserved flag that is null or false
     * reads as canceled.
     */
    private void showConfirmationMessage(Event event) {
        if (event.relationship != null) {
            if (Boolean.TRUE.equals(event.relationship.getIsReserved()))
                Toast.makeText(mContext, "Your reservation is confirmed", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(mContext, "Reservation is canceled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns MainActivity's logo title off. It is called at the start of most branches that open a
     * screen, and of the action branch.
     */
    private void hideLgoTitle() {
        ((MainActivity) mContext).showLogoTitle(false);
    }

    /**
     * Starts MainActivity's progress indicator ahead of network requests. payWithSmartbutton,
     * cancel and claimOffer call startIndicator on the activity directly instead.
     */
    private void showProgressIndicator() {
        ((MainActivity) mContext).startIndicator();
    }


    /**
     * docs/report.pdf gives pdf. v1.2/readme gives an empty string, because its last dot comes
     * before the last slash.
     */
    public String extension(String url) {
        int dotPos = url.lastIndexOf(".");
        // A dot before the last slash (in the host or a folder) starts no extension.
        return dotPos > url.lastIndexOf("/") ? url.substring(dotPos+1) : "";
    }

    /**
     * Takes the text after the last slash, up to the extension's dot, or to the end when there is
     * no extension. docs/report.pdf gives report and v1.2/readme gives readme; with no slash at
     * all, lastIndexOf returns -1 and the name starts at index 0.
     */
    public String filename(String url) {

        int dotPos = url.lastIndexOf(".");
        return url.substring(url.lastIndexOf("/")+1, dotPos > url.lastIndexOf("/") ? dotPos : url.length());
    }

    /**
     * On Android M and above without storage permission, only a request with
     * REQUESTCODE_FILEDOWNLOAD is sent and nothing downloads yet. Below M, and whenever the
     * permission is held, the same download steps run.
     */
    public void DownloadFile()
    {

        if (ActivityCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_FILEDOWNLOAD);
            }
            else {

                // The completion receiver is registered on each download start; onComplete
                // unregisters it on a matching completion.
                mContext.registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri fileUri = Uri.parse(smartButtonModel.getFileUrl());
                DownloadManager.Request request = new DownloadManager.Request(fileUri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                // For docs/report.pdf the title and description read Downloading report.pdf. For a
                // URL with no extension they end in a bare dot, because the dot is always added.
                request.setTitle("Downloading "+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
                request.setDescription("Downloading "+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
                request.setVisibleInDownloadsUi(true);
                // Saves under the public Downloads directory, inside a RanchLife folder, with the
                // file name rebuilt from filename and extension.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/RanchLife/" + "/"+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
                request.allowScanningByMediaScanner();
                // The notification stays visible while downloading and after completion. The
                // enqueue id is kept so onComplete can recognise this download.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadID = dm.enqueue(request);

                Toast.makeText(mContext,"Download Started", Toast.LENGTH_SHORT).show();

                // Right after enqueueing, adminRequestdownload creates a user request for the
                // button and opens its chat, whether or not the download later finishes.
                adminRequestdownload();
            }


        }
        else {


            // Permission already held: the same request setup as the pre-M path, without asking
            // first.
            mContext.registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri fileUri = Uri.parse(smartButtonModel.getFileUrl());
            DownloadManager.Request request = new DownloadManager.Request(fileUri);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle("Downloading "+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
            request.setDescription("Downloading "+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/RanchLife/" + "/"+filename(smartButtonModel.getFileUrl())+"."+extension(smartButtonModel.getFileUrl()));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadID = dm.enqueue(request);

            Toast.makeText(mContext,"Download Started", Toast.LENGTH_SHORT).show();
            adminRequestdownload();
        }

    }


    /**
     * Matches only the id of the newest enqueued download. A completion for an earlier download
     * started by this handler shows no toast. Its completion unregisters the receiver.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the download id extra yields -1.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // downloadID is a boxed Long. The null check comes first because comparing it with the
            // primitive id unboxes it.
            if (downloadID!=null &&downloadID == id && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                Toast.makeText(mContext,"Download Completed", Toast.LENGTH_SHORT).show();
                mContext.unregisterReceiver(this);
            }

        }
    };

    /**
     * Always creates a new user request for the button id, with no reuse of an attached one, and
     * opens its chat, choosing the ChatFragment overload by must_reload as handleEvents does.
     */
    public  void adminRequestdownload() {
        final SmartButtonModel.SmartButton smartButtonModel = SmartButtonEventHandler.smartButtonModel;
        hideLgoTitle();

        showProgressIndicator();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("smart_button_id", smartButtonModel.getId());


        apiService.doUserRequests(
                jsonObject
        )
                .enqueue(new ApiCallback<ChatModel>((MainActivity) mContext) {
                    @Override
                    public void onSuccess(ChatModel res) {
                        if (res != null && res.getUserRequest().getId() !=null){
                            Fragment userRequestFragment;
                            if(res.getMust_reload())
                                userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),true,smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                            else
                                userRequestFragment = ChatFragment.newInstance(String.valueOf(res.getUserRequest().getId()),smartButtonModel.getType(),smartButtonModel.isRespondable(),smartButtonModel.isShow_back());
                            sourceFragment.post(new Runnable() {
                                @Override
                                public void run() {
                                    sourceFragment.pushFragment(userRequestFragment, true);
                                }
                            });

                        }
                    }

                });
    }

    /**
     * Takes the activity's permission result. When the code matches, the first entry of
     * grantResults is read, so the array must hold at least one.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The download is retried only for REQUESTCODE_FILEDOWNLOAD with the first result granted.
        // The result is then rebroadcast locally whatever the request code was.
        if (requestCode == REQUESTCODE_FILEDOWNLOAD && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DownloadFile();
        }

        // The intent built by Intents.buildShareRequestPermissionsResult from the same three
        // arguments goes out through LocalBroadcastManager, which delivers only inside this app's
        // process.
        Intent intent = Intents.buildShareRequestPermissionsResult(requestCode, permissions, grantResults);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Shows a full-screen, non-cancelable dialog for a hint reply: a title, HTML content and a
     * list of smart buttons, each shown only when present and non-empty. A null hint hides all
     * three parts.
     */
    public void openAccessCodeDialog(SmartButtonModel.Hint dialogdata)
    {

        final Dialog dialog = new Dialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_access_code);


        // The window is stretched to match the screen in both directions and given the ARGB
        // background colour. FLAG_DIM_BEHIND is cleared, so the content behind is not darkened.
        WindowManager.LayoutParams lParams = dialog.getWindow().getAttributes();
        lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Back presses and outside taps don't close the dialog; in this class only iv_cancel
        // dismisses it.
        dialog.setCancelable(false);


        TextViewExtraBold tv_title = (TextViewExtraBold) dialog.findViewById(R.id.view_accesscode_dialog_item_tv_title);
        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.view_accesscode_dialog_item_iv_cancel);
        RecyclerView rv_smartbtn = (RecyclerView) dialog.findViewById(R.id.view_accesscode_dialog_item_rv_smartbtn);
        WebView wv = (WebView)dialog.findViewById(R.id.view_accesscode_dialog_item_wv);

        if(dialogdata != null && dialogdata.getUi_title()!=null && !dialogdata.getUi_title().equals(""))
        {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(dialogdata.getUi_title());
        }
        else
            tv_title.setVisibility(View.GONE);

        if(dialogdata!= null && dialogdata.getHtml_content()!=null && !dialogdata.getHtml_content().equals(""))
        {
            wv.setVisibility(View.VISIBLE);
            // loadData takes the HTML as a UTF-8 string with no base URL.
            wv.loadData(dialogdata.getHtml_content(), "text/html", "UTF-8");
        }
        else {
            wv.setVisibility(View.GONE);
        }

        if(dialogdata != null && dialogdata.getSmartButtons() !=null && dialogdata.getSmartButtons().size()>0 )
        {
            rv_smartbtn.setVisibility(View.VISIBLE);
            // The layout manager is built with FacebookSdk's application context rather than
            // mContext.
            LinearLayoutManager layoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext(),LinearLayoutManager.VERTICAL, false);
            rv_smartbtn.setLayoutManager(layoutManager);
            rv_smartbtn.setItemAnimator(new DefaultItemAnimator());
            rv_smartbtn.setNestedScrollingEnabled(false);
            // The adapter gets this handler as its click target and the dialog itself. Taps on
            // listed buttons come back in SmartButtonDialogClick.
            SmartbuttonDialogAdapter smartbuttonDialogAdapter = new SmartbuttonDialogAdapter(this,dialog);
            smartbuttonDialogAdapter.fillList(dialogdata.getSmartButtons());
            rv_smartbtn.setAdapter(smartbuttonDialogAdapter);

        }else
        {
            rv_smartbtn.setVisibility(View.GONE);
        }



        // Closing casts sourceFragment to PADetailsFragment and calls getSmartButton before
        // dismissing, so the dialog expects to have been opened from a place detail screen.
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PADetailsFragment)sourceFragment).getSmartButton();
                dialog.dismiss();
            }
        });

        dialog.show();

    }



    /**
     * Taps in the access-code dialog's list arrive here with the tapped button. The new handler
     * uses the MyRanchLifeFragment class name as its log tag and keeps this handler's context and
     * source fragment.
     */
    @Override
    public void SmartButtonDialogClick(SmartButtonModel.SmartButton smartButton) {
                    // Builds a fresh handler for the tapped button. Its constructor replaces the
                    // shared static button; callbacks this handler already queued keep their own.
                    new SmartButtonEventHandler(MyRanchLifeFragment.class.getSimpleName(), mContext, smartButton, sourceFragment).handleEvents();

    }

}
