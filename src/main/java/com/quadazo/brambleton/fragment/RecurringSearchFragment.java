/*
 * Lets a user build a reservation for an event or one of its occurrences: they search for other
 * users to bring as guests, set an anonymous guest counter and per-ticket-type counts, switch to a
 * confirmation list, then reserve, first through a PaymentFragment dialog when the event charges
 * and is not yet paid. The adapter shares unFollowingUsers (the rows on screen) and selectedUser
 * (the chosen guests) with the fragment. The header tap and the close icon move those lists
 * between a selection mode and a confirmation mode, tracked by isSelectUserView and isImageClose.
 * initCounter() must run after the adapter and the count views exist and before add_Tickets(),
 * because it sets the caps that add_Tickets() and changeCount() check, and ticket counts live in
 * the Event's TicketSetting objects that getAmount() and reserve() read back.
 */
package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.adapter.RecurringSearchAdapter;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.model.Event;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.model.FollowingUsersResponse;
import com.quadazo.brambleton.model.SingleEventResponse;
import com.quadazo.brambleton.model.TicketSetting;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.quadazo.brambleton.ui.CustomFonts.TextViewBold;
import com.quadazo.brambleton.ui.CustomFonts.TextViewRegular;
import com.quadazo.brambleton.ui.FullLengthListView;
import com.quadazo.brambleton.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;

/**
 * Fragment for selecting guests and tickets for an event reservation. Use the
 * {@link RecurringSearchFragment#newInstance} factory method to create an instance of this fragment.
 */
public class RecurringSearchFragment extends BaseFragment implements RecurringSearchAdapter.Listener {

    /**
     * Static, so every instance of this fragment shares them; initCounter() resets both each time
     * a view is created. totalCount holds a ticket tally kept by add_Tickets(), and maxAllowed
     * holds the spot cap that changeCount() checks.
     */
    public static int totalCount = 1;
    public static int maxAllowed = 0;
    /**
     * True while the screen shows search results for picking guests, false while it shows the
     * confirmation list; the header tap and the close icon each flip it.
     */
    boolean isSelectUserView = true;
    private EditText searchEditText;
    private FullLengthListView usersListView;
    private RecurringSearchAdapter recurringSearchAdapter;
    /**
     * Rows shown by the adapter: search results in selection mode. In confirmation mode they are
     * the current user, the selected guests, one row per ticket type and one row per extra
     * anonymous guest.
     */
    private ArrayList<FollowingUser> unFollowingUsers = new ArrayList<>();
    /**
     * Snapshot of the current user plus the selected guests, taken when the confirmation list is
     * built; getAmount() charges the default ticket price for each entry after the first.
     */
    private ArrayList<FollowingUser> userForAmount = new ArrayList<>();
    /**
     * Guests chosen in selection mode, handed to the adapter. Cleared when the confirmation list
     * is built, and refilled from it when the user goes back.
     */
    private ArrayList<FollowingUser> selectedUser = new ArrayList<>();
    private ImageView imgClose;
    private TextViewRegular textHeader;
    /**
     * True in selection mode, where the close icon leaves the fragment; false in confirmation
     * mode, where it returns to selection.
     */
    private boolean isImageClose = true;
    private TextViewRegular txtCount;
    private ImageView imgPlus, imgMinus;
    private RelativeLayout relCount;
    private View viewLine;
    private LinearLayout frame_container;
    /**
     * Anonymous spot counter that includes the reserving user; initCounter() sets it to 1. The
     * count shown is counterCount plus selectedUser.size().
     */
    private int counterCount = 0;
    /**
     * Reservations still open, read by initCounter(). It keeps its previous value, 0 on a new
     * instance, when the occurrence gives none.
     */
    private int remainReservation = 0;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Id from the first argument; it is matched against occurrence ids, sent to the user search
     * calls and used in the reservation path.
     */
    private String eventOrOccurrenceId;
    private String mParam2;
    private Event event;
    private UserPreferences preferences;

