/*
 * Performs one HTTP call on a background AsyncTask and reports the outcome to a listener.
 * Factories fill per-request fields, and execute runs HttpTask. setUpHttpsConnection sends each
 * field as a request header and writes any body. Success or failure is judged by the response's
 * "error" header. After the listener is told, a token-expired code starts RequestForUpdateToken
 * and any error is shown as a toast. ServerRequestFragment creates tracked requests, forwards
 * their completion to an IServerRequestListener, and stops them when the fragment pauses or is
 * hidden.
 */
package com.ellavo.cosylin.Net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.data.MessageEvent;
import com.ellavo.cosylin.data.ServerError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.greenrobot.eventbus.EventBus;

public class ServerRequest {
    /**
     * Older callback without the headers argument; only the fragment-tracked factories take it.
     */
    public interface IServerRequestListener {
        void onRequestCompleted(ServerRequest request, boolean success, ServerError respErr, String respBody);
    }

    /**
     * The fragment is itself the IServerRequestListener2 of every request it creates, so
     * completions pass through onRequestCompleted2 here, which removes the wrapper and calls the
     * caller's listener.
     */
    public static class ServerRequestFragment extends Fragment implements IServerRequestListener2 {

        /**
         * In-flight requests paired with their listeners; an entry leaves on completion or on
         * stop.
         */
        private ArrayList<RequestWrapper> requests = new ArrayList<>();
        private Context context;

        public ArrayList getRequests() {
            return requests;
        }

        public void setContext(Context c) {
            context = c;
        }

        /**
         * Each tracked request is cancelled and its listener is told it failed, with a null error
         * and body. The list is cleared here, and onCancelled runs later on the main thread. That
         * later callback finds no wrapper, so each listener is notified once.
         */
        public void stopServerRequests() {
            if (requests != null) {
                Log.e("ServerRequest", "stopServerRequests: requests.size() : " + requests.size());
                for (RequestWrapper r : requests) {
                    r.request.stop();
                    r.listener.onRequestCompleted(r.request, false, null, null);
                }
                requests.clear();
            }

        }


        /**
         * Leaving the screen cancels outstanding calls so their results are not delivered to a
         * paused fragment.
         */
        @Override
        public void onPause() {
            super.onPause();
            stopServerRequests();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            if (hidden) {
                stopServerRequests();
            }
        }

