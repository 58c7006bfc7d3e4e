/*
 * Exercises the settings screen: editing names and privacy flags, uploading a picked photo,
 * opening payment methods and the help mail, and refusing the camera permission. openSettings
 * signs in, overwrites the stored first name and flags and then shows the screen, so each test
 * starts from known preferences. save clicks the save menu item and settles. Results are checked
 * in the server's user record, the stored preferences and the main activity's header.
 */
package com.quadazo.brambleton.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.stripe.android.view.PaymentMethodsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class SettingFragmentTest extends AppTestSupport {

    /**
     * Set by openSettings; type and save need it set first.
     */
    private MainActivity main;

    /** Alice's stored profile as sign-in left it (the seed's flags), then the settings screen. */
    private void openSettings(String storedFirstName) {
        signInAlice();
        // The stored first name is passed in so a test can make it differ from the server's.
        prefs().setName(storedFirstName);
        prefs().setSearchable(true);
        prefs().setPrivacy(true, true, false);
        main = startMain();
        show(main, SettingFragment.newInstance());
    }

    private void type(int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private void save() {
        shadowOf(main).clickMenuItem(R.id.menu_setting_save);
        settle();
    }

    private static JsonObject alice() throws Exception {
        return api("GET", "users/1", ALICE, null).getAsJsonObject("user");
    }

    @Test
    public void savesChangedNamesAndFlags() throws Exception {
        openSettings("Alice");
        assertEquals("Walker", text(main, R.id.fragment_setting_tv_subtitle));
        // The last-name field gets a new value and the searchable box is cleared, and both go out
        // in a single save.
        type(R.id.fragment_setting_tv_subtitle, "Walker-Smith");
        click(main.findViewById(R.id.fragment_setting_cb_searchable));
        save();
        // One save updates the server record, the stored surname and flag, and the full name in
        // the main header.
        assertEquals("Profile Updated", toast());
        assertEquals("Walker-Smith", alice().get("last_name").getAsString());
        assertEquals("Walker-Smith", prefs().getSurname());
        assertFalse(prefs().isSearchable());
        assertEquals("Alice Walker-Smith", text(main, R.id.activity_main_tv_name));
    }

    @Test
    public void sendsOnlyValidNamesAndOnlyWhenSomethingChanged() throws Exception {
        // the stored name differs from the server's, so a needless update would show there
        openSettings("Alicia");
        // With nothing edited, save sends nothing: no toast, and the server's first name is
        // unchanged.
        save();
        assertNull(toast());
        assertEquals("Alice", alice().get("first_name").getAsString());

        // A one-letter first name padded with spaces is refused, even with a changed flag, and the
        // email flag is not sent.
        type(R.id.fragment_setting_tv_title, " A ");
        click(main.findViewById(R.id.fragment_setting_cb_email_privacy));
        save();
        assertEquals("Please input your first name and last name.", toast());
        // Read with another user's token, the email is still visible, so nothing was saved.
        assertEquals("alice@example.com", api("GET", "users/1", "test-token-bob", null).getAsJsonObject("user").get("email").getAsString());

        // a flag alone is a change
        type(R.id.fragment_setting_tv_title, "Alicia");
        save();
        assertEquals("Profile Updated", toast());
        // After a valid save, another user reads an empty email, and the stored email-privacy flag
        // is now false.
        assertEquals("", api("GET", "users/1", "test-token-bob", null).getAsJsonObject("user").get("email").getAsString());
        assertFalse(prefs().isEmailPrivacy());
    }

    @Test
    public void pickedPhotoIsUploadedAndTheUpdateCarriesItsUrl() throws Exception {
        openSettings("Alice");
        // Both permissions are granted on the shadow application, so tapping the image opens the
        // chooser dialog without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(main.findViewById(R.id.fragment_setting_iv_image));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing the first item starts a gallery pick for a result.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        settle();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;

        // Writes a 40×30 PNG into the cache and returns its file Uri as the gallery's result.
        File photo = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        // The photo is uploaded when saving, and the update carries the resulting URL.
        save();
        assertEquals("Profile Updated", toast());
        String url = alice().get("picture").getAsString();
        // The URL must sit under the local server's storage path for user 1 and keep the file's
        // name; it is also stored in the preferences.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/api/storage/1/") && url.endsWith("me.png"));
        assertEquals(url, prefs().getProfilePicture());
    }

    @Test
    public void cardRowOpensPaymentMethodsAndHelpOpensMail() {
        openSettings("Alice");
        CheckBox card = main.findViewById(R.id.fragment_setting_cb_add_payment);
        assertFalse(card.isChecked());
        // The payment row starts the payment methods activity.
        click(main.findViewById(R.id.fragment_setting_ll_payment));
        Intent payment = nextStartedActivity();
        assertEquals(PaymentMethodsActivity.class.getName(), className(payment));
        // billing answers unpaid: nothing comes back, nothing is added
        shadowOf(main).receiveResult(payment, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(card.isChecked());
        assertEquals("", text(main, R.id.fragment_setting_tv_payment_detail));

        // Help opens a chooser that wraps a SENDTO intent with a mailto Uri for the help address.
        click(main.findViewById(R.id.fragment_setting_btn_need_help));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@brambleton.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void withoutTheCameraPermissionNoChooserOpens() {
        openSettings("Alice");
        click(main.findViewById(R.id.fragment_setting_iv_image));
        SettingFragment settings = (SettingFragment) main.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        // The permission callback is called directly with storage granted and camera denied; no
        // chooser dialog appears and a toast explains why.
        settings.onRequestPermissionsResult(789, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("You are not able to pick photo from gallery", toast());
    }
}
