/*
 * Adapts one page of a shared list of item maps, like AppAdapter but with 30 items per page and
 * the imgitem2 row layout. The constructor slices the page out of the full list. getView fills the
 * row's image, two text views and a count badge from each map's keys, reusing views through an
 * AppItem tag.
 */
package com.td.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAdapter2 extends BaseAdapter {
    private Context mContext;
    /**
     * Page size; the slice for page p covers indices p*30 up to, but not including, p*30+30.
     */
    public static final int APP_PAGE_SIZE = 30;
    private List<Map> mList;

    public AppAdapter2(Context context, ArrayList<HashMap<String, Object>> lstImageItem, int page) {
        mContext = context;
        mList = new ArrayList<Map>();
        // Example: page 2 over 70 items gives i=60 and iEnd=90; the loop stops at size 70, so the
        // adapter holds items 60..69.
        int i = page * APP_PAGE_SIZE;
        int iEnd = i + APP_PAGE_SIZE;
        for (; i < lstImageItem.size() && i < iEnd; i++) {
            mList.add(lstImageItem.get(i));
        }
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is relative to this page only.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppItem appItem;
        // Only new row views are inflated and have their children looked up; recycled ones reuse
        // the cached holder, so all views must be reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.imgitem2, null);

            appItem = new AppItem();
            appItem.itemImage = (ImageView) convertView
                    .findViewById(R.id.ItemImage);
            appItem.itemText = (TextView) convertView
                    .findViewById(R.id.ItemText);
            appItem.ItemTemp = (TextView) convertView
                    .findViewById(R.id.ItemTemp);
            appItem.pushNum = (TextView) convertView
                    .findViewById(R.id.PushNum);
            convertView.setTag(appItem);
        } else {
            appItem = (AppItem) convertView.getTag();
        }
        // Keys and types must match what the caller put in each map, or the casts fail.
        Integer ItemImage = (Integer) mList.get(position)
                .get("ItemImage");
        String ItemText = (String) mList.get(position)
                .get("ItemText");
        String ItemTemp = (String) mList.get(position)
                .get("ItemTemp");
        String PushNum = (String) mList.get(position).get("PushNum");
        Bitmap ItemBitmap = (Bitmap) mList.get(position).get("ItemBitmap");
        appItem.itemText.setText(ItemText);
        appItem.ItemTemp.setText(ItemTemp);
        // When ItemBitmap is absent, the bitmap is cleared first so recycled rows lose any
        // previous image, then ItemImage is applied as the background resource.
        if (ItemBitmap != null) {
            appItem.itemImage.setImageBitmap(ItemBitmap);
        } else {
            appItem.itemImage.setImageBitmap(null);
            appItem.itemImage.setBackgroundResource(ItemImage);
        }
        // "0" hides the badge; any other value sets it back to visible, since the recycled row may
        // have been hidden.
        if (PushNum.equals("0")) {
            appItem.pushNum.setVisibility(View.GONE);
        } else {
            appItem.pushNum.setVisibility(View.VISIBLE);
            appItem.pushNum.setText(String.valueOf(PushNum));
        }
        return convertView;
    }

    /**
     * Holder for one row's child views, kept in the row's tag.
     */
    public class AppItem {
        public TextView ItemTemp;
        public TextView itemText;
        public ImageView itemImage;
        public TextView pushNum;
    }

}
