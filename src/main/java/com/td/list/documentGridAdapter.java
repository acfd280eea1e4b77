/*
 * Adapter for a grid of document items, each a map in a LinkedList. Every cell is inflated from
 * the email grid layout, shows a fixed document icon, and fills four text fields from the map keys
 * q_id, detail_url, doc_title and type.
 */
package com.td.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.LinkedList;
import java.util.Map;

/**
 * 公文的表格形式的适配器
 *
 */
public class documentGridAdapter extends BaseAdapter {
	 
    private LayoutInflater mInflater=null;

    private LinkedList<Map<String, Object>> list;
    public documentGridAdapter(Context context, LinkedList<Map<String, Object>> list) {

     mInflater=LayoutInflater.from(context);
     // Holds the caller's list itself, so changes to it show after the adapter is notified.
     this.list=list;

    }
    @Override
    public int getCount() {

     return list.size();
    }

    @Override
    public Object getItem(int position) {

     // Returns the whole map for the position, so click handlers can read its keys.
     return list.get(position);
    }

    @Override
    public long getItemId(int position) {

     return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

     // A new cell is inflated on every call and convertView is not used.
     View hview=mInflater.inflate(R.layout.email_grid_layout, null);
     
     ImageView img = (ImageView)hview.findViewById(R.id.img);
	 TextView typeText = (TextView) hview.findViewById(R.id.typeText);
	 TextView doc_titleText = (TextView) hview.findViewById(R.id.doc_titleText);
	 TextView q_idText = (TextView) hview.findViewById(R.id.q_idText);
	 TextView detail_urlText = (TextView) hview.findViewById(R.id.detail_urlText);
	 
	 // Each value is cast to String, so a map value of another type throws ClassCastException
	 // here.
	 q_idText.setText((String) list.get(position).get("q_id"));
	 detail_urlText.setText((String) list.get(position).get("detail_url"));
	 img.setImageResource(R.mipmap.document1);
	 doc_titleText.setText((String) list.get(position).get("doc_title"));
	 typeText.setText((String) list.get(position).get("type"));
	 return hview;
    }
   }
