/*
 * Binds each device held by a Main object to a list row showing its name, image, online state,
 * owner label, unread message badge and a relay switch. getView recycles rows through a ViewHolder
 * tag and sets every field again on each call, so no value from an earlier device is left behind.
 * Pressing the switch flips its selected state and asks the MainFragment passed in as the click
 * listener to send "open" or "break" for that device, after storing the device id in
 * CosyLinApp.cid. updateData swaps in a new Main and redraws, and getImage starts an image picker
 * from the held activity.
 */
package com.ellavo.cosylin.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.MainFragment;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;

import java.lang.reflect.Field;

public class MainFragmentDeviceAdapter extends BaseAdapter {

    private final LayoutInflater viewInflater;
    private Main main;
    /**
     * Must be the MainFragment, because the switch handler casts it to that type.
     */
    private View.OnClickListener btnClickListener = null;
    /**
     * The current user's account, compared with each device's account to pick the owner label.
     */
    private String myAccount = null;
    private Activity activity;

    public MainFragmentDeviceAdapter(final Main main, final LayoutInflater viewInflater,
                                     final View.OnClickListener btnClickListener,
                                     final String account, Activity activity) {
        this.viewInflater = viewInflater;
        this.main = main;
        this.btnClickListener = btnClickListener;
        this.myAccount = account;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return main.getDeviceCount();
    }

    @Override
    public Object getItem(int position) {
        return main.getDeviceByPos(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        if (convertView == null) {


            convertView = viewInflater.inflate(R.layout.fragment_main_device_list_item, null);
            vh = new ViewHolder();
            vh.deviceImageView = (ImageView) convertView.findViewById(R.id.device_list_item_Image);
            vh.deviceNameView = (TextView) convertView.findViewById(R.id.device_list_item_name);
            vh.netStatusTextView = (TextView) convertView.findViewById(R.id.device_list_item_status_text);
            vh.netStatusImageView = (ImageView) convertView.findViewById(R.id.device_list_item_status_image);
            vh.signTextView = (TextView) convertView.findViewById(R.id.device_list_item_sign_text);
            vh.signImageView = (ImageView) convertView.findViewById(R.id.device_list_item_sign_image);
            vh.messageTag = (TextView) convertView.findViewById(R.id.device_list_item_message_tag);
            vh.switchBtn = (ImageButton) convertView.findViewById(R.id.device_list_item_on_off);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();

        }

        final Device d = main.getDeviceByPos(position);
        vh.deviceNameView.setText(d.getDeviceName());

        // The button's selected state mirrors the relay: selected when the relay is open.
        if (d.isRelayOpen()) {
            vh.switchBtn.setSelected(true);
        } else {
            vh.switchBtn.setSelected(false);
        }
        // A fresh listener is set on each bind, so it acts on the device shown now, even in a
        // recycled row.
        vh.switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment mainFragment = (MainFragment) btnClickListener;
                if (mainFragment != null) {
                    // Stored before the command, so the shared app state names the device being
                    // switched.
                    CosyLinApp.cid = d.getId();
                    // The button is flipped at once from its current selection, not from any
                    // reply: unselected sends "open" and selected sends "break".
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        mainFragment.doOperation("open", d.getId());
                    } else {
                        v.setSelected(false);
                        mainFragment.doOperation("break", d.getId());
                    }
                }
            }

        });


        // Look up the drawable resource id by its field name
        String imageName = d.getDeviceImage();
        // Cleared first, so a recycled row keeps no earlier device's image.
        vh.deviceImageView.setImageDrawable(null);
        try {
            // getDeviceImage must equal a field name in R.drawable. Otherwise the exception is
            // caught and the row shows no image.
            Field field = R.drawable.class.getDeclaredField(imageName);
            // The field is a static int, so get(null) reads it, and its text is parsed back into
            // the resource id. A non-numeric value would raise NumberFormatException, which the
            // IllegalArgumentException catch also covers.
            int resourceId = Integer.parseInt(field.get(null).toString());
            vh.deviceImageView.setImageResource(resourceId);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }


        // Only the exact text "online" shows the switch. Any other status hides it with GONE, so
        // an offline device can't be toggled from its row.
        if (d.getNetStatus().equals("online")) {
            vh.netStatusImageView.setBackgroundResource(R.drawable.new_icon_online);
            vh.netStatusTextView.setText(R.string.frag_device_list_item_online);
            vh.switchBtn.setVisibility(View.VISIBLE);
        } else {
            vh.netStatusImageView.setBackgroundResource(R.drawable.new_icon_offline);
            vh.netStatusTextView.setText(R.string.frag_device_list_item_offline);
            vh.switchBtn.setVisibility(View.GONE);
        }

        Log.e("adapter", "account is :" + d.getAccount());
        // The user's own devices and any account containing "Visitor_" get the same green
        // own-device look. All other devices show the other-vendor picture and the account name
        // followed by a suffix string in grey.
        if (d.getAccount().equals(myAccount)) {
            vh.signImageView.setBackgroundResource(R.drawable.new_icon_mydevice);
            vh.signTextView.setText(R.string.frag_device_list_item_original);
            vh.signTextView.setTextColor(Color.parseColor("#007236"));
        } else if (d.getAccount().contains("Visitor_")) {
            vh.signImageView.setBackgroundResource(R.drawable.new_icon_mydevice);
            vh.signTextView.setText(R.string.frag_device_list_item_original);
            vh.signTextView.setTextColor(Color.parseColor("#007236"));
        } else {
            vh.signImageView.setBackgroundResource(R.drawable.pic_other_vendor);
            vh.signTextView.setText(d.getAccount() + viewInflater.getContext().getString(R.string.frag_device_list_item_other));
            vh.signTextView.setTextColor(Color.parseColor("#666666"));

        }

        // Unread count for this device id, read from the shared MsgManager.
        int messageNum = MsgManager.instance().getUnreadEventCount(d.getId());

        if (messageNum == 0) {
            vh.messageTag.setVisibility(View.GONE);
        } else {
            vh.messageTag.setVisibility(View.VISIBLE);
            // Counts above 99 are capped at "99": 150 shows 99 and 42 shows 42. A count of zero
            // hides the badge.
            if (messageNum > 99) {
                vh.messageTag.setText("99");
            } else {
                vh.messageTag.setText("" + messageNum);
            }
        }


        return convertView;
    }


    /**
     * Opens a chooser for any image type with request code 3; the picked image comes back to the
     * activity's onActivityResult under that code.
     */
    public void getImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
    }


    public void invalidate() {
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the data source; getCount and getView read from the new Main on the next redraw.
     */
    public void updateData(final Main main) {
        this.main = main;
        this.invalidate();
    }

    private class ViewHolder {
        public ImageView deviceImageView;
        public TextView deviceNameView;
        public TextView netStatusTextView;
        public ImageView netStatusImageView;
        public TextView signTextView;
        public ImageView signImageView;
        public ImageButton switchBtn;
        public TextView messageTag;
    }


}
