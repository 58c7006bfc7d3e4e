/*
 * Lets the signed-in user edit their profile (first and last name, searchable flag, phone, email
 * and address visibility, photo) and see their default payment card. onViewCreated fills the form
 * from UserPreferences and asks the Stripe customer session for the card. The save menu item
 * validates the names, uploads a newly picked photo through AWSManager when there is one, then
 * sends the form through updateUser and writes the server's reply back into UserPreferences. Photo
 * picking runs through ImagePicker, which calls back into this fragment to launch the camera or
 * gallery intent and later hands over the image path. A newly chosen card arrives through
 * onCardReceived and is then synced with the server.
 */
package com.quadazo.brambleton.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.app.RanchLifeApplication;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.aws.AWSManager;
import com.quadazo.brambleton.imagepicker.ImagePicker;
import com.quadazo.brambleton.imagepicker.ImagePickerInterface;
import com.quadazo.brambleton.model.OUser;
import com.quadazo.brambleton.model.UserResponse;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.stripe.android.CustomerSession;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;
import com.stripe.android.view.PaymentMethodsActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingFragment extends BaseFragment implements View.OnClickListener, ImagePickerInterface, ImagePicker.OnGetBitmapListener, MainActivity.OnCardResultListener {
    /**
     * Host activity stored in onViewCreated; callUpdateAPI casts it to MainActivity to drive the
     * progress indicator.
     */
    Context context;
    private static final String TAG = "SettingFragment";
    /**
     * Local file path of a photo picked on this screen, set in onGetBitmap. When non-empty, saving
     * uploads this file first and sends its URL with the profile.
     */
    private String selectedPath;
    private UserPreferences preferences;
    /**
     * Created anew on each tap of the profile image in openImagePicker; onActivityResult and
     * onRequestPermissionsResult use whichever instance was created last.
     */
    private ImagePicker imagePicker;
    /**
     * Content URI from the last gallery result, handed to the picker in onActivityResult; for a
     * camera result it keeps its previous value, which starts as null.
     */
    private Uri uri = null;
    private EditText titleTextView, subTitleTextView;
    private TextView followersTextView, paymentDetailsTextView;
    private ImageView profileImageView;
    private CheckBox searchableCheckBox, paymentCheckBox;
    private CheckBox phoneCheckBox, emailCheckBox, addressCheckBox;
    private LinearLayout paymentLinearLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set has option menu to show the save button
        setHasOptionsMenu(true);
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set title to the setting.
        setTitle(R.string.settings);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Setting View");

        // The call below registers this fragment as the activity's OnCardResultListener, which is
        // how onCardReceived is reached after the payment screen opened from onClick.
        this.preferences = UserPreferences.getInstance();

        ((MainActivity) getActivity()).setOnCardResultListener(this);
        context = getActivity();

        this.titleTextView = (EditText) view.findViewById(R.id.fragment_setting_tv_title);
        this.subTitleTextView = (EditText) view.findViewById(R.id.fragment_setting_tv_subtitle);
        this.profileImageView = (ImageView) view.findViewById(R.id.fragment_setting_iv_image);

        this.followersTextView = (TextView) view.findViewById(R.id.fragment_setting_tv_followers);
        this.paymentDetailsTextView = (TextView) view.findViewById(R.id.fragment_setting_tv_payment_detail);

        this.searchableCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_searchable);
        this.paymentCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_add_payment);

        this.phoneCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_phone_privacy);
        this.emailCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_email_privacy);
        this.addressCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_address_privacy);

        this.paymentLinearLayout = (LinearLayout) view.findViewById(R.id.fragment_setting_ll_payment);

        TextView needHelp = (TextView) view.findViewById(R.id.fragment_setting_btn_need_help);
        TextView help = (TextView) view.findViewById(R.id.fragment_setting_btn_help);

        profileImageView.setOnClickListener(this);
        paymentLinearLayout.setOnClickListener(this);
        needHelp.setOnClickListener(this);
        // The second help button is hidden; only the need-help button gets a click handler.
        help.setVisibility(View.GONE);

        // Runs after every view is bound, since it writes into all of them and starts the card
        // lookup.
        setProfileView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_setting_save:
                updateUser();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the form only when needed. Both names must pass validateData, otherwise a toast asks
     * for them. With a picked photo the file is uploaded first, and the update is sent only if the
     * upload reports success with a non-empty URL. Without a photo, the update is sent with no
     * picture only when some field differs from the stored values. With neither, nothing is sent.
     */
    private void updateUser() {
        if (validateData()) {

            final String first_name, last_name;
            first_name = titleTextView.getText().toString().trim();
            last_name = subTitleTextView.getText().toString().trim();
            final boolean is_searchable, shows_phone, shows_email, shows_address;

            is_searchable = searchableCheckBox.isChecked();

            shows_phone = phoneCheckBox.isChecked();
            shows_email = emailCheckBox.isChecked();
            shows_address = addressCheckBox.isChecked();

            // Names are compared ignoring case, so changing only letter case, e.g. "anna" to
            // "Anna", is not a change when no photo is picked.
            boolean hasChanges = !first_name.equalsIgnoreCase(preferences.getName())
                    || !last_name.equalsIgnoreCase(preferences.getSurname())
                    || is_searchable != preferences.isSearchable()
                    || shows_phone != preferences.isPhonePrivacy()
                    || shows_email != preferences.isEmailPrivacy()
                    || shows_address != preferences.isAddressPrivacy();

            if (hasChanges && TextUtils.isEmpty(selectedPath)) {
                Log.e(TAG, "updateUser: update available");
                callUpdateAPI("");
            } else if (!TextUtils.isEmpty(selectedPath)) {
                // A picked photo forces a save even if no other field changed.
                final MainActivity parentActivity = (MainActivity) getActivity();
                parentActivity.startIndicator();
                AWSManager.getInstance().uploadImage(preferences.getUserId(), selectedPath, new AWSManager.OnUploadListener() {
                    @Override
                    public void onUpload(boolean success, String url) {
                        // The indicator stops before the update call, which starts its own.
                        parentActivity.stopIndicator();

                        if (success && !TextUtils.isEmpty(url)) {
                            callUpdateAPI(url);
                        } else {
                            Toast.makeText(parentActivity, "Failed to upload Photo.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                Log.e(TAG, "updateUser: No update");
            }
        } else {
            Toast.makeText(getContext(), "Please input your first name and last name.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the form again when it runs, so after an upload it sends the values shown at that
     * moment. The body has the shape {"user": {first_name, last_name, is_searchable, shows_phone,
     * shows_email, shows_address, picture}}. picture is added only for a non-empty URL, so an
     * update without a new photo leaves that field out.
     */
    private void callUpdateAPI(final String pictureUrl) {
        final String first_name, last_name;
        first_name = titleTextView.getText().toString().trim();
        last_name = subTitleTextView.getText().toString().trim();
        final boolean is_searchable, shows_phone, shows_email, shows_address;

        is_searchable = searchableCheckBox.isChecked();

        shows_phone = phoneCheckBox.isChecked();
        shows_email = emailCheckBox.isChecked();
        shows_address = addressCheckBox.isChecked();

        JsonObject user = new JsonObject();
        user.addProperty("first_name", first_name);
        user.addProperty("last_name", last_name);
        user.addProperty("is_searchable", is_searchable);
        user.addProperty("shows_phone", shows_phone);
        user.addProperty("shows_email", shows_email);
        user.addProperty("shows_address", shows_address);

        if (!TextUtils.isEmpty(pictureUrl)) {
            user.addProperty("picture", pictureUrl);
        }

        JsonObject body = new JsonObject();
        body.add("user", user);

        // Uses the context field stored in onViewCreated.
        final MainActivity parentActivity = (MainActivity) context;
        parentActivity.startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.updateUser(body).enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(UserResponse model) {
                // Local preferences are overwritten from the server's copy of the user, not from
                // the form, and then the activity is asked to refresh its navigation header
                // titles.
                OUser updatedUser = model.users;
                preferences.setEmail(updatedUser.email);
                preferences.setName(updatedUser.firstName);
                preferences.setSurname(updatedUser.lastName);
                preferences.setProfilePicture(updatedUser.picture);
                preferences.setUserType(updatedUser.userType);
                // A null token in the reply keeps the token already stored.
                if (updatedUser.token != null) {
                    preferences.setUserToken(updatedUser.token);
                }

                preferences.setFollowers(updatedUser.followers);
                preferences.setSearchable(updatedUser.isSearchable);
                preferences.setPrivacy(updatedUser.isPhonePrivacy, updatedUser.isEmailPrivacy, updatedUser.isAddressPrivacy);
                parentActivity.updateNavigationHeaderTitles();
                Toast.makeText(parentActivity, "Profile Updated", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Both trimmed names need at least two characters. For example, " Al " trims to "Al" and
     * passes, while "A" fails.
     */
    private boolean validateData() {
        String first_name, last_name;
        first_name = titleTextView.getText().toString().trim();
        last_name = subTitleTextView.getText().toString().trim();

        boolean isValid = !TextUtils.isEmpty(first_name) && first_name.length() >= 2;
        isValid = !TextUtils.isEmpty(last_name) && last_name.length() >= 2 && isValid;
        return isValid;
    }

    private void setProfileView() {

        // Set Title
        this.titleTextView.setText(preferences.getName());

        // Set Subtitle
        this.subTitleTextView.setText(preferences.getSurname());

        // Shows the followers count as a plain integer formatted for the device locale.
        this.followersTextView.setText(String.format(Locale.getDefault(), "%d", preferences.getFollowers()));

        // set Picture
        String imageUrl = preferences.getProfilePicture();
        if (!TextUtils.isEmpty(imageUrl)) {
            // Memory and network caches are both skipped, so the picture is fetched anew on each
            // load. onlyScaleDown shrinks images larger than 512x512 to fit and leaves smaller
            // ones at their own size. The account icon shows until the image arrives.
            Picasso.with(getContext())
                    .load(String.format("%s", imageUrl))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(profileImageView);
        }

        this.searchableCheckBox.setChecked(preferences.isSearchable());

        this.phoneCheckBox.setChecked(preferences.isPhonePrivacy());
        this.emailCheckBox.setChecked(preferences.isEmailPrivacy());
        this.addressCheckBox.setChecked(preferences.isAddressPrivacy());

        this.retrieveCards();
    }

    /**
     * Asks the Stripe customer session for the current customer and shows its default source.
     * Having no sources clears the payment row. If sources exist but none has the default source's
     * id (compared ignoring case), the row is left as it was. Errors are ignored.
     */
    private void retrieveCards() {
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(@NonNull Customer customer) {
                Log.e(TAG, "onCustomerRetrieved: " + customer);
                List<CustomerSource> customerSources = customer.getSources();
                if (customerSources == null || customerSources.isEmpty()) {
                    setPaymentMethod(null);
                    return;
                }

                for (int i = 0; i < customerSources.size(); i++) {
                    CustomerSource customerSource = customerSources.get(i);
                    if (customerSource.getId().equalsIgnoreCase(customer.getDefaultSource())) {
                        setPaymentMethod(customerSource);
                        break;
                    }
                }

            }

            @Override
            public void onError(int httpCode, @Nullable String errorMessage) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the gallery request, 456 the camera request
        if (resultCode == Activity.RESULT_OK && requestCode == ImagePicker.REQUEST_GALLERY)
            uri = data.getData();
        // Both camera and gallery results go to the picker, which later calls onGetBitmap;
        // cancelled results and other request codes stop after the super call.
        if (resultCode == Activity.RESULT_OK && (requestCode == ImagePicker.REQUEST_GALLERY || requestCode == ImagePicker.REQUEST_CAMERA))
            imagePicker.onActivityResult(requestCode, uri, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_setting_iv_image:
                openImagePicker();
                break;
            case R.id.fragment_setting_ll_payment:
                // Opens Stripe's payment-methods screen from the activity, so its result goes to
                // the activity rather than to this fragment's onActivityResult.
                Intent paymentAccountIntent = PaymentMethodsActivity.newIntent(getContext());
                getActivity().startActivityForResult(paymentAccountIntent, MainActivity.REQUEST_PAYMENT_METHOD);
                break;
            case R.id.fragment_setting_btn_need_help:
                openMailComposer();
                break;
        }
    }

    /**
     * Opens a chooser for a mailto intent addressed to the contact_us_email string. The
     * contact_us_emailAddress string serves as both subject and chooser title, and the body is
     * empty. Any exception is printed and swallowed, so the screen stays open.
     */
    private void openMailComposer() {
        try {
            Intent emailIntent = new Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",
                    getString(R.string.contact_us_email), null
            )
            );
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_emailAddress));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us_emailAddress)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ImagePicker builds the intents and calls these two methods, so the results come to this
     * fragment's onActivityResult with the matching request code.
     */
    @Override
    public void handleCamera(Intent intent) {
        startActivityForResult(intent, ImagePicker.REQUEST_CAMERA);
    }

    @Override
    public void handleGallery(Intent intent) {
        startActivityForResult(intent, ImagePicker.REQUEST_GALLERY);
    }

    /**
     * Called by the picker with the prepared image. A null bitmap or empty path is ignored.
     * Otherwise the path is kept for the next save, and the preview loads from the file with the
     * same sizing and cache rules as the stored picture.
     */
    @Override
    public void onGetBitmap(Bitmap bitmap, String path) {
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            Log.e(TAG, "onGetBitmap: " + path);
            selectedPath = path;
            Picasso.with(getContext())
                    .load(new File(selectedPath))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(profileImageView);

        }
    }

    /**
     * A new picker replaces any earlier one. When both storage and camera permissions are held,
     * the chooser opens at once. On Android 6.0 (M) and later, missing permissions are requested
     * with code 789 and the chooser waits for onRequestPermissionsResult. Below M, permissions are
     * granted at install, so the chooser opens directly.
     */
    public void openImagePicker() {
        imagePicker = new ImagePicker(getActivity(), this);
        imagePicker.setOnGetBitmapListener(this);
        int storage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (storage == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED) {
            imagePicker.createImageChooser();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 789);
            else {
                imagePicker.createImageChooser();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 789:
                // The chooser, which offers the camera too, opens only when both the storage and
                // the camera permission (in request order) are granted.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    imagePicker.createImageChooser();
                } else {
                    // Any denial shows this toast and opens no chooser.
                    Toast.makeText(getActivity(), "You are not able to pick photo from gallery", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Receives the chosen payment source as JSON, shows it, then asks the server to sync cards.
     * Malformed JSON is printed, and then neither the display update nor the sync happens.
     */
    @Override
    public void onCardReceived(String result) {
        Log.e(TAG, "onCardReceived: " + result);
        try {
            // Set Payment Method;
            setPaymentMethod(CustomerSource.fromJson(new JSONObject(result)));
            syncCardDetail();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ticks the payment box and shows the card brand with its last four digits. A source whose map
     * has a "card" entry is read from that nested map; otherwise brand and last4 are read from the
     * top level. For example, brand "Visa" and last4 "1234" give "Visa 1234", and a missing key
     * prints as "null". A null source, or a null "card" entry, clears the text and unticks the
     * box.
     */
    private void setPaymentMethod(CustomerSource customerSource) {
        if (customerSource != null) {
            Map<String, Object> info = customerSource.toMap();
            if (info.containsKey("card")) {
                Map<String, String> cardInfo = (Map<String, String>) info.get("card");
                if (cardInfo == null) {
                    paymentCheckBox.setChecked(false);
                    paymentDetailsTextView.setText("");
                    return;
                }
                paymentCheckBox.setChecked(true);
                paymentDetailsTextView.setText(String.format(Locale.getDefault(), "%s %s", cardInfo.get("brand"), cardInfo.get("last4")));
            } else {
                paymentCheckBox.setChecked(true);
                paymentDetailsTextView.setText(String.format(Locale.getDefault(), "%s %s", info.get("brand"), info.get("last4")));
            }
        } else {
            paymentCheckBox.setChecked(false);
            paymentDetailsTextView.setText("");
        }
    }

    /**
     * Sends the card-sync request, which takes no arguments, and ignores the reply; a failure is
     * only printed.
     */
    private void syncCardDetail() {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        Call<ResponseBody> call = apiInterface.SyncCard();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
