/*
 * Binds ScheduleInfo entries to recycled rows, keeping each row's four text views in a ViewHolder
 * stored in the row's tag. Start and end are formatted in the session's app time zone when one is
 * set, otherwise in the device default.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Schedule list: one row per entry with its description, start and end, type (clock/event, as ScheduleAddFragment
 * stores them: 0/1) and reminder (0 off, 1 on).
 */
public class ScheduleListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ScheduleInfo> list;

	public ScheduleListAdapter(Context context, List<ScheduleInfo> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows as no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder, so findViewById runs once per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_schedule, parent, false);
			holder = new ViewHolder();
			holder.description = (TextView) convertView.findViewById(R.id.scheduleDescriptionTextView);
			holder.time = (TextView) convertView.findViewById(R.id.scheduleTimeTextView);
			holder.type = (TextView) convertView.findViewById(R.id.scheduleTypeTextView);
			holder.reminder = (TextView) convertView.findViewById(R.id.scheduleReminderTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ScheduleInfo info = list.get(position);

		// Built on every bind, so a change to the session time zone shows on the next bind.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		TimeZone timeZone = Session.getInstance().appTimeZone;
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		// A missing time prints as empty, so a row with no end reads "yyyy-MM-dd HH:mm - ".
		String start = info.getStartTime() != null ? format.format(info.getStartTime()) : "";
		String end = info.getEndTime() != null ? format.format(info.getEndTime()) : "";

		holder.description.setText(info.getDescrText());
		holder.time.setText(start + " - " + end);
		// Any type other than 0 reads "event".
		holder.type.setText(info.getSchedule_type() == 0 ? "clock" : "event");
		// Any non-zero reminder counts as on.
		holder.reminder.setText(context.getString(R.string.c1_reminder) + ": "
				+ context.getString(info.getReminder() != 0 ? R.string.c1_on : R.string.c1_off));

		return convertView;
	}

	private static class ViewHolder {
		TextView description;
		TextView time;
		TextView type;
		TextView reminder;
	}
}
