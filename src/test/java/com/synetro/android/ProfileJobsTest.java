/*
 * Exercises the profile screen end to end, starting each test with signInWithUser, then startApp,
 * then openMyProfile, which reaches MyProfileFragment through the spaces list's menu and the
 * Settings screen. The tests act as a user would, clicking views and filling the app's input,
 * option and confirmation dialogs. Each outcome is checked in up to three places: the server's
 * record of the user (userDetails), the app's cached current user, and the rows and labels on
 * screen. Mails and texts that the server records per address or number (server.getMessages)
 * supply the verification links and codes the tests read back. Checks that follow a server round
 * trip go through waitFor.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.MyProfileFragment;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.AssetUploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** My profile's name and avatar, e-mail addresses, phone numbers and password. */
public class ProfileJobsTest extends SettingsJobsSupport {

    /**
     * The sign-up address, used both to create the user and as the key for the mail the server
     * sends to it.
     */
    private static final String ANN = "ann@example.test";

    @Test
    public void changingMyNameUpdatesTheServerTheCachedUserAndTheSettingsScreen() {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);
        ((EditText) profile.getView().findViewById(R.id.profile_first_name)).setText("Annie");
        ((EditText) profile.getView().findViewById(R.id.profile_last_name)).setText("Lee-Smith");
        clickDone(activity);

