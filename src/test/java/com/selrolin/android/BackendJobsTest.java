/*
 * Exercises the backend operations end to end under Robolectric, against a local booking server
 * started afresh for each test. setUp points the booking.server property at it, so request URLs on
 * the booking host are rewritten to it; it also builds a bare Activity and clears the current
 * user, because UserManager is a process-wide singleton that would otherwise carry a user from one
 * test into the next. Each test calls an operation's doMain directly on the test thread and checks
 * its result, the singletons it fills and the server's log of what it served.
 */
package com.selrolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrolin.android.controller.OptionRepository;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.controller.backend.POIsOperation;
import com.selrolin.android.controller.backend.PushNotificationTokenOperation;
import com.selrolin.android.controller.backend.RegisterCardOperation;
import com.selrolin.android.controller.backend.SMSConfirmOperation;
import com.selrolin.android.controller.backend.SMSResendOperation;
import com.selrolin.android.controller.backend.SetPreferredCardOperation;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.PushNotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.CardRegistrationResult;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.OptionsEnum;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.User;
import com.selrolin.android.retrofit.AkosbookingClient;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.comptoirs.android.common.controller.backend.CTHttpError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import server.BookingServer;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private static final String MARIE = "marie.durand@example.com";

    private BookingServer server;
    private String serverUrl;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // start returns the port the server listens on, which forms the base URL.
        server = new BookingServer(Path.of("stubs", "server"), 0);
        serverUrl = "http://127.0.0.1:" + server.start();
        // doRequest reads this on every request, so it must be set before any operation runs.
        System.setProperty("booking.server", serverUrl);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserManager.getInstance().setUser(null);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so no server outlives its test.
        server.stop();
    }

    @Test
    public void theAppStartsAndHandsOnItsContext() {
        // Passes only if Robolectric built AlphaTaxiApplication and ran its onCreate before the
        // test.
        assertTrue(AlphaTaxiApplication.getContext() instanceof AlphaTaxiApplication);
        assertSame(RuntimeEnvironment.getApplication(), AlphaTaxiApplication.getContext());
    }

    @Test
    public void signInMakesTheSubscriberTheCurrentUser() throws Exception {
        User user = signIn(MARIE, "taxi2024");

        assertEquals(1, user.getId());
        assertSame(user, UserManager.getInstance().getUser());
        // For this subscriber sign-in must make no AkosCB status request; the test below shows the
        // opposite case.
        assertFalse(server.served.toString().contains("akoscbuser"));
        // A password with accented letters checks the credentials survive UTF-8 encoding before
        // Base64 in getBasicUserAuth.
        assertEquals(4, signIn("zoe.lefevre@example.com", "crème-brûlée").getId());
    }

    @Test
    public void signInWithAWrongPasswordEndsInTheServersError() throws Exception {
        CTHttpError error = expectError(() -> signIn(MARIE, "wrong"));

        // The zero delta selects the double overload of assertEquals for the status code.
        assertEquals(401, error.getStatusCode(), 0);
        // A failed sign-in must leave the current user null, as setUp left it.
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void signInOfAnAkosCBUserChecksItsStatusAndAFailedCheckDoesNotStopIt() throws Exception {
        signIn("paul.martin@example.com", "paris75");
        // Here served is searched for a whole log line; other tests search its toString for a
        // fragment.
        assertTrue(server.served.contains("GET /ws/akoscbuser: AkosCB status of subscriber 2: ACTIVE"));

        User user = signIn("lea.bernard@example.com", "lyon69");
        // A 404 on the status check is only logged by the server: sign-in still returns the user
        // and makes it current.
        assertTrue(server.served.contains("GET /ws/akoscbuser: refused 404 No AkosCB account"));
        assertSame(user, UserManager.getInstance().getUser());
    }

    @Test
    public void smsResendSendsANewCode() throws Exception {
        // doMain returns Boolean true on success.
        assertEquals(true, new SMSResendOperation(1, 0, false, activity).doMain());

        // The server exposes the last code sent to subscriber 1 at /sms/1, and it must be four
        // digits.
        assertTrue(readSmsCode(1).matches("\\d{4}"));
    }

    @Test
    public void smsConfirmLogsTheUserInUntilItsTokenPasswordExpires() throws Exception {
        new SMSResendOperation(1, 0, false, activity).doMain();

        // Confirms with the fetched code and sets a new password with accented letters.
        User user = (User) new SMSConfirmOperation(1, readSmsCode(1), "été-2024", 0, false, activity).doMain();

        assertSame(user, UserManager.getInstance().getUser());
        assertEquals("été-2024", user.getPassword());
        assertNotNull(user.getTokenPassword());
        // Idles the main looper for 1,740,000 ms, one minute short of the 1,800,000 ms validity;
        // the token password must still be set.
        ShadowLooper.idleMainLooper(UserManager.TOKEN_PASS_VALIDITY_MILLIS - 60_000, TimeUnit.MILLISECONDS);
        assertNotNull(user.getTokenPassword());
        // The last minute reaches the expiry, so the posted task runs and nulls the token
        // password.
        ShadowLooper.idleMainLooper(60_000, TimeUnit.MILLISECONDS);
        assertNull(user.getTokenPassword());
        // The new password now works for a plain sign-in.
        assertEquals(1, signIn(MARIE, "été-2024").getId());
    }

    @Test
    public void aWrongSmsCodeIsIncorrect() throws Exception {
        new SMSResendOperation(1, 0, false, activity).doMain();
        // Picks a code that cannot match the real one: 0000, or 1111 when the real code is 0000.
        String wrongCode = readSmsCode(1).equals("0000") ? "1111" : "0000";

        CTHttpError error = expectError(() -> new SMSConfirmOperation(1, wrongCode, "newPass1", 0, false, activity).doMain());

        // The server's refusal text becomes the error message, with status 400.
        assertEquals("Code incorrect", error.getMessage());
        assertEquals(400, error.getStatusCode(), 0);
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void thePushTokenIsSentAsTheCurrentUser() throws Exception {
        signIn(MARIE, "taxi2024");

        // Success also records in preferences that the token was sent, and the server log ties it
        // to subscriber 1.
        assertEquals(true, new PushNotificationTokenOperation("token-1", 0, false, activity).doMain());

        assertTrue(PushNotificationManager.getInstance().isNotificationSentToServer());
        assertTrue(server.served.toString().contains("device token android:token-1 (version 2.0.48) recorded for subscriber 1"));
    }

    @Test
    public void thePushTokenWithNoUserIsRefusedAndNothingIsSaved() {
        // With no current user the server refuses the token with 401.
        CTHttpError error = expectError(() -> new PushNotificationTokenOperation("token-1", 0, false, activity).doMain());

        assertEquals(401, error.getStatusCode(), 0);
        // Robolectric gives each test fresh shared preferences, so a true saved by another test
        // cannot leak here.
        assertFalse(PushNotificationManager.getInstance().isNotificationSentToServer());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thePoisAreLoaded() throws Exception {
        List<POI> pois = (List<POI>) new POIsOperation(0, false, activity).doMain();

        assertEquals("Gare de Lyon", pois.get(0).getLabel());
        assertEquals(48.844924, pois.get(0).getLatitude(), 1e-9);
        // the last one has no street number
        assertEquals(3, pois.size());
        // The operation stores the very list it returns in AddressesManager.
        assertSame(pois, AddressesManager.getInstance().getPoisList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFormOptionsAreLoadedInTheDevicesLanguage() throws Exception {
        // The default locale is set before the request; the expected English titles depend on it.
        Locale.setDefault(Locale.ENGLISH);

        ArrayList<Option> options = (ArrayList<Option>) new OptionsOperation(0, false, activity).doMain();

        assertSame(options, OptionRepository.getInstance().getOptionsList());
        assertEquals(3, options.size());
        assertEquals("Vehicle type", options.get(0).getTitle());
        // "spe3" has no values: it is skipped and uses up no id
        assertEquals(1, options.get(1).getId());
        assertEquals("spe1", options.get(1).getCategoryKey());
        // The third value of the spe1 drop-down keeps its server id, 94, as a long.
        assertEquals(94L, options.get(1).getDropDownValues().get(2).getId());
        assertEquals(2, options.get(2).getId());
        assertEquals(OptionsEnum.OPTION_EDITTECT, options.get(2).getType());
        // The free-text option's title comes from the app's string resource, not from the server.
        assertEquals(activity.getString(R.string.options_chauffeur_msg), options.get(2).getTitle());
        // Loading the options also sets the default payment option id, 10 here.
        assertEquals(Long.valueOf(10), OptionsManager.getInstance().getCashSpecific());
    }

    @Test
    public void cardsAreRegisteredFirstFurtherAndRenewed() throws Exception {
        User user = signIn(MARIE, "taxi2024");

        // A first card marks the signed-in user as an AkosCB user, then a further card and a
        // renewal of the first follow.
        CardRegistrationResult first = registerCard(true, null);
        assertTrue(user.isAkosCBUser());
        CardRegistrationResult further = registerCard(false, null);
        CardRegistrationResult renewed = registerCard(false, first.getCardId());

        // Card ids are handed out in order, 1, 2, 3, and the 3-D Secure URL points at the local
        // server.
        assertEquals("1", first.getCardId());
        assertEquals(serverUrl + "/3dsecure/1", first.getSecureUrl());
        assertEquals("2", further.getCardId());
        assertEquals("3", renewed.getCardId());
        // The renewal is confirmed as card 3 replacing card 1, logged with the alias and the last
        // four digits.
        assertTrue(server.served.contains("POST /ws/card/3/confirm: card 3 (Perso ****4455) saved for subscriber 1, replacing card 1"));
    }

    @Test
    public void aRefusedCardRequestGoesToTheHandlerAndGivesNull() throws Exception {
        signIn(MARIE, "taxi2024");

        // A further card before any first card is refused with 404; the operation returns null
        // instead of throwing.
        assertNull(registerCard(false, null));

        // The handler writes the status as an int followed by the HTTP reason phrase.
        assertEquals("Card request failed: 404 Not Found", ShadowLog.getLogsForTag("AKOSCB").get(0).msg);
    }

    @Test
    public void thePreferredCardIsSet() throws Exception {
        signIn(MARIE, "taxi2024");
        String cardId = registerCard(true, null).getCardId();

        // Makes the first registered card, id 1, the preferred one.
        new SetPreferredCardOperation(cardId, 0, false, activity).doMain();

        assertTrue(server.served.contains("POST /ws/cards/1/preferredCard: card 1 is now preferred for subscriber 1"));
    }

    @Test
    public void theBookingServiceIsBuiltOnce() {
        assertNotNull(AkosbookingClient.getInstance(activity));
        // The service is built on the first call only; a later call, even with a null activity,
        // returns the same object.
        assertSame(AkosbookingClient.getInstance(activity), AkosbookingClient.getInstance(null));
    }

    @Test
    public void aMessageDialogIsShownAndOkDismissesIt() {
        // Shows an alert with a title, a message and a positive button.
        AkosbookingClient.dialog(activity, "Booking", "Your taxi is on its way");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view id comes from AppCompat because the dialog is an androidx AlertDialog.
        assertEquals("Booking", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Your taxi is on its way", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal is posted to the main looper, so idling it lets it take effect before the
        // check.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    /**
     * A call that may throw checked exceptions, so lambdas can wrap doMain.
     */
    private interface Job {
        Object run() throws Exception;
    }

    /**
     * Returns the CTHttpError the job throws; any other exception fails the test, and so does no
     * exception at all, since fail throws before the final return is reached. The CTHttpError
     * catch must come first, or the broader catch would turn it into a failure.
     */
    private static CTHttpError expectError(Job job) {
        try {
            job.run();
        } catch (CTHttpError error) {
            return error;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no CTHttpError");
        return null;
    }

    private User signIn(String email, String password) throws Exception {
        // On success the operation also makes the user current.
        return (User) new SigninOperation(email, password, 0, false, activity).doMain();
    }

    private CardRegistrationResult registerCard(boolean first, String cardIdToRenew) throws Exception {
        // Fixed card details and an epoch birth date; first asks for a first registration, and
        // cardIdToRenew names a card to replace, or is null.
        return new RegisterCardOperation("CB_VISA_MASTERCARD", "Perso", "123", "1229", "4970101122334455",
                "FR", "FR", new Date(0), first, 0, false, cardIdToRenew, activity).doMain();
    }

    private String readSmsCode(int userId) throws Exception {
        // Reads the body, the code last sent by SMS, from the server's /sms endpoint.
        try (InputStream in = new URL(serverUrl + "/sms/" + userId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
