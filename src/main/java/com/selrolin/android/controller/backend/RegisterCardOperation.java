/*
 * Registers a payment card in three HTTP steps, each feeding the next. A registration call to the
 * booking backend yields an upload URL, an access key and registration data. The card details are
 * then posted to that URL, and its raw response body becomes the token data. Finally a confirm
 * call with that data returns the secure confirmation URL. doMain returns the card id and that
 * URL, or null after handing any CTHttpError to the error handler. The card details live in fields
 * only until the token step clears them, so an instance serves a single run.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.CardConfirmation;
import com.selrolin.android.model.CardRegistration;
import com.selrolin.android.model.CardRegistrationResult;
import com.selrolin.android.model.CardToken;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpError;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a card for a user, which consists of multiple (3) web requests:
 * <p>
 * 1st: register the card as CB bank card (over own endpoint)
 * 2nd: send the card details to the card registration URL and get a card token
 * 3rd: confirm the card (over own endpoint) and get the secure confirmation URL
 * <p>
 */
public class RegisterCardOperation extends BaseOperation {

    /**
     * Receives every CTHttpError raised by the three requests; doMain then returns null.
     */
    private final AkosCbHttpErrorHandler akosCbHttpErrorHandler = new AkosCbHttpErrorHandler();

    private String type;
    private String alias;
    private String nationality;
    private String country;
    private Date birthDate;
    /**
     * Selects the first-time registration call, which also sends the owner's birth date,
     * nationality and country, instead of the plain card call.
     */
    private boolean firstCardRegistration;

    private String cvv;
    private String expirationDate;
    private String cardNumber;

    /**
     * When set, the card call becomes a renewal that names this card as previousCard.
     */
    private String renewCardId;

    public final static String MIME_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

    public RegisterCardOperation(String type, String alias, String cvv, String expirationDate, String cardNumber,
                                 String nationality, String country, Date birthDate, boolean firstCardRegistration,
                                 int tag, boolean progressDialog, String cardIdToRenew, Activity activity) {
        super(tag, progressDialog, activity);
        this.type = type;
        this.alias = alias;
        this.cvv = cvv;
        this.expirationDate = expirationDate;
        this.cardNumber = cardNumber;
        this.nationality = nationality;
        this.country = country;
        this.birthDate = birthDate;
        this.firstCardRegistration = firstCardRegistration;
        this.renewCardId = cardIdToRenew;
    }

    @Override
    public CardRegistrationResult doMain() throws Exception {
        try {
            CardRegistration cardRegistration;
            if (firstCardRegistration) {
                cardRegistration = doInitialRegisterCardRequest();
                // The user is marked as having registered a first card as soon as the first call
                // parses, before the token and confirm steps; a failure in those later steps does
                // not undo it.
                UserManager.getInstance().handleSuccessfulRegisteredFirstCard();
            } else {
                cardRegistration = doRegisterCardRequest();
            }
            CardToken cardToken = doTokenCardRequest(cardRegistration);
            CardConfirmation cardConfirmation = doConfirmCardRequest(cardToken);
            return new CardRegistrationResult(cardToken.getCardId(), cardConfirmation.getSecureUrl());
        } catch (CTHttpError e) {
            akosCbHttpErrorHandler.handleHTTPError(e);
            return null;
        }
    }