        /**
         * The fragment factories mirror the static ones below. In addition, each registers a
         * RequestWrapper so the request can be stopped and routed back.
         */
        public ServerRequest newPostRequest(IServerRequestListener listener, String token, String id, String path) {
            ServerRequest r = new ServerRequest(this, path);

            r.path = baseUrl + path;
            r.id = id;
            r.tk = token;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        public ServerRequest newGetRequest(IServerRequestListener listener, String token, String id, String path) {

            ServerRequest r = new ServerRequest(this, path);

            r.path = baseUrl + path;
            r.id = id;
            r.tk = token;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        public ServerRequest newPostJSONRequest(IServerRequestListener listener, String token, String id, String path, String body) {

            ServerRequest r = new ServerRequest(this, path);
            r.path = baseUrl + path;
            r.tk = token;
            r.id = id;
            r.body = body;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        /**
         * id is forced to "" so a login sends an empty id header instead of any previous value.
         */
        public ServerRequest newAuthorizeRequest(IServerRequestListener listener, String path, String account, String password, String body) {

            ServerRequest r = new ServerRequest(this, path);
            r.path = baseUrl + path;
            r.account = account;
            r.password = password;
            r.id = "";
            r.body = body;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        public ServerRequest visitorAuthorizeRequest(IServerRequestListener listener, String path, String account, String body) {

            ServerRequest r = new ServerRequest(this, path);
            r.path = baseUrl + path;
            r.account = account;
            r.password = "";
            r.id = "";
            r.body = body;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        /**
         * No body is set, so setUpHttpsConnection writes nothing after connecting; only account
         * and password headers go out.
         */
        public ServerRequest newRegisterRequest(IServerRequestListener listener, String path, String account, String password) {
            ServerRequest r = new ServerRequest(this, path);
            r.path = baseUrl + path;
            r.account = account;
            r.password = password;
            requests.add(new RequestWrapper(r, listener));
            return r;
        }

        public ServerRequest newPostRequestWithDeviceId(IServerRequestListener listener, String token, String id, String path, String cid) {

            ServerRequest r = new ServerRequest(this, path);

            r.tk = token;
            r.id = id;
            r.cid = cid;
            r.path = baseUrl + path;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }

        /**
         * cid and planId are sent as headers of the same names.
         */
        public ServerRequest newDeletePlanRequest(IServerRequestListener listener, String token, String id, String path, String cid, String planId) {

            ServerRequest r = new ServerRequest(this, path);
            r.path = baseUrl + path;
            r.cid = cid;
            r.tk = token;
            r.id = id;
            r.planId = planId;
            requests.add(new RequestWrapper(r, listener));

            return r;
        }


        /**
         * Requests are matched by identity, not equality; an unknown or already-stopped request is
         * ignored.
         */
        @Override
        public void onRequestCompleted2(ServerRequest r, boolean success, ServerError respErr,String headers, String respBody) {

            RequestWrapper rwp = getRequest(r);
            if (rwp != null) {
                requests.remove(rwp);
                rwp.listener.onRequestCompleted(r, success, respErr, respBody);
            }
        }

        private RequestWrapper getRequest(ServerRequest r) {

            for (RequestWrapper wrapper : requests) {
                if (wrapper.request == r) {
                    return wrapper;
                }
            }
            return null;
        }
    }

    /**
     * Defaults of "" matter: every field becomes a header, and body.equals("") decides whether
     * anything is written.
     */
    private String mExtTag;
    private String path = "";
    private String tag;
    private String account = "";
    private String id = "";
    private String password = "";
    private String cid = "";
    private String tk = "";
    private String planId = "";
    private String body = "";

    // for extHead info
    private static String extHeaderKey;
    private static String extHeaderValue;

    private final String mPath;
    private HttpUriRequest mRequest;
    private HttpTask mTask;
    private IServerRequestListener2 mListener;
    public interface IServerRequestListener2 {
        void onRequestCompleted2(ServerRequest request, boolean success, ServerError respErr, String headers,String respBody);
    }

    /**
     * Read once when the class loads; later changes to the server URL in CosyLinApp do not reach
     * requests.
     */
    private static String baseUrl = CosyLinApp.getHttpsServerUrl();



    private ServerRequest(IServerRequestListener2 listener, String path) {
        mListener = listener;
        mPath = path;
    }

    public String path() {
        return mPath;
    }

    public String tag() {
        return tag;
    }

    public void setExtHeader(String key, String value){
        extHeaderKey = key;
        extHeaderValue = value;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtTag(String extTag) {
        mExtTag = extTag;
    }

    public String extTag() {
        return mExtTag;
    }

    /**
     * Sets every request field as a header; the id goes out twice, as "id" and as "uniqueId". Any
     * exception returns null, which doInBackground turns into the generic network error.
     */
    public static URLConnection setUpHttpsConnection(String urlString, MainActivity activity, String tk , String cid ,String account,String id ,String password,String planId,String body) {
        URL url;
        URLConnection urlConn;
        try {
            url = new URL(urlString);
            urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("tk", tk);
            urlConn.setRequestProperty("id", id);
            urlConn.setRequestProperty("uniqueId", id);
            urlConn.setRequestProperty("cid", cid);
            urlConn.setRequestProperty("planId", planId);
            urlConn.setRequestProperty("password", password);
            urlConn.setRequestProperty("account", account);
            if(extHeaderKey != null) {
                Log.e("ServerRequest", "setUpHttpsConnection: extHead not null" );
                urlConn.setRequestProperty(extHeaderKey, extHeaderValue);
                extHeaderKey = null;
                extHeaderValue = null;
            }
            // Paths containing /loadFirmVCode get a 120-second connect timeout; every other path
            // gets 15 seconds.
            if (urlString.contains("/loadFirmVCode")) {
                urlConn.setConnectTimeout(120000);
            } else {
                urlConn.setConnectTimeout(15000);
            }
            urlConn.connect();

            // The body is written as UTF-8 after connect; an empty string means no body is
            // written.
            if (!body.equals("")) { // if body not isEmpty
                byte[] outputInBytes = body.getBytes("UTF-8");

                OutputStream os = urlConn.getOutputStream();
                os.write( outputInBytes );
                os.close();
            }
            return urlConn;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ServerRequest", "Failed to establish SSL connection to server: " + e.toString());
        }
        return null;

    }



    /**
     * From Honeycomb on, AsyncTask.execute is serial, so the thread-pool executor is used to let
     * several requests run in parallel.
     */
    public void execute() {
        mTask = new HttpTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mTask.execute();
        }

    }

    /**
     * cancel(true) may interrupt the background thread; the task then ends through onCancelled,
     * not onPostExecute.
     */
    public void stop() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    private void onHttpTaskCompleted(Boolean success, ServerError respErr, String headers,String respBody) {
        if (mListener != null) {
            mListener.onRequestCompleted2(this, success, respErr, headers,respBody);
        }
    }

    public class HttpTask extends AsyncTask<Void, Void, Boolean> {

        private String mRespBody;
        private ServerError mRespError;
        private String headers;

        /**
         * Runs off the main thread and returns the success flag. The error, body and "email"
         * header are left in fields for the main-thread callbacks. A missing "error" header value,
         * as judged by ServerError.hasError, counts as success.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean ret = false;
            URLConnection urlConn;
            urlConn = ServerRequest.setUpHttpsConnection(path, null, tk, cid, account, id, password, planId,body);

            if (urlConn == null) {
                ret = false;
                mRespError = ServerError.genericNetworkError();
            }

            else {
                try {
                    if (!ServerError.hasError(urlConn.getHeaderField("error"))) {

                        String email = urlConn.getHeaderField("email");
                        if (email != null) {
                            Log.e("", "doInBackground: " + email);
                        } else {
                            Log.e("", "email is empty: ");
                        }
                        // The "email" response header, possibly null, is what listeners receive as
                        // the headers argument.
                        headers = email;
                        String result = "";
                        InputStream is = urlConn.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        String inputLine;
                        // Lines are joined without separators, so a body of "a\nb" reaches the
                        // listener as "ab".
                        while ((inputLine = in.readLine()) != null) {
                            result += inputLine;
                        }
                        mRespBody = result;

                        is.close();
                        in.close();
                        ret = true;

                        Log.e("ServerRequest", "resp: ----" + result);

                        return ret;

                    } else {
                        ret = false;
                        mRespError = ServerError.parseServerError(urlConn);

                        // For the controller-offline code, an active poll consumes the flag and
                        // returns quietly. Otherwise a MessageEvent with the code is posted on
                        // EventBus for subscribers.
                        if (mRespError.getCode() == ServerError.ERR_CONTROLLER_OFFLINE) {

                            if (CosyLinApp.polling) {
                                CosyLinApp.polling = false;
                                return false;
                            }

                            MessageEvent messageEvent = new MessageEvent(mRespError.getCode());
                            EventBus.getDefault().post(messageEvent);
                        }

                    }
                } catch (SocketTimeoutException s) {
                    // A timeout, like any other exception below, maps to the generic network
                    // error, which onPostExecute shows as a toast.
                    Log.e("", "doInBackground: SocketTimeoutException");
                    ret = false;
                    mRespError = ServerError.genericNetworkError();
                    s.printStackTrace();
                } catch (Exception e) {
                    ret = false;
                    mRespError = ServerError.genericNetworkError();
                    e.printStackTrace();
                }
            }
            return ret;
        }

        /**
         * Runs on the main thread, so the listener, the token refresh and the toast all happen on
         * the main thread.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            Log.e("", "onPostExecute: ");
            // The listener is called once here. For code 2 the token refresh starts after it.
            onHttpTaskCompleted(success, mRespError,headers, mRespBody);


            if (mRespError != null) {
                Log.e("update token", "mRespError is : " + mRespError.getCode());
                if (mRespError.getCode() == ServerError.ERR_TOKEN_EXPIRED) {

                    RequestForUpdateToken.instance().updateToken();
                }


                Log.e( "update token", "mRespError is : "+ mRespError.getMsg() );
                // The toast is shown for every error, including token expiry.
                Toast.makeText(CosyLinApp.getAppContext(), mRespError.getMsg(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Reports failure with whatever error, headers or body doInBackground had set before it
         * stopped, all possibly null.
         */
        @Override
        protected void onCancelled() {
            Log.e("", "onCancelled: ");
            onHttpTaskCompleted(false, mRespError,headers,mRespBody);
        }
    }

    /**
     * The static factories do no tracking; the listener receives the completion directly and
     * nothing stops the request when a screen goes away.
     */
    public static ServerRequest newPostRequest(IServerRequestListener2 listener, String token, String id, String path) {

        ServerRequest r = new ServerRequest(listener, path);

        r.path = baseUrl + path;
        r.id = id;
        r.tk = token;

        return r;
    }
    public static ServerRequest newGetRequest(IServerRequestListener2 listener, String token, String id, String path) {

        ServerRequest r = new ServerRequest(listener, path);

        r.path = baseUrl + path;
        r.id = id;
        r.tk = token;

        return r;
    }

    public static ServerRequest newPostJSONRequest(IServerRequestListener2 listener, String token, String id, String path, String body) {

        ServerRequest r = new ServerRequest(listener, path);
        r.path = baseUrl + path;
        r.tk = token;
        r.id = id;
        r.body = body;
        return r;
    }

    public static ServerRequest newAuthorizeRequest(IServerRequestListener2 listener, String path, String account, String password, String body) {

        ServerRequest r = new ServerRequest(listener, path);
        r.path = baseUrl + path;
        r.account = account;
        r.password = password;
        r.id = "";
        r.body = body;
        return r;
    }

    public static ServerRequest visitorAuthorizeRequest(IServerRequestListener2 listener, String path, String account, String body) {

        ServerRequest r = new ServerRequest(listener, path);
        r.path = baseUrl + path;
        r.account = account;
        r.password = "";
        r.id = "";
        r.body = body;
        return r;
    }



    /**
     * Pairs a tracked request with the caller's listener so ServerRequestFragment can find it by
     * identity and forward or cancel it.
     */
    public static class RequestWrapper {
        private ServerRequest request;
        private IServerRequestListener listener;

        public RequestWrapper(ServerRequest r, IServerRequestListener l) {
            request = r;
            listener = l;
        }
    }

}
