/*
 * Renders the same out_record_item rows as Out_RecordAdapter, but read-only: getView fills the
 * title, creation time and the arrive and leave address and time, and attaches no click handlers.
 * Recycled rows are reused through a ViewHoder stored in each view's tag, so each bind must reset
 * every field it touches.
 */
package com.td.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.OutRecordInfo;
import com.td.utils.DateUtils;

import java.util.List;

public class Out_RecordAdapter2 extends BaseAdapter {
    /**
     * Held by reference; changes made by the owner show after notifyDataSetChanged.
     */
    List<OutRecordInfo> list;
    /**
     * Only used to inflate rows, which is why a plain Context is enough here.
     */
    Context context;

    public Out_RecordAdapter2(List<OutRecordInfo> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id, so an id matches a record only while the list keeps its
        // order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHoder viewHoder;
        // With no recycled view, a row is inflated and its TextViews are cached in the tag so
        // reuse avoids further lookups.
        if (convertView == null) {
            viewHoder = new ViewHoder();
            convertView = View.inflate(context, R.layout.out_record_item, null);
            viewHoder.subject_title = (TextView) convertView.findViewById(R.id.subject_title);
            viewHoder.arriveTime = (TextView) convertView.findViewById(R.id.time1);
            viewHoder.arriveAddress = (TextView) convertView.findViewById(R.id.address1);
            viewHoder.arriveState = (TextView) convertView.findViewById(R.id.state1);
            viewHoder.leaveTime = (TextView) convertView.findViewById(R.id.time2);
            viewHoder.leaveAddress = (TextView) convertView.findViewById(R.id.address2);
            viewHoder.leaveState = (TextView) convertView.findViewById(R.id.state2);
            viewHoder.look_details = (TextView) convertView.findViewById(R.id.look_details);
            viewHoder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            convertView.setTag(viewHoder);
        } else {
            viewHoder = (ViewHoder) convertView.getTag();
        }

        viewHoder.subject_title.setText(list.get(position).getTitle());
        // Each field is shown and filled when non-empty and hidden otherwise, so a recycled row
        // never keeps an old value. For example, a view reused for a record with an empty leave
        // time gets that TextView set to GONE. Every getter must return non-null, since equals is
        // called on it.
        if (!list.get(position).getArrive_address().equals("")) {
            viewHoder.arriveAddress.setVisibility(View.VISIBLE);
            viewHoder.arriveAddress.setText(list.get(position).getArrive_address());
        } else {
            viewHoder.arriveAddress.setVisibility(View.GONE);
        }
        if (!list.get(position).getArrive_time().equals("")) {
            viewHoder.arriveTime.setVisibility(View.VISIBLE);
            viewHoder.arriveTime.setText(DateUtils.formatDate3(list.get(position).getArrive_time()));
        } else {
            viewHoder.arriveTime.setVisibility(View.GONE);
        }

        if (!list.get(position).getLeave_address().equals("")) {
            viewHoder.leaveAddress.setVisibility(View.VISIBLE);
            viewHoder.leaveAddress.setText(list.get(position).getLeave_address());
        } else {
            viewHoder.leaveAddress.setVisibility(View.GONE);
        }
        if (!list.get(position).getLeave_time().equals("")) {
            viewHoder.leaveTime.setVisibility(View.VISIBLE);
            viewHoder.leaveTime.setText(DateUtils.formatDate3(list.get(position).getLeave_time()));
        } else {
            viewHoder.leaveTime.setVisibility(View.GONE);
        }

        // Creation time is set on every bind with no emptiness check, unlike the four fields
        // above.
        viewHoder.createTime.setText(DateUtils.formatDate3(list.get(position).getCreate_time()));


        return convertView;
    }


    /**
     * Holds the row's views between binds; the state, details and other TextViews are looked up
     * but are only read where a bind uses them.
     */
    class ViewHoder {
        TextView subject_title, arriveTime, arriveAddress, arriveState, leaveTime, leaveAddress, leaveState, createTime, look_details;
    }


}