    /**
     * birthDate must be non-null and is sent as yyyy-MM-dd, e.g. 7 March 1990 becomes 1990-03-07.
     * Only alias is encoded with ServerKeys.CHAR_SET_ENCODE; the other parts use StringBody's
     * default charset.
     */
    private CardRegistration doInitialRegisterCardRequest() throws UnsupportedEncodingException, JSONException {
        MultipartEntity requestEntity = new MultipartEntity();
        requestEntity.addPart("birthDate", new StringBody(new SimpleDateFormat("yyyy-MM-dd").format(birthDate)));
        requestEntity.addPart("nationality", new StringBody(nationality));
        requestEntity.addPart("country", new StringBody(country));
        requestEntity.addPart("type", new StringBody(type));
        requestEntity.addPart("alias", new StringBody(alias, ServerKeys.CHAR_SET_ENCODE));

        CTHttpResponse initialRegisterCardResponse = doRequest("https://api.booking.example/ws/akoscbuser",
                "POST", null, null,
                requestEntity,
                UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        return parseCardRegistration(initialRegisterCardResponse);
    }

    private CardRegistration doRegisterCardRequest() throws UnsupportedEncodingException, JSONException {
        // The renewal path uses the user's id, not a card id, e.g. user 42 posts to
        // .../cards/42/renew-card; the card being replaced travels in the previousCard part.
        int userId = UserManager.getInstance().getUser().getId();
        String url = (renewCardId == null)
                ? "https://api.booking.example/ws/cards"
                : "https://api.booking.example/ws/cards/" + userId + "/renew-card";
        MultipartEntity requestEntity = new MultipartEntity();
        requestEntity.addPart("type", new StringBody(type));
        requestEntity.addPart("alias", new StringBody(alias, ServerKeys.CHAR_SET_ENCODE));
        if (renewCardId != null) {
            requestEntity.addPart("previousCard", new StringBody(renewCardId));
        }

        CTHttpResponse cardRegistrationResponse = doRequest(url,
                "POST", null, null,
                requestEntity,
                UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        return parseCardRegistration(cardRegistrationResponse);
    }

    /**
     * Posts the card number, expiry and CVV as a URL-encoded form to the URL returned by the
     * registration step, together with its access key and registration data. Unlike the other two
     * calls, this one is sent without the user's basic auth.
     */
    private CardToken doTokenCardRequest(CardRegistration cardRegistration) throws UnsupportedEncodingException {
        String url = cardRegistration.getCardRegistrationUrl();
        List<BasicNameValuePair> requestEntity = new LinkedList<BasicNameValuePair>();
        requestEntity.add(new BasicNameValuePair("accessKeyRef", cardRegistration.getAccessKey()));
        requestEntity.add(new BasicNameValuePair("data", cardRegistration.getRegistrationData()));
        requestEntity.add(new BasicNameValuePair("cardCvx", cvv));
        requestEntity.add(new BasicNameValuePair("cardExpirationDate", expirationDate));
        requestEntity.add(new BasicNameValuePair("cardNumber", cardNumber));
        CTHttpResponse cardTokenResponse = doRequest(url,
                "POST", MIME_TYPE_X_WWW_FORM_URLENCODED,
                null,
                new UrlEncodedFormEntity(requestEntity),
                null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

        // drop the card details now that the request has been made
        cvv = null;
        cardNumber = null;
        expirationDate = null;

        return parseCardToken(cardRegistration, cardTokenResponse);
    }

    private CardConfirmation doConfirmCardRequest(CardToken cardToken) throws UnsupportedEncodingException, JSONException {
        // cardToken was built from the registration id and the token body, so this step needs
        // doTokenCardRequest to have run first.
        String url = "https://api.booking.example/ws/card/" + cardToken.getCardId() + "/confirm";
        List<BasicNameValuePair> requestEntity = new LinkedList<BasicNameValuePair>();
        requestEntity.add(new BasicNameValuePair("registrationData", cardToken.getRegistrationData()));
        requestEntity.add(new BasicNameValuePair("redirectUrl", "https://api.booking.example/cardConfirmed"));
        CTHttpResponse cardConfirmationResponse = doRequest(url,
                "POST", MIME_TYPE_X_WWW_FORM_URLENCODED,
                null,
                new UrlEncodedFormEntity(requestEntity),
                UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        return parseCardConfirmation(cardConfirmationResponse);
    }

    /**
     * getString throws JSONException when any of id, cardRegistrationUrl, registrationData or
     * accessKey is missing, which ends the run without a CardRegistration.
     */
    private CardRegistration parseCardRegistration(CTHttpResponse cardRegistrationHttpResponse) throws JSONException {
        JSONObject jsonObject = new JSONObject((String) cardRegistrationHttpResponse.response);

        String id = jsonObject.getString("id");
        String cardRegistrationUrl = jsonObject.getString("cardRegistrationUrl");
        String registrationData = jsonObject.getString("registrationData");
        String accessKeyRef = jsonObject.getString("accessKey");

        return new CardRegistration(id, cardRegistrationUrl, registrationData, accessKeyRef);
    }

    /**
     * The token endpoint's response is used as is, without JSON parsing, so its whole body becomes
     * the registration data sent in the confirm step.
     */
    private CardToken parseCardToken(CardRegistration cardRegistration, CTHttpResponse cardTokenHttpResponse) {
        return new CardToken(cardRegistration.getId(), (String) cardTokenHttpResponse.response);
    }

    /**
     * Only card3DSConfirmationUrl is read; if it is absent, getString throws JSONException.
     */
    private CardConfirmation parseCardConfirmation(CTHttpResponse cardConfirmationHttpResponse) throws JSONException {
        JSONObject jsonObject = new JSONObject((String) cardConfirmationHttpResponse.response);
        return new CardConfirmation(jsonObject.getString("card3DSConfirmationUrl"));
    }

}
