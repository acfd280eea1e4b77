/*
 * Binds a list of OutRecordInfo rows to out_record_item views for the CheckOutRecord screen,
 * reusing recycled rows through a ViewHoder kept in each view's tag. getView fills the title and
 * creation time, and shows the arrive and leave address and time only when each value is
 * non-empty. Tapping a row's details text opens OutRecordDetail with that row's detail URL.
 * Tapping its arrive or leave state text calls the owning CheckOutRecord's singIn with that kind
 * and the row's id.
 */
package com.td.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.OutRecordInfo;
import com.td.utils.DateUtils;
import com.td.view.CheckOutRecord;
import com.td.view.OutRecordDetail;

import java.util.List;

public class Out_RecordAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so the owner's later changes appear once it calls
     * notifyDataSetChanged.
     */
    List<OutRecordInfo> list;
    /**
     * Typed as CheckOutRecord rather than Context because getView inflates with it and also calls
     * its startActivity and singIn.
     */
    CheckOutRecord context;

    public Out_RecordAdapter(List<OutRecordInfo> list, CheckOutRecord context) {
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
        // The position doubles as the id, so an id matches a record only while the list keeps its
        // order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHoder viewHoder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // nine TextViews are cached in the tag; later reuse then skips findViewById.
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
        // Each getter is dereferenced with equals, so it must return a non-null string; a
        // non-empty value is shown and written into its TextView.
        if (!list.get(position).getArrive_address().equals("")) {
            viewHoder.arriveAddress.setVisibility(View.VISIBLE);
            viewHoder.arriveAddress.setText(list.get(position).getArrive_address());
        }
        if (!list.get(position).getArrive_time().equals("")) {
            viewHoder.arriveTime.setVisibility(View.VISIBLE);
            viewHoder.arriveTime.setText(DateUtils.formatDate3(list.get(position).getArrive_time()));
        }

        if (!list.get(position).getLeave_address().equals("")) {
            viewHoder.leaveAddress.setVisibility(View.VISIBLE);
            viewHoder.leaveAddress.setText(list.get(position).getLeave_address());
        }
        if (!list.get(position).getLeave_time().equals("")) {
            viewHoder.leaveTime.setVisibility(View.VISIBLE);
            viewHoder.leaveTime.setText(DateUtils.formatDate3(list.get(position).getLeave_time()));
        }
        // These checks hide each field whose value is empty, which is needed because a recycled
        // row keeps the visibility and text of the record it last showed. For example, if row 3's
        // view showed an arrive address and is reused for row 7 with none, without this step row
        // 3's address would stay on screen.
        if (list.get(position).getArrive_address().equals("")) {
            viewHoder.arriveAddress.setVisibility(View.GONE);
            viewHoder.arriveAddress.setText(list.get(position).getArrive_address());
        }
        if (list.get(position).getArrive_time().equals("")) {
            viewHoder.arriveTime.setVisibility(View.GONE);
        }

        if (list.get(position).getLeave_address().equals("")) {
            viewHoder.leaveAddress.setVisibility(View.GONE);
        }
        if (list.get(position).getLeave_time().equals("")) {
            viewHoder.leaveTime.setVisibility(View.GONE);
        }


        viewHoder.createTime.setText(DateUtils.formatDate3(list.get(position).getCreate_time()));
        // Listeners are set again on every bind, so a recycled view acts on the position it now
        // shows rather than the one it was first built for.
        viewHoder.look_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OutRecordDetail.class);
                // The row's detail URL is passed to OutRecordDetail under the key detail_url.
                intent.putExtra("detail_url", list.get(position).getDetail_url());
                context.startActivity(intent);
            }
        });
        viewHoder.arriveState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in for this row is handed to the owning screen, tagged "arrive" here and
                // "leave" for the leave state text below.
                context.singIn("arrive",list.get(position).getId());
            }
        });
        viewHoder.leaveState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.singIn("leave",list.get(position).getId());
            }
        });
        return convertView;
    }


    /**
     * Caches one row's views after the first inflate; it is stored in the view's tag and read back
     * when the view is recycled.
     */
    class ViewHoder {
        TextView subject_title,arriveTime,arriveAddress,arriveState,leaveTime,leaveAddress,leaveState,createTime,look_details;
    }


}
