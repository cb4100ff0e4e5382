/*
 * Shows a list of delayed tasks, one row per DelayTask in the list passed in, which the adapter
 * keeps and edits in place. getView inflates or recycles a row, caches its views in a ViewHolder
 * tag, then fills in the on or off action, the status icon, the mark and the set date and time.
 * deleteItem removes a task by plan id and tells the list to redraw.
 */
package com.ellavo.cosylin.Adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.DelayTaskFragment;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.DelayTask;

import java.util.ArrayList;
import java.util.Calendar;

public class DelayTaskFragmentAdapter extends BaseAdapter {

    private final LayoutInflater viewInflater;
    private ArrayList<DelayTask> delayTasks;
    private final static String TAG = "DTkFragmentAdapter";

    public DelayTaskFragmentAdapter(final ArrayList<DelayTask> delayTasks,
                                    final LayoutInflater viewInflater,
                                    final DelayTaskFragment fragment) {
        this.viewInflater = viewInflater;
        this.delayTasks = delayTasks;
    }

    @Override
    public int getCount() {
        return delayTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return delayTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        if (convertView == null) {

            // Only a new row is inflated; a recycled row skips this and reuses the holder stored
            // in its tag.
            convertView = viewInflater.inflate(R.layout.fragment_delay_task_list_item, null);
            vh = new ViewHolder();
            vh.delayTaskAction = (TextView) convertView.findViewById(R.id.delay_task_action);
            vh.delayTaskMark = (TextView) convertView.findViewById(R.id.delay_task_mark);
            vh.delayTaskSettingTime = (TextView) convertView.findViewById(R.id.delay_task_setting_time);
            vh.imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final DelayTask d = delayTasks.get(position);

        // Action 0 shows the close text; any other value, not only 1, shows the open text.
        if (d.getAction() == 0) {
            vh.delayTaskAction.setText(R.string.frag_regular_task_list_item_text_close);
        }else{
            vh.delayTaskAction.setText(R.string.frag_regular_task_list_item_text_open);
        }

        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        int month = rightNow.get(Calendar.MONTH);
        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int time = rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE);

        String nowDate = year + checkDigit(month + 1) + checkDigit(day);
        String setDate = checkDigit(d.getSettingYear()) + checkDigit(d.getSettingMonth()) + checkDigit(d.getSettingDay());

        Log.e(TAG, "getView: nowDate : " + nowDate );
        Log.e(TAG, "getView: setDate : " + setDate );
        Log.e(TAG, "getView: nowTime : " + time );
        Log.e(TAG, "getView: setTime : " + d.getStartTime() );
        Log.e(TAG, "getView: getStatus : " + d.getStatus() );



        // Status is a string, so only the exact text "true" picks the selected icon; anything else
        // gets the static one.
        if (d.getStatus().equals("true")) {
            vh.imageView2.setImageResource(R.drawable.new_icon_delaytasks_selected);
        }else{
            vh.imageView2.setImageResource(R.drawable.new_icon_delaytasks_static);
        }

        // The mark is set first and then replaced by the default delay task label when it is null
        // or empty.
        vh.delayTaskMark.setText(d.getMark());
        if (d.getMark() == null || d.getMark().equals("")) {
            vh.delayTaskMark.setText(R.string.frag_device_delay_task);
        }

        // Shows day/month/year, two spaces, then hours:minutes, with startTime taken as minutes
        // after midnight: 545 gives 545 / 60 = 9 and 545 % 60 = 5, printed as 09:05.
        vh.delayTaskSettingTime.setText(checkDigit(d.getSettingDay()) + "/" + checkDigit(d.getSettingMonth()) + "/" + d.getSettingYear()
                + "  " + checkDigit(d.getStartTime() / 60) + ":" + checkDigit(d.getStartTime() % 60));

        return convertView;
    }

    /**
     * Pads one-digit values with a leading zero so the fields line up: 7 gives "07" and 12 stays
     * "12".
     */
    private String checkDigit(int x) {
        return (x <= 9) ? "0" + x : String.valueOf(x);
    }



    /**
     * Holds the row's views, stored as the row tag so a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        public TextView delayTaskAction;
        public TextView delayTaskMark;
        public TextView delayTaskSettingTime;
        public ImageView imageView2;

    }

    /**
     * Removes only the first task whose plan id equals id and then stops; the list is redrawn even
     * when no task matches.
     */
    public void deleteItem(int id) {
        for (int i = 0; i < delayTasks.size(); i++) {
            if (delayTasks.get(i).getPlanId() == id) {
                delayTasks.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
}
