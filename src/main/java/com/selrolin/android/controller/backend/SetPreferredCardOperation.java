/*
 * Marks one card as the preferred card through a POST with basic auth and no body, sent to a URL
 * that contains the card id. The response is not parsed, and doMain returns null.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;

import java.io.UnsupportedEncodingException;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the server that one of the cards should be defined as the preferred card used, when registering a reservation.
 */
public class SetPreferredCardOperation extends BaseOperation {

    private String cardId;

    public SetPreferredCardOperation(String cardId, int tag, boolean progressDialog, Activity activity) {
        super(tag, progressDialog, activity);
        this.cardId = cardId;
    }

    @Override
    public Object doMain() throws Exception {
        doSetPreferredCardRequest();
        return null;
    }

    public CTHttpResponse doSetPreferredCardRequest() throws UnsupportedEncodingException {
        // The id is concatenated into the path unencoded, e.g. card abc posts to
        // .../cards/abc/preferredCard. Since doMain ignores the response, failures surface only as
        // exceptions from doRequest.
        return doRequest(
                "https://api.booking.example/ws/cards/" + cardId + "/preferredCard",
                "POST",
                null, null, null,
                UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

    public boolean isSucceeded(JSONObject jsonResponse) throws JSONException {
        return true;
    }
}
