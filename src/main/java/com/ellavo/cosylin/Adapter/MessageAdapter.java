/*
 * Renders a list of MsgManager.Msg entries as rows with a type icon, a text line and a flag image.
 * getView picks a branch by message type. For "evsystem" rows the title and abstract choose the
 * text further. Timer and state rows turn the abstract into an open or close sentence through
 * parseTimerMsg or parseStateMsg. Each row's text starts with the date from getDate followed by a
 * line break. Only "evsystem" rows can show the flag; every other branch hides it, which also
 * clears a flag left on a recycled row.
 */
package com.ellavo.cosylin.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageAdapter extends BaseAdapter {

    private final LayoutInflater viewInflater;
    private MsgManager msgManager;

    /**
     * The list passed in, kept as it is; getCount and getView read it directly.
     */
    private ArrayList<MsgManager.Msg> myList;

    public MessageAdapter(final LayoutInflater viewInflater,
                          final ArrayList<MsgManager.Msg> mList) {
        this.viewInflater = viewInflater;
        msgManager = MsgManager.instance();
        myList = mList;
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {

        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        if (convertView == null) {

            convertView = viewInflater.inflate(R.layout.fragment_message_list_item, null);
            vh = new ViewHolder();
            vh.msgTypeImage = (ImageView) convertView.findViewById(R.id.message_list_item_Image);
            vh.msgTime = (TextView) convertView.findViewById(R.id.message_list_item_time);
            vh.msgFlag = (ImageView) convertView.findViewById(R.id.message_list_item_flag);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();

        }

        MsgManager.Msg msg = myList.get(position);
        // A null or unknown type falls through to the last branch: the generic icon, date and detail.
        if(msg.type() != null && msg.type().equals("evsystem")) {
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_other_log);
            // Flag 0 shows the flag image; any other value hides it.
            if (msg.flag() == 0) {
                vh.msgFlag.setVisibility(View.VISIBLE);
            } else {
                vh.msgFlag.setVisibility(View.INVISIBLE);
            }
            // Date and detail first; the branches below override the text for known kinds.
            vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.detail());
            // Checked in this order, so a title of "online" or "offline" wins over an "addDev"
            // abstract. A "youmeng" title keeps the date-and-detail text.
            if (msg.title().equals("online")) {
                vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.from() + viewInflater.getContext().getString(R.string.frag_device_list_item_online));
                vh.msgTypeImage.setImageResource(R.drawable.new_icon_online_log);
            } else if (msg.title().equals("offline")) {
                vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.from() + viewInflater.getContext().getString(R.string.frag_device_list_item_offline));
                vh.msgTypeImage.setImageResource(R.drawable.new_icon_offline_log);
            } else if (msg.abstracts().equals("addDev")) {
                vh.msgTime.setText(getDate(msg.date()) + " \n" + viewInflater.getContext().getString(R.string.frag_device_device_add_by_another_account));
                vh.msgTypeImage.setImageResource(R.drawable.new_icon_add_log);
            } else if (msg.title().equals("youmeng")) {
                vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.detail());
            }
        }else if(msg.type() != null && msg.type().equals("evtimer")) {
            String event = parseTimerMsg(msg.abstracts());
            vh.msgTime.setText(getDate(msg.date()) + " \n" + event);
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_timer_log);
            // Hidden, as in every branch but the system one, so a recycled row never shows a flag
            // from an earlier message.
            vh.msgFlag.setVisibility(View.INVISIBLE);
        }else if(msg.type() != null && msg.type().equals("evtrigger")) {
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_timer_log);
            vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.detail());
            vh.msgFlag.setVisibility(View.INVISIBLE);
        }else if(msg.type() != null && msg.type().equals("state")) {
            String event = parseStateMsg(msg.abstracts());
            vh.msgTime.setText(getDate(msg.date()) + " \n" + event);
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_schedule_log);
            vh.msgFlag.setVisibility(View.INVISIBLE);
        }else if(msg.type() != null && msg.type().equals("leftOn")) {
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_other_log);
            vh.msgTime.setText(getDate(msg.date()) + " \n" + viewInflater.getContext().getString(R.string.notification_text02));
            vh.msgFlag.setVisibility(View.INVISIBLE);
        }else{
            vh.msgTypeImage.setImageResource(R.drawable.new_icon_other_log);
            vh.msgTime.setText(getDate(msg.date()) + " \n" + msg.detail());
            vh.msgFlag.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    /**
     * Any abstract containing "open" anywhere gives the open sentence; everything else gives the
     * close sentence.
     */
    private String parseStateMsg(String abstracts){
        if(abstracts.contains("open")){
            return viewInflater.getContext().getString(R.string.frag_event_timer_message_open_device);
        }{
            return viewInflater.getContext().getString(R.string.frag_event_timer_message_close_device);

        }
    }

    /**
     * Null or empty input gives an empty string. Otherwise the text is split on colons. With two
     * or more parts the second decides: "a:open" gives the open sentence, and "a:close" or any
     * other second part gives the close sentence. With a single part, such as "abc", the abstract
     * is returned unchanged.
     */
    private String parseTimerMsg(String timerAbstract){
        if(timerAbstract == null || timerAbstract.equals("")){
            return "";
        }

        String[] strings = timerAbstract.split(":");
        if(strings.length >= 2){
            String event = "";
            if(strings[1].equals("open")){
                event = viewInflater.getContext().getString(R.string.frag_event_timer_message_open_device);
            }else {
                event = viewInflater.getContext().getString(R.string.frag_event_timer_message_close_device);
            }
            return event;
        }
        return timerAbstract;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000L to get milliseconds, so 90 becomes
     * 90000. The result is formatted as year-month-day, two spaces, then 24-hour time, in the
     * device's default time zone.
     */
    private String getDate(long timeSeconds) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        Date netDate = (new Date(timeSeconds * 1000L));
        return sdf.format(netDate);
    }

    /**
     * Views of one row, kept as its tag so recycling skips the lookups.
     */
    private class ViewHolder {
        public ImageView msgTypeImage;
        public TextView msgTime;
        public ImageView msgFlag;
    }

}