        // Waits on the first name only, then asserts the last name without waiting, so this test
        // relies on the two fields reaching the server together.
        waitFor(() -> "Annie".equals(userDetails().getUser().getNames().getFirstName()));
        assertEquals("Lee-Smith", userDetails().getUser().getNames().getLastName());
        // The expected full name is the two typed fields joined by a space, and the settings
        // screen's full_name label must show the same text.
        waitFor(() -> "Annie Lee-Smith".equals(ClusterApplication.getInstance().getCurrentUser().getNames().getFullName()));
        SettingsFragment settings = fragment(activity, SettingsFragment.class.getName());
        TextView fullName = settings.getView().findViewById(R.id.full_name);
        waitFor(() -> "Annie Lee-Smith".equals(fullName.getText().toString()));
    }

    /** Native graphics: the app reads the picked picture's size and type with BitmapFactory and resizes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewAvatarIsUploadedAndBecomesMyProfilePhoto() throws Exception {
        signInWithUser("Ann", ANN);
        // A 1200 by 900 picture is written before the app starts, so the chooser's answer can
        // point at a file that exists.
        File picture = pictureFile("DCIM/me.png", 1200, 900);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);

        // Tap the photo, pick a picture in the chooser the app opens.
        profile.getView().findViewById(R.id.profile_photo).performClick();
        // The photo click must have started an activity for result; its intent has to be a
        // chooser, and it is answered with RESULT_OK and the file's uri, as after a user's pick.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The initials are hidden as soon as a picture is chosen, which is checked before Done so
        // the local preview is tested apart from the upload.
        assertEquals(View.INVISIBLE, profile.getView().findViewById(R.id.profile_initials).getVisibility());
        clickDone(activity);

        // The app hands the stored photo to the upload service; run it as the system would.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only the next started service is taken, and it has to be the upload service.
        assertNotNull("the upload service was started", service);
        assertEquals(AssetUploadService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) goes through onStartCommand with flags 0 and start id 1, the way the
        // system delivers a start to the service.
        Robolectric.buildIntentService(AssetUploadService.class, service).create().startCommand(0, 1);

        // The avatar urls must reach the server first, then the app's cached user; comparing the
        // large urls shows the cache holds the server's copy.
        waitFor(() -> userDetails().getUser().getAvatarUrls().getSmall() != null);
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser().getAvatarUrls() != null
                && ClusterApplication.getInstance().getCurrentUser().getAvatarUrls().getSmall() != null);
        assertEquals(userDetails().getUser().getAvatarUrls().getLarge(),
                ClusterApplication.getInstance().getCurrentUser().getAvatarUrls().getLarge());
        SettingsFragment settings = fragment(activity, SettingsFragment.class.getName());
        // Settings hides its initials once it has an avatar to show.
        waitFor(() -> settings.getView().findViewById(R.id.avatar_initials).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void addingAnEmailResendingItsVerificationMakingItPrimaryAndRemovingTheOldOne() throws Exception {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);
        LinearLayout emails = profile.getView().findViewById(R.id.email_container);
        // The rows fill after the profile loads, so the sign-up address's row is awaited before
        // the mails are counted.
        waitFor(() -> rowOf(emails, ANN) != null);
        assertEquals(1, server.getMessages(ANN).size()); // the sign-up address is not confirmed yet

        profile.getView().findViewById(R.id.add_email).performClick();
        // The add dialog lives in the profile's child fragment manager, while the option and
        // confirmation dialogs are found in the activity's manager.
        enterInput(profile.getChildFragmentManager(), "ann.work@example.test");
        waitFor(() -> rowOf(emails, "ann.work@example.test") != null);
        // Two addresses on the server and exactly one mail to the new one, so adding sends a
        // single verification.
        assertEquals(2, userDetails().getClusterEmails().size());
        assertEquals(1, server.getMessages("ann.work@example.test").size());

        // Resending on the new row mails every unverified address, the new one too; Ann follows its link.
        assertEquals("Needs verification. Tap to verify.", descriptionOf(rowOf(emails, "ann.work@example.test")));
        rowOf(emails, "ann.work@example.test").findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "EmailOptions", "Resend Verification Email");
        waitFor(() -> server.getMessages("ann.work@example.test").size() == 2);
        // The sign-up address goes from 1 mail to 2.
        assertEquals(2, server.getMessages(ANN).size());
        // Tapping the unverified row sends it again too.
        rowOf(emails, "ann.work@example.test").performClick();
        waitFor(() -> server.getMessages("ann.work@example.test").size() == 3);
        // Index 2 is the third mail, the one sent by tapping the row; its link is followed.
        followLink(server.getMessages("ann.work@example.test").get(2));
        assertTrue(verified("ann.work@example.test"));

        rowOf(emails, "ann.work@example.test").findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "EmailOptions", "Make Primary Email");
        // Each change of primary and each removal waits on a confirmation, accepted here under the
        // tag ConfirmationDialog.
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        waitFor(() -> "ann.work@example.test".equals(primaryEmail(userDetails())));
        // After the server's primary flag moves, the row's description must change to Primary
        // Email.
        waitFor(() -> "Primary Email".equals(descriptionOf(rowOf(emails, "ann.work@example.test"))));

        // The old address, no longer primary, can now be removed.
        rowOf(emails, ANN).findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "EmailOptions", "Remove Email");
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        waitFor(() -> rowOf(emails, ANN) == null);
        List<String> addresses = new ArrayList<>();
        for (ClusterEmail email : userDetails().getClusterEmails()) {
            addresses.add(email.getEmail());
        }
        assertEquals(List.of("ann.work@example.test"), addresses);
    }

    @Test
    public void thePrimaryEmailCannotBeRemoved() {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);
        LinearLayout emails = profile.getView().findViewById(R.id.email_container);
        profile.getView().findViewById(R.id.add_email).performClick();
        enterInput(profile.getChildFragmentManager(), "ann.work@example.test");
        waitFor(() -> rowOf(emails, "ann.work@example.test") != null);

        // A second address was added but never made primary, so the sign-up address is still
        // primary and removing it must fail.
        rowOf(emails, ANN).findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "EmailOptions", "Remove Email");
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        // The refusal shows only as this toast; the checks below confirm that neither the screen
        // nor the server changed.
        waitFor(() -> "Unable to remove email. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(rowOf(emails, ANN));
        assertEquals(ANN, primaryEmail(userDetails()));
        assertEquals(2, userDetails().getClusterEmails().size());
    }

    @Test
    public void addingTwoPhonesWithTheTextedCodesMakingOnePrimaryAndRemovingTheOther() {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);
        LinearLayout phones = profile.getView().findViewById(R.id.phone_container);

        // Typed with spaces and a dash; the server texts the E.164 form, and the row shows +1
        // (202) 555-0147.
        addPhone(activity, profile, "+1 202-555-0147", "+12025550147", null);
        waitFor(() -> rowOf(phones, "+1 (202) 555-0147") != null);
        addPhone(activity, profile, "+44 20 7946 0018", "+442079460018", null);
        // The UK number's row shows its digits unformatted, unlike the US one.
        waitFor(() -> rowOf(phones, "+442079460018") != null);
        // The first phone added is primary, and adding the second leaves it so.
        assertEquals("+12025550147", primaryPhone(userDetails()));

        rowOf(phones, "+442079460018").findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "PhoneOptions", "Make Primary Phone");
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        waitFor(() -> "+442079460018".equals(primaryPhone(userDetails())));
        waitFor(() -> "Primary Phone".equals(descriptionOf(rowOf(phones, "+442079460018"))));

        // The former primary is removed only after the switch.
        rowOf(phones, "+1 (202) 555-0147").findViewById(R.id.about_icon).performClick();
        pickOption(activity.getSupportFragmentManager(), "PhoneOptions", "Remove Phone");
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        waitFor(() -> rowOf(phones, "+1 (202) 555-0147") == null);
        assertEquals(1, userDetails().getClusterPhones().size());
        assertEquals("+442079460018", userDetails().getClusterPhones().get(0).getPhoneNumber());
    }

    @Test
    public void aWrongPhoneCodeIsRefused() {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);

        // Any non-null last argument makes addPhone alter the texted code, so the value "wrong"
        // itself is never used.
        addPhone(activity, profile, "+1 202-555-0147", "+12025550147", "wrong");
        waitFor(() -> "Unable to verify phone number. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        // A refused code leaves no phone on the server and no row on screen.
        assertTrue(userDetails().getClusterPhones().isEmpty());
        LinearLayout phones = profile.getView().findViewById(R.id.phone_container);
        assertNull(rowOf(phones, "+1 (202) 555-0147"));
    }

    @Test
    public void changingMyPasswordMailsMeTheInstructions() {
        signInWithUser("Ann", ANN);
        ClustersActivity activity = startApp();
        MyProfileFragment profile = openMyProfile(activity);
        // Mails so far are counted, so that only the one the password change sends is checked.
        int before = server.getMessages(ANN).size();

        profile.getView().findViewById(R.id.change_password).performClick();
        // Once the confirmation dialog shows, the mail count is asserted without waiting, so this
        // relies on the server having mailed by then.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialogFragment") != null);
        assertEquals(before + 1, server.getMessages(ANN).size());
        // The new message sits at index before, just past those counted.
        assertTrue(server.getMessages(ANN).get(before).contains("new password"));
    }

    // ---- helpers ----

    /** The profile row of the spaces list's menu: Settings, then the profile section. */
    private static MyProfileFragment openMyProfile(ClustersActivity activity) {
        // Each idle(300) sits between a click and the lookup that needs its result.
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        idle(300);
        SettingsFragment settings = fragment(activity, SettingsFragment.class.getName());
        settings.getView().findViewById(R.id.profile_section_container).performClick();
        idle(300);
        // The profile fragment is looked up by the tag MyProfileFragment, while settings is looked
        // up by its class name.
        return fragment(activity, "MyProfileFragment");
    }

    /**
     * Adds a phone: the number in the add dialog, then the code the server texted (or a wrong one) in the
     * verification dialog.
     */
    private void addPhone(ClustersActivity activity, MyProfileFragment profile, String typed, String e164, String wrong) {
        // Texts to this number are counted first, so the wait sees exactly one new text and
        // get(texts) is that text.
        int texts = server.getMessages(e164).size();
        profile.getView().findViewById(R.id.add_phone_number).performClick();
        enterInput(profile.getChildFragmentManager(), typed);
        // The server's text is awaited before the verification dialog, which lives in the
        // activity's manager, not in the profile's child manager.
        waitFor(() -> server.getMessages(e164).size() == texts + 1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("InputDialog") != null);
        // The first run of six digits in the text is taken as the code.
        Matcher code = Pattern.compile("(\\d{6})").matcher(server.getMessages(e164).get(texts));
        assertTrue(code.find());
        String entered = code.group(1);
        if (wrong != null) {
            // Only the first digit changes: a leading 1 becomes 2 and any other digit becomes 1,
            // so the code stays six digits and never matches. For example, 123456 becomes 223456
            // and 987654 becomes 187654.
            entered = (entered.charAt(0) == '1' ? "2" : "1") + entered.substring(1);
        }
        enterInput(activity.getSupportFragmentManager(), entered);
    }

    /** Types into the InputDialog shown under "InputDialog" and taps its positive button. */
    private static void enterInput(FragmentManager manager, String text) {
        // The short idles before and after let the dialog show and the click's result run.
        idle(50);
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag("InputDialog");
        assertNotNull("no input dialog", dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText field = alert.findViewById(R.id.input_field);
        field.setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** The row of an e-mail or phone list that shows this text. */
    private static View rowOf(LinearLayout container, String text) {
        // Rows without a contact_method view are skipped. The match is on exact text, so callers
        // pass the displayed format. The first matching row is returned, or null when none
        // matches.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView method = container.getChildAt(i).findViewById(R.id.contact_method);
            if (method != null && text.equals(method.getText().toString())) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the link of a verification mail, as its reader would. */
    private static void followLink(String message) throws Exception {
        // Takes the first http link, up to the next whitespace. Reading the whole response lets
        // the request finish before verified is checked.
        Matcher link = Pattern.compile("http://\\S+").matcher(message);
        assertTrue(message, link.find());
        try (InputStream in = new URL(link.group()).openStream()) {
            in.readAllBytes();
        }
    }

    private static String descriptionOf(View row) {
        // A missing row gives null, so waits can poll before the row exists.
        return row == null ? null : ((TextView) row.findViewById(R.id.contact_description)).getText().toString();
    }

    /**
     * False both for an unverified address and for one the server does not list.
     */
    private static boolean verified(String address) {
        for (ClusterEmail email : userDetails().getClusterEmails()) {
            if (email.getEmail().equals(address)) {
                return email.isVerified();
            }
        }
        return false;
    }

    /**
     * The first address flagged primary, or null when none is.
     */
    private static String primaryEmail(UserDetailsResponse details) {
        for (ClusterEmail email : details.getClusterEmails()) {
            if (email.isPrimary()) {
                return email.getEmail();
            }
        }
        return null;
    }

    /**
     * The first number flagged primary, or null when none is.
     */
    private static String primaryPhone(UserDetailsResponse details) {
        for (ClusterPhone phone : details.getClusterPhones()) {
            if (phone.isPrimary()) {
                return phone.getPhoneNumber();
            }
        }
        return null;
    }
}