    /**
     * Only param1, param2 and the Event are stored in the arguments. The Event goes in as a
     * Serializable, so onCreate() can get it back from the Bundle.
     */
    public static RecurringSearchFragment newInstance(String param1, String param2, int position, Event mEvent) {
        RecurringSearchFragment fragment = new RecurringSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putSerializable(ARG_PARAM3, mEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The literal keys equal ARG_PARAM1 to ARG_PARAM3, so these reads match what
            // newInstance() wrote.
            eventOrOccurrenceId = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
            event = (Event) getArguments().getSerializable("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recurring_search, container, false);
    }

    /**
     * The host activity is cast to the app's FragmentActivity, so it must be one. The action bar
     * is hidden while the fragment is started and shown again in onStop().
     */
    @Override
    public void onStart() {
        super.onStart();
        setTitle("");
        ((FragmentActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((FragmentActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Recurring Search View");
        // The adapter is created before initCounter() because initCounter() calls
        // setSelectUserAllowed() on it. The count views below are looked up first for the same
        // reason, since initCounter() also writes txtCount.
        recurringSearchAdapter = new RecurringSearchAdapter(getContext(), unFollowingUsers, selectedUser, this, true);
        preferences = UserPreferences.getInstance();
        searchEditText = (EditText) view.findViewById(R.id.fragment_search_pa_edt_search);
        textHeader = (TextViewRegular) view.findViewById(R.id.fragment_recurring_search_confirm_reservation);
        imgClose = (ImageView) view.findViewById(R.id.fragment_recurring_search_cross);
        txtCount = view.findViewById(R.id.txtCount);
        imgPlus = view.findViewById(R.id.imgPlus);
        imgMinus = view.findViewById(R.id.imgMinus);
        relCount = view.findViewById(R.id.relCount);
        viewLine = view.findViewById(R.id.viewLine);
        frame_container = (LinearLayout) view.findViewById(R.id.frame_container_counts);

        // Runs before add_Tickets() below, which reads the maxAllowed and remainReservation values
        // set here.
        initCounter();
        usersListView = (FullLengthListView) view.findViewById(R.id.fragment_un_following_listview);
        usersListView.setAdapter(recurringSearchAdapter);

        if (event != null) {
            int allowed;
            // The ticket rows get the smaller of maxAllowed and remainReservation as their cap.
            // For example maxAllowed 10 and remainReservation 3 give 3, and a remainReservation
            // still at 0 gives 0.
            if (maxAllowed >= remainReservation) {
                allowed = remainReservation;
            } else {
                allowed = maxAllowed;
            }
            add_Tickets(event.getTicket_settings(), allowed);
        }
        imgClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In confirmation mode the close icon returns to selection instead of leaving; in
                // selection mode the back stack is popped.
                if (isImageClose == false) {
                    isImageClose = true;
                    textHeader.setText(getString(R.string.confirm_reservation));
                    searchEditText.setVisibility(View.VISIBLE);
                    recurringSearchAdapter.setIsConfirmed(true);

                    // Rebuilds the selected guests from the confirmation rows, keeping only rows
                    // with a non-null id other than the current user's, so the user's own row is
                    // left out.
                    selectedUser.clear();
                    for (int i = 0; i < unFollowingUsers.size(); i++) {
                        FollowingUser tempuser = unFollowingUsers.get(i);
                        if (tempuser.getId() != null) {
                            if (!tempuser.getId().equals(preferences.getUserId()))
                                selectedUser.add(tempuser);
                        }
                    }

                    // The list is emptied rather than refilled with search results, so no rows
                    // show until the next search.
                    unFollowingUsers.clear();
                    recurringSearchAdapter.notifyDataSetChanged();
                    isSelectUserView = !isSelectUserView;
                    relCount.setVisibility(View.GONE);
                    viewLine.setVisibility(View.GONE);
                    frame_container.setVisibility(View.VISIBLE);
                    // For example, counterCount 2 and three guests brought back show 5.
                    txtCount.setText(String.valueOf(counterCount + selectedUser.size()));

                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(true, true);
            }
        });

        imgMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(false, true);
            }
        });
        textHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectUserView) {// switch from the selection list to the confirmation list
                    try {
                        CommonUtils.hideSoftInput(getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (recurringSearchAdapter != null) {
                        preferences = UserPreferences.getInstance();
                        // The current user's own row is built from the stored profile and put at
                        // index 0 of both lists; reserve() later skips it by comparing ids.
                        FollowingUser user = new FollowingUser();
                        user.setConfirmed(true);
                        user.setFollowed(true);
                        user.setId(preferences.getUserId());
                        user.setFirstName(preferences.getName());
                        user.setLastName(preferences.getSurname());
                        user.setFollowers(preferences.getFollowers());
                        user.setPicture(preferences.getProfilePicture());
                        unFollowingUsers.clear();
                        userForAmount.clear();
                        // The chosen guests move from selectedUser into the shown rows and into
                        // userForAmount, and selectedUser is emptied, so in confirmation mode they
                        // exist only in those lists.
                        unFollowingUsers.addAll(selectedUser);
                        userForAmount.addAll(selectedUser);
                        selectedUser.clear();
                        unFollowingUsers.add(0, user);
                        userForAmount.add(0, user);
                        // One row per ticket type, with the type as its name and the ticket count
                        // held in its followers field.
                        for (int i = 0; i < event.getTicket_settings().size(); i++) {
                            FollowingUser m = new FollowingUser();
                            m.setFirstName(event.getTicket_settings().get(i).getType());
                            m.setLastName("");
                            m.setFollowers(event.getTicket_settings().get(i).getCount());
                            m.setFollowed(true);
                            m.setTicket(true);
                            unFollowingUsers.add(m);
                        }
                        // One Guest row for each counter spot past the user's own, marked by
                        // followers -1; for example counterCount 3 adds two. With two selected
                        // guests and two ticket types, the list then has 1 + 2 + 2 + 2 = 7 rows.
                        for (int i = 0; i < counterCount - 1; i++) {
                            FollowingUser m = new FollowingUser();
                            m.setFirstName("Guest");
                            m.setLastName("");
                            m.setFollowers(-1);
                            m.setFollowed(true);
                            unFollowingUsers.add(m);
                        }

                        // Enters confirmation mode: the close icon now leads back, the search box
                        // and counter views are hidden, and the next header tap reserves.
                        isImageClose = false;
                        searchEditText.setVisibility(View.GONE);
                        textHeader.setText("Confirm Reservation");
                        recurringSearchAdapter.setIsConfirmed(false);
                        recurringSearchAdapter.notifyDataSetChanged();
                        relCount.setVisibility(View.GONE);
                        frame_container.setVisibility(View.GONE);
                        viewLine.setVisibility(View.GONE);
                        isSelectUserView = !isSelectUserView;
                    }
                } else { // confirmation list: pay first if required, then reserve

                    try {
                        CommonUtils.hideSoftInput(getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Payment is asked for only when the event has isPayment true, a non-zero
                    // amount, and no relationship marked paid; a null flag counts as false.
                    boolean isPayment = false, isPaid = false;
                    if (event.isPayment != null && event.isPayment) {
                        isPayment = true;
                    }
                    if (event.relationship != null) {
                        if (event.relationship.isPaid != null && event.relationship.isPaid) {
                            isPaid = true;
                        }
                    }
                    if (isPayment && event.amount != 0 && !isPaid) {
                        for (int i = 0; i < unFollowingUsers.size(); i++) {
                            FollowingUser user = unFollowingUsers.get(i);
                            if (user.getId() != null) {
                                user.getId().equals(preferences.getUserId());
                            }
                        }
                        for (int i = 0; i < counterCount - 1; i++) {
                        }
                        int amount;
                        // The total comes from the ticket counts and the guest snapshot (see
                        // getAmount()). The dialog calls reserve() only through its OnReserveClick
                        // callback.
                        amount = getAmount(event.getTicket_settings());

                        PaymentFragment paymentFragment = PaymentFragment.newInstance();
                        paymentFragment.setAmount(amount);
                        paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                            @Override
                            public void onClick() {
                                reserve();
                            }
                        });

                        // Shown through the child fragment manager, so the dialog belongs to this
                        // fragment.
                        paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
                    } else {
                        reserve();
                    }
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches only past two characters, counted before the trim: "ab" sends nothing,
                // while "ab " sends "ab". Each further keystroke starts a new request.
                if (!TextUtils.isEmpty(s)) {
                    if (s.length() > 2) {
                        searchUser(s.toString().trim());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sums price times count for every ticket setting, then adds the default ticket price once for
     * each userForAmount entry after the first. A null or empty amount counts as 0; any other
     * string Integer.parseInt cannot read throws NumberFormatException out of this method.
     * Example: Adult at 20, default, count 2, and Child at 5, count 1, give 45; three entries in
     * userForAmount then add 2 × 20, for 85.
     */
    private int getAmount(List<TicketSetting> ticket_settings) {
        int[] priceList = new int[ticket_settings.size() + selectedUser.size()];
        int sum = 0;
        for (int i = 0; i < ticket_settings.size(); i++) {
            int price = 0;
            if (ticket_settings.get(i).getAmount() != null) {
                if (!ticket_settings.get(i).getAmount().equalsIgnoreCase("")) {
                    price = Integer.parseInt(ticket_settings.get(i).getAmount());
                }
            }
            sum = sum + (price * ticket_settings.get(i).getCount());
        }


        // add the default ticket price once for every selected guest besides the user
        int defaultPrice = 0;

        // Only the first default setting is priced for each guest, through the break; with no
        // default setting, nothing is added.
        for (int i = 0; i < userForAmount.size() - 1; i++) {
            for (int j = 0; j < ticket_settings.size(); j++) {
                if (ticket_settings.get(j).isIs_default()) {
                    int defprice = 0;
                    if (ticket_settings.get(j).getAmount() != null) {
                        if (!ticket_settings.get(j).getAmount().equalsIgnoreCase("")) {
                            defprice = Integer.parseInt(ticket_settings.get(j).getAmount());
                        }
                    }
                    defaultPrice = defaultPrice + defprice;
                    break;
                }
            }
        }
        sum = sum + defaultPrice;
        return sum;
    }

    /**
     * Resets the static caps and the counter. Takes maxAllowed and remainReservation from the
     * matching occurrence for recurring events, or from the event itself otherwise. Enables guest
     * picking only while counterCount plus the selected guests stays below the cap.
     */
    private void initCounter() {
        totalCount = 1;
        maxAllowed = 0;
        // A recurring event takes its cap from the occurrence whose id equals eventOrOccurrenceId. If that
        // occurrence or its max spots is missing, the cap falls back to 10.
        if (event.getOccurrences() != null) {
            Event.Occurrence occurrence = null;
            if (event != null && !TextUtils.isEmpty(eventOrOccurrenceId)) {
                for (Event.Occurrence oc : event.getOccurrences()) {
                    if (oc.getId().equals(eventOrOccurrenceId)) {
                        occurrence = oc;
                        break;
                    }
                }
            }
            if (occurrence != null) {
                if (occurrence.getMaxSpots() != null) {
                    maxAllowed = occurrence.getMaxSpots();
                    counterCount = 1;
                    txtCount.setText(String.valueOf(counterCount));
                } else {
                    maxAllowed = 10;
                    counterCount = 1;
                    txtCount.setText(String.valueOf(counterCount));
                }
            } else {
                maxAllowed = 10;
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            }
            if (occurrence != null) {
                if (occurrence.getReservationsLeft() != null) {
                    remainReservation = occurrence.getReservationsLeft();
                }
            }
            // With a cap of 1 the user's own spot fills it: 1 + 0 < 1 is false, so guest picking
            // starts disabled.
            if (counterCount + selectedUser.size() < maxAllowed) {
                recurringSearchAdapter.setSelectUserAllowed(true);
            } else {
                recurringSearchAdapter.setSelectUserAllowed(false);
            }
        } else {
            // Single events use the event's own max_spots, again falling back to 10, and always
            // take reservationsLeft from the event.
            if (event != null) {
                if (event.getMax_spots() != null) {
                    maxAllowed = event.getMax_spots();
                    counterCount = 1;
                    txtCount.setText(String.valueOf(counterCount));
                } else {
                    maxAllowed = 10;
                    counterCount = 1;
                    txtCount.setText(String.valueOf(counterCount));
                }
            } else {
                maxAllowed = 10;
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            }
            remainReservation = event.getReservationsLeft();
            if (counterCount + selectedUser.size() < maxAllowed) {
                recurringSearchAdapter.setSelectUserAllowed(true);
            } else {
                recurringSearchAdapter.setSelectUserAllowed(false);
            }
        }
    }

    /**
     * Handles the counter buttons (isDefault true) and the adapter's edit callback (isPlus and
     * isDefault both false), then sets whether more guests may be picked. Each branch that writes
     * txtCount shows counterCount plus selectedUser.size().
     */
    private void changeCount(boolean isPlus, boolean isDefault) {
        // Plus adds only while the total stays under maxAllowed. For example maxAllowed 4,
        // counterCount 2 and one guest give 3 < 4, so counterCount becomes 3 and 4 is shown.
        if (isPlus && counterCount + selectedUser.size() < maxAllowed) {
            counterCount = counterCount + 1;
            txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
        } else if (isDefault == false) {
            if (counterCount - 1 > 0) {
                counterCount = counterCount - 1;
            }
            txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
        } else if (!isPlus && Integer.parseInt(txtCount.getText().toString()) > 1) {
            if (counterCount - 1 > 0) {
                counterCount = counterCount - 1;
                txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
            } else {
                if (selectedUser.size() > 0) {
                    selectedUser.remove(selectedUser.size() - 1);
                    txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
                }
            }
        } else if (Integer.parseInt(txtCount.getText().toString()) > 1) {
            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
        }

        // Picking stays allowed while giving up one counter spot would leave room. With maxAllowed
        // 3, counterCount 3 and no guests, 2 + 0 < 3 keeps it allowed although the total equals
        // the cap; onBtnEditClicked() then lowers counterCount by one.
        if (counterCount - 1 > 0 && ((counterCount - 1) + selectedUser.size() < maxAllowed)) {
            recurringSearchAdapter.setSelectUserAllowed(true);
        } else if (counterCount + selectedUser.size() < maxAllowed) {
            recurringSearchAdapter.setSelectUserAllowed(true);
        } else {
            recurringSearchAdapter.setSelectUserAllowed(false);
        }
    }

    /**
     * Posts the reservation. On a success whose body holds an event, replaces the fragment's event
     * with it and lets showConfirmationMessage() decide whether to leave. The host must be a
     * MainActivity, whose progress indicator is started before the request.
     */
    private void reserve() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startIndicator();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        try {
            Call<SingleEventResponse> call;
            JsonObject object = new JsonObject();
            JsonArray ids = new JsonArray();
            // guest_ids holds every row id that is non-null and not the current user's, so the
            // user's own row is never sent as a guest.
            for (int i = 0; i < unFollowingUsers.size(); i++) {
                FollowingUser m = unFollowingUsers.get(i);
                if (m.getId() != null) {
                    if (!m.getId().equals(preferences.getUserId())) {
                        ids.add(m.getId());
                    }
                }
            }
            object.add("guest_ids", ids);
            JsonObject spots = new JsonObject();

            // spots maps each ticket type to its count. Two settings with the same type leave only
            // the later count, because Gson's JsonObject replaces an existing member.
            for (int j = 0; j < event.getTicket_settings().size(); j++) {
                spots.addProperty(event.getTicket_settings().get(j).getType(), event.getTicket_settings().get(j).getCount());
            }
            object.add("spots", spots);
            // eventOrOccurrenceId is the id used in the reservation path. It is the same value initCounter()
            // matches against occurrence ids.
            call = apiInterface.reserveEvent("events/" + eventOrOccurrenceId + "/reservation", object);

            call.enqueue(new ApiCallback<SingleEventResponse>(mainActivity) {
                @Override
                public void onSuccess(SingleEventResponse response) {
                    if (response.events != null) {
                        event = response.events;
                        showConfirmationMessage();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Leaves the fragment only when the returned event marks the user as reserved and the fragment
     * still has a context. Otherwise nothing is shown and the screen stays.
     */
    private void showConfirmationMessage() {
        if (event.relationship != null) {
            if (event.relationship.getIsReserved() && getContext() != null) {
                Toast.makeText(getContext(), "Your reservation is confirmed", Toast.LENGTH_LONG).show();
                popFragment();
            }
        }
    }

    /**
     * Empties the shown rows and disables the header, so the list cannot be confirmed while a
     * search is running. The header is enabled again on success, on a caught error and on failure.
     */
    private void searchUser(CharSequence query) {
        try {
            CommonUtils.hideSoftInput(getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<FollowingUsersResponse> call;
        unFollowingUsers.clear();
        textHeader.setEnabled(false);
        // Recurring events (those with occurrences) use one search endpoint and single events use
        // the other. Both get eventOrOccurrenceId.
        if (event.getOccurrences() != null) {
            call = apiInterface.getSearchUsers(query.toString(), eventOrOccurrenceId);
        } else {
            call = apiInterface.getSearchUsersevents(query.toString(), eventOrOccurrenceId);
        }
        call.enqueue(new ApiCallback<FollowingUsersResponse>(((MainActivity) getActivity())) {
            @Override
            public void onSuccess(FollowingUsersResponse response) {
                try {
                    // Cleared again here, so the answers of earlier searches still in flight are not
                    // added to this one.
                    unFollowingUsers.clear();
                    // A null users list makes addAll throw NullPointerException; the catch below
                    // prints it and re-enables the header.
                    unFollowingUsers.addAll(response.users);
                    // Users already selected are dropped from the results by id: results A, B and
                    // C with B selected leave A and C.
                    if (selectedUser.isEmpty()) {
                        recurringSearchAdapter.notifyDataSetChanged();
                    } else {
                        ArrayList<FollowingUser> firstList = new ArrayList<>();
                        firstList.addAll(unFollowingUsers);
                        unFollowingUsers.clear();
                        ArrayList<String> selectedId = new ArrayList<>();
                        for (int i = 0; i < selectedUser.size(); i++) {
                            selectedId.add(selectedUser.get(i).getId());
                        }
                        for (int i = 0; i < firstList.size(); i++) {
                            FollowingUser user = firstList.get(i);
                            if (!selectedId.contains(user.getId())) {
                                unFollowingUsers.add(user);
                            }
                        }
                        recurringSearchAdapter.notifyDataSetChanged();
                    }
                    textHeader.setEnabled(true);
                } catch (Exception e) {
                    textHeader.setEnabled(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                textHeader.setEnabled(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonUtils.dismissKeyboard(getActivity());
    }


    /**
     * Adapter callback: clears the search box, which starts no search because the text is then
     * empty. In selection mode it also lowers counterCount by one through changeCount(false,
     * false).
     */
    @Override
    public void onBtnEditClicked(FollowingUser user, boolean isFrom) {
        try {
            searchEditText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSelectUserView)
            changeCount(false, false);
    }

    /**
     * Adds a counter row to frame_container for each ticket setting, default types first and then
     * the rest; each row writes its count straight into its TicketSetting. The maxAllowed
     * parameter hides the static field and holds the smaller cap computed in onViewCreated().
     * totalCount starts at the adapter's total plus all ticket counts.
     */
    private void add_Tickets(List<TicketSetting> ticket_settings, final int maxAllowed) {
        totalCount = recurringSearchAdapter.getTotalCount();

        for (int i = 0; i < ticket_settings.size(); i++) {
            totalCount = totalCount + ticket_settings.get(i).getCount();
            if (ticket_settings.get(i).isIs_default()) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_ticket_list, null, false);
                TextViewBold txtTitle = view.findViewById(R.id.ticketTitle);
                final TextViewRegular txtCount = view.findViewById(R.id.txtCount);
                ImageView imgPlus = view.findViewById(R.id.imgPlus);
                ImageView imgMinus = view.findViewById(R.id.imgMinus);
                txtTitle.setText(ticket_settings.get(i).getType());
                // The default ticket holds at least the reserving user's own spot, and that value
                // is written back into the ticket setting: a stored count of 0 shows 1, and
                // setCount(1) is what reserve() and getAmount() later read. A view made again for
                // the same TicketSetting object keeps its count.
                txtCount.setText("" + Math.max(ticket_settings.get(i).getCount(), 1));
                int setCount = Integer.parseInt(txtCount.getText().toString());
                ticket_settings.get(i).setCount(setCount);
                final int finalI = i;
                imgPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cap check compares the adapter's getTotalCount() with maxAllowed,
                        // not this row's count. With a cap of 3 and an adapter total of 3, the
                        // count stays put and a toast shows, while setCount still runs with the
                        // same value.
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int count = Integer.parseInt(txtCount.getText().toString());
                        if (totalCount < maxAllowed) {
                            count = count + 1;
                            totalCount = totalCount + 1;
                        } else {
                            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                        ticket_settings.get(finalI).setCount(count);
                        txtCount.setText("" + count);
                    }
                });

                imgMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int count = Integer.parseInt(txtCount.getText().toString());
                        // A default ticket never goes below 1, matching the minimum set when the
                        // row was made.
                        if (count > 1) {
                            count = count - 1;
                            totalCount = totalCount - 1;
                        }
                        ticket_settings.get(finalI).setCount(count);
                        txtCount.setText("" + count);
                    }
                });
                // Default rows are added first, so they sit above the other ticket types in the
                // container.
                frame_container.addView(view);
            }
        }

        // Non-default rows show their stored count as it is, so they may start at 0.
        for (int i = 0; i < ticket_settings.size(); i++) {
            if (!ticket_settings.get(i).isIs_default()) {

                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_ticket_list, null, false);
                TextViewBold txtTitle = view.findViewById(R.id.ticketTitle);
                final TextViewRegular txtCount = view.findViewById(R.id.txtCount);
                ImageView imgPlus = view.findViewById(R.id.imgPlus);
                ImageView imgMinus = view.findViewById(R.id.imgMinus);
                txtTitle.setText(ticket_settings.get(i).getType());
                txtCount.setText("" + ticket_settings.get(i).getCount());
                final int finalI = i;
                imgPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int count = Integer.parseInt(txtCount.getText().toString());
                        if (totalCount < maxAllowed) {
                            count = count + 1;
                            totalCount = totalCount + 1;
                        } else {
                            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                        ticket_settings.get(finalI).setCount(count);
                        txtCount.setText("" + count);
                    }
                });

                imgMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = Integer.parseInt(txtCount.getText().toString());
                        // Non-default tickets stop at 0 rather than 1.
                        if (count > 0) {
                            count = count - 1;
                            totalCount = totalCount - 1;
                        }
                        ticket_settings.get(finalI).setCount(count);
                        txtCount.setText("" + count);
                    }
                });
                frame_container.addView(view);
            }
        }

    }

}
