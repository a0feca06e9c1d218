/*
 * Runs each backend job once, in the order the app's screens would, against the server named by
 * the booking.server property, and prints each result instead of asserting. Inputs come from
 * system properties, with defaults that match the first subscriber of the local server. Later
 * steps depend on earlier ones: sign-in sets the current user for the push token and card calls,
 * the SMS code is read back from the server after the resend, and the renewal and preferred card
 * use ids from earlier registrations.
 */
package com.selrolin.android;

import android.app.Activity;
import android.content.DialogInterface;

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
import com.selrolin.android.model.User;
import com.selrolin.android.retrofit.AkosbookingClient;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the app run under Robolectric, doing each job as its screens would, against the
 * server that -Dbooking.server points at. Inputs are system properties (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsExample {

    @Test
    public void runTheJobs() throws Exception {
        // Each property falls back to its default when unset.
        String email = System.getProperty("email", "marie.durand@example.com");
        String password = System.getProperty("password", "taxi2024");
        // Long.getLong gives 1 when the property is absent or not a number.
        long userId = Long.getLong("userId", 1);
        String cardNumber = System.getProperty("cardNumber", "4970101122334455");
        String expiry = System.getProperty("cardExpirationDate", "1229");
        String cvv = System.getProperty("cardCvx", "123");
        // One bare activity is passed to every operation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Shows that the application context is set before any job runs.
        System.out.println("start: application " + AlphaTaxiApplication.getContext().getClass().getSimpleName());

        // The loop reads the list the operation stored in OptionRepository, not doMain's result.
        new OptionsOperation(0, false, activity).doMain();
        StringBuilder options = new StringBuilder();
        for (Option option : OptionRepository.getInstance().getOptionsList()) {
            options.append(" [").append(option.getId()).append(' ').append(option.getTitle()).append(']');
        }
        // Each option prints as [id title], followed by the default payment option id.
        System.out.println("form options:" + options + ", default payment " + OptionsManager.getInstance().getCashSpecific());

        new POIsOperation(0, false, activity).doMain();
        System.out.println("POIs: " + AddressesManager.getInstance().getPoisList().size() + ", first "
                + AddressesManager.getInstance().getPoisList().get(0).getLabel());

        // Signing in makes the user current, which the later calls rely on for credentials.
        User user = (User) new SigninOperation(email, password, 0, false, activity).doMain();
        System.out.println("sign in: subscriber " + user.getId() + " " + user.getEmail() + " is the current user: "
                + (UserManager.getInstance().getUser() == user));

        // The token text carries the subscriber id, such as device-token-1.
        new PushNotificationTokenOperation("device-token-" + user.getId(), 0, false, activity).doMain();
        System.out.println("push token sent: " + PushNotificationManager.getInstance().isNotificationSentToServer());

        // userId is separate from the signed-in subscriber; both defaults point at subscriber 1.
        System.out.println("SMS resend: " + new SMSResendOperation(userId, 0, false, activity).doMain());
        String code;
        // booking.server must be set here, or the URL starts with null and opening it fails.
        try (InputStream in = new URL(System.getProperty("booking.server") + "/sms/" + userId).openStream()) {
            code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Confirming with the same password replaces the user returned by sign-in.
        user = (User) new SMSConfirmOperation(userId, code, password, 0, false, activity).doMain();
        System.out.println("SMS confirm with code " + code + ": subscriber " + user.getId() + " logged in, token password "
                + user.getTokenPassword());

        // The first registration must come before the renewal, which replaces it by its id.
        CardRegistrationResult first = registerCard(activity, cardNumber, expiry, cvv, true, null);
        System.out.println("first card: " + first.getCardId() + ", 3-D Secure " + first.getSecureUrl());
        CardRegistrationResult further = registerCard(activity, cardNumber, expiry, cvv, false, null);
        System.out.println("further card: " + further.getCardId() + ", 3-D Secure " + further.getSecureUrl());
        CardRegistrationResult renewed = registerCard(activity, cardNumber, expiry, cvv, false, first.getCardId());
        System.out.println("card " + first.getCardId() + " renewed as " + renewed.getCardId());

        // The further card, not the first, is made preferred.
        new SetPreferredCardOperation(further.getCardId(), 0, false, activity).doMain();
        System.out.println("preferred card: " + further.getCardId());

        // Compares two getInstance results by identity.
        System.out.println("booking service: the same on both calls: "
                + (AkosbookingClient.getInstance(activity) == AkosbookingClient.getInstance(activity)));

        AkosbookingClient.dialog(activity, "Selrolin", "Your card is registered");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        boolean shown = dialog.isShowing();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the posted dismissal runs before the state is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("dialog: shown " + shown + ", dismissed by OK " + !dialog.isShowing());
    }

    private static CardRegistrationResult registerCard(Activity activity, String cardNumber, String expiry, String cvv,
            boolean first, String cardIdToRenew) throws Exception {
        // birthDate is parsed as yyyy-MM-dd; a malformed value throws ParseException and ends the
        // run.
        return new RegisterCardOperation("CB_VISA_MASTERCARD", "Perso", cvv, expiry, cardNumber, "FR", "FR",
                new SimpleDateFormat("yyyy-MM-dd").parse(System.getProperty("birthDate", "1990-05-17")),
                first, 0, false, cardIdToRenew, activity).doMain();
    }
}
