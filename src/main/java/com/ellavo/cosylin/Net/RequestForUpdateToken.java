/*
 * Sends a fresh login request using credentials held by CosyLinApp and applies the token it
 * returns. updateToken chooses the visitor login or the account login and tags the request.
 * onRequestCompleted2 uses that tag to pick the matching reply parser. Only successful replies
 * change anything; a failed login leaves the old token in place.
 */
package com.ellavo.cosylin.Net;

import android.net.Uri;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.data.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that logs in again, either as a visitor or with the account, after ServerRequest sees
 * error code 2. The new token and id are stored in MainActivity and handed to MsgManager.
 */
public class RequestForUpdateToken implements ServerRequest.IServerRequestListener2{
    /**
     * Eager singleton; ServerRequest calls updateToken on it when a reply carries the
     * token-expired code.
     */
    private static final RequestForUpdateToken instance = new RequestForUpdateToken();
    private static MainActivity mainActivity;
    public static final String TAG_UPDATE_TOKEN_LOGIN = "updateTokenLogin";
    public static final String TAG_UPDATE_TOKEN_VISITOR = "updateTokenVisitor";
    OnFragmentInteractionListener mListener;

    public static RequestForUpdateToken instance() {
        return instance;
    }

    /**
     * The visitor login is used when the app is in visitor mode and has a visitor id. Otherwise it
     * needs both account and password. If neither holds, no request is sent.
     */
    public void updateToken()
    {
        boolean isVisitor = CosyLinApp.isVisitor();
        String visitID = CosyLinApp.getVisitorID();
        String account = CosyLinApp.getAccount();
        String password = CosyLinApp.getPassword();

        if (isVisitor && visitID != null) {
            JSONObject js = new JSONObject();
            try {
                js.put("visitorId", visitID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ServerRequest request = ServerRequest.visitorAuthorizeRequest(
                    RequestForUpdateToken.this,
                    "/loginVisitor",
                    visitID,
                    js.toString()
            );
            request.setTag(TAG_UPDATE_TOKEN_VISITOR);
            request.execute();
        } else if (account != null && password != null){

            JSONObject js = new JSONObject();
            try {
                js.put("Account", account);
                js.put("Password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // newAuthorizeRequest also places account and password in request headers, so the
            // credentials travel both as headers and in the JSON body.
            ServerRequest request = ServerRequest.newAuthorizeRequest(
                    RequestForUpdateToken.this,
                    "/login",
                    account,
                    password,
                    js.toString());

            request.setTag(TAG_UPDATE_TOKEN_LOGIN);
            request.execute();

        }
    }

    /**
     * Expects a JSON reply with "tk" and "id". If parsing fails, empty strings are stored as the
     * token and id.
     */
    private void loginTokenUpdate(boolean success , ServerError respErr, String respBody)
    {
        String tk = "";
        String uniqueId = "";
        if (success) {
            try {
                JSONObject obj = new JSONObject(respBody);
                tk = obj.getString("tk");
                uniqueId = obj.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MainActivity.setmUniqueId(uniqueId);
            MainActivity.setToken(tk);
            Log.e("RequestForUpdateToken", "loginTokenUpdate: token updated");

            // MsgManager keeps its own copy of the token for its later requests.
            MsgManager.instance().updateToken(new Uri.Builder()
                    .path("/login")
                    .appendQueryParameter("token", tk)
                    .appendQueryParameter("id", uniqueId)
                    .build());

        }
    }

    /**
     * Same as the account path, but a visitor reply may also carry "modules_min_support", which is
     * saved through Module.
     */
    private void visitorIDTokenUpdate(boolean success, ServerError respErr, String respBody) {

        String tk = "";
        String uniqueId = "";
        if (success) {
            try {
                JSONObject obj = new JSONObject(respBody);
                tk = obj.getString("tk");
                uniqueId = obj.getString("id");
                // Checked with has so that a reply without this key keeps the normal path; by then
                // tk and id have already been read either way.
                if (obj.has("modules_min_support")) {
                    String minSupportDate = obj.getString("modules_min_support");
                    com.ellavo.cosylin.data.Module.saveMinSupportDate(minSupportDate);
                }
            } catch (JSONException e) {
                // As for the account login above, a reply that fails to parse leaves the empty
                // strings (or whatever was read before the failure) as the token and id.
                e.printStackTrace();
            }
            MainActivity.setmUniqueId(uniqueId);
            MainActivity.setToken(tk);

            // MsgManager keeps its own copy of the token for its later requests.
            MsgManager.instance().updateToken(new Uri.Builder()
                    .path("/loginVisitor")
                    .appendQueryParameter("token", tk)
                    .appendQueryParameter("id", uniqueId)
                    .build());
        }
    }

    /**
     * Dispatches on the tag set in updateToken; failed replies are only logged.
     */
    @Override
    public void onRequestCompleted2(ServerRequest request, boolean success, ServerError respErr, String headers, String respBody) {
        Log.e("update token", "success: " + success);
        if (respErr != null)
            Log.e("update token", "error: " + respErr.getCode());
        if (success){
            switch (request.tag()){
                // These literals must stay equal to TAG_UPDATE_TOKEN_LOGIN and
                // TAG_UPDATE_TOKEN_VISITOR, or replies will match no case and be dropped.
                case "updateTokenLogin":
                    loginTokenUpdate(success,respErr,respBody);
                    break;
                case "updateTokenVisitor":
                    visitorIDTokenUpdate(success,respErr,respBody);
                    break;
            }
        }
    }
}
