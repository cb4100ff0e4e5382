/*
 * Builds a cancelable bottom dialog with one refresh button that reloads the device list from the
 * server. with() is the only way to get an instance: it creates the dialog and wires the button
 * once, and showDialog() then shows it unless it is already on screen. A click posts a "Visible"
 * ProgressEvent on the default EventBus. It then sends a POST to the load-device path, built by a
 * MainFragment whose own completion handler receives the reply.
 */
package com.ellavo.cosylin.Helper;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MainFragment;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ProgressEvent;
import com.ellavo.cosylin.data.ServerError;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomDialogHelper {
    private DialogPlus dialogPlus;

    private static final String PATH_LOAD_DEV = "/loadDevice";

    private Activity activity;

    public DialogPlus getDialogPlus() {
        return dialogPlus;
    }

    public Button getButton() {
        return button;
    }

    private Button button;

    private BottomDialogHelper() {
    }

    /**
     * The constructor is private, so every instance comes through here with its dialog and button
     * already set up.
     */
    public static BottomDialogHelper with(Activity activity) {
        return new BottomDialogHelper().create(activity);
    }

    /**
     * Stores the activity and inflates view_show_bottom_dialog with a transparent background. The
     * button is looked up on the built dialog, so that lookup has to come after create().
     */
    private BottomDialogHelper create(final Activity activity) {
        this.activity = activity;
        dialogPlus = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(R.layout.view_show_bottom_dialog))
                .setContentBackgroundResource(R.color.transparent)
                .setCancelable(true)
                .create();
        button = (Button) dialogPlus.findViewById(R.id.err_dialog_refresh);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("---->", "onClick button");
                EventBus.getDefault().post(new ProgressEvent("Visible"));
                // The activity passed to with() must be a MainActivity, because this cast throws
                // ClassCastException for any other activity.
                String token = ((MainActivity) activity).getToken();
                String uniqueId = ((MainActivity) activity).getUniqueId();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cid", CosyLinApp.cid);
                    jsonObject.put("uri", PATH_LOAD_DEV);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String params = jsonObject.toString();
                // A fresh MainFragment is made only to build the request with the device id and to
                // reuse its onRequestCompleted for the reply.
                final MainFragment mainFragment = new MainFragment();
                // A failed refresh must close the progress too; only a successful reply does so
                // in MainFragment.
                ServerRequest request = mainFragment.newPostRequestWithDeviceId(new ServerRequest.IServerRequestListener() {
                    @Override
                    public void onRequestCompleted(ServerRequest r, boolean success, ServerError respErr, String respBody) {
                        if (!success) {
                            EventBus.getDefault().post(new ProgressEvent("Gone"));
                        }
                        mainFragment.onRequestCompleted(r, success, respErr, respBody);
                    }
                }, token, uniqueId, PATH_LOAD_DEV, CosyLinApp.cid);
                request.setTag("loadDevice");
                request.execute();
            }
        });
        return this;
    }

    public BottomDialogHelper showDialog() {
        // The check keeps show() from being called on a dialog that is already visible, so callers
        // may call this repeatedly. It returns this for chaining.
        if (!dialogPlus.isShowing()) {
            dialogPlus.show();
        }

        return this;
    }
}
