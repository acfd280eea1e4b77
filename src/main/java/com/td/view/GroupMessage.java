/*
 * Shows one group's details and member grid, and lets a managing user add or remove members.
 * onCreate takes the group id and name from the launching intent and the server base and session
 * from the "login" preferences, then starts a loading animation and runs showGroupTask. That task
 * posts A=info to OaUrl + weburl, fills the group fields and returns the member list.
 * MyListAdapter draws the shared list field, and for a manager a blank last entry becomes an add
 * tile. removeUserTask deletes a member and, on "ok", reruns showGroupTask, and onActivityResult
 * routes results from the member and picker screens back into these tasks.
 */
package com.td.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.AsyncImageLoader;
import com.td.lib.BaseActivity;
import com.td.lib.CrashHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示群信息
 *
 */
public class GroupMessage extends BaseActivity {
    private GridView gridview;

    private TextView groupname;

    private TextView groupsize;

    private TextView remark;

    private TextView group_introduction_text;

    private TextView subject;

    private Button editbtn;

    private MyListAdapter adapter;

    /**
     * Endpoint path appended to OaUrl; both the info and the removeuser requests post to OaUrl +
     * weburl.
     */
    private String weburl;

    private String OaUrl;

    /**
     * Session value sent as the cookie named by phpsessidName on every request.
     */
    private String Psession;

    private SharedPreferences Shared;

    /**
     * Starts as the q_uid extra and is then overwritten by the group_id the info reply returns.
     */
    private String group_id;

    /**
     * Set only by showJson from the reply; the value "1" turns on the add tile, the edit button
     * and the long-press delete button.
     */
    private String is_group_mamage;

    /**
     * These group text fields are written by showJson on the background thread and shown in
     * showGroupTask.onPostExecute on the main thread.
     */
    private String group_user_num;

    private String group_name;

    private String group_introduction;

    private String group_remark;

    private String group_subject;

    private String myUid;

    private String uploadurl;

    /**
     * Loading overlay, shown while a load or a reload after a removal is running.
     */
    private LinearLayout layout;

    private ImageView loadinggif;

    private AnimationDrawable anim;

    private String phpsessidName;

    /**
     * Request code for the member screen; a result code of ADD_GROUP_HUMAN from it means the
     * returned user_uid is to be removed.
     */
    private static final int USERVIEW = 1;

    /**
     * Used both as the request code for the tree picker and as the result code from the member
     * screen.
     */
    private static final int ADD_GROUP_HUMAN = 2;

    /**
     * Rows for the grid, read directly by MyListAdapter; for a manager the last entry is the blank
     * add tile.
     */
    private ArrayList<Map<String, Object>> list;

    private AsyncImageLoader asyncImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupmessage);
        CrashHandler crash = CrashHandler.getInstance();
        crash.init(this);
        // The group id arrives under the q_uid extra; group_name may be null, and then the title
        // keeps its layout text until the reply arrives.
        group_id = getIntent().getStringExtra("q_uid");
        group_name = getIntent().getStringExtra("group_name");
        asyncImageLoader = new AsyncImageLoader();

        // getinit needs only group_name and the views, so it can run before the preferences are
        // read.
        getinit();

        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        phpsessidName = getString(R.string.sessid_name);
        OaUrl = Shared.getString("OaUrl", "");
        weburl = getString(R.string.url_group_manage);
        Psession = Shared.getString("Psession", "");

        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        // This instance is replaced right away by the ImageView background, which must be an
        // AnimationDrawable or the cast throws.
        anim = new AnimationDrawable();

        layout.setVisibility(View.VISIBLE);
        loadinggif.setVisibility(View.VISIBLE);
        anim = (AnimationDrawable) loadinggif.getBackground();
        // Stopping first makes start() take effect even when the drawable is already marked as
        // running.
        anim.stop();
        anim.start();

        new showGroupTask().execute();
    }

    private void getinit() {
        editbtn = (Button) findViewById(R.id.imageButton1);
        gridview = (GridView) findViewById(R.id.humenlist_gridview);
        groupname = (TextView) findViewById(R.id.groupname);
        if (group_name != null) {
            groupname.setText(group_name);
        }
        groupsize = (TextView) findViewById(R.id.groupsize);
        remark = (TextView) findViewById(R.id.remark);
        group_introduction_text = (TextView) findViewById(R.id.group_introduction);
        subject = (TextView) findViewById(R.id.subject);

        editbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editMess();
            }
        });

    }

    /**
     * Its signature fits an XML onClick handler.
     */
    public void OnBack(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The member screen returned a removal request, so the chosen user_uid is deleted on the
        // server and the grid then reloads.
        if (requestCode == USERVIEW) {
            if (resultCode == ADD_GROUP_HUMAN) {
                String user_uid = data.getStringExtra("user_uid");
                System.out.println("delete-----user_uid======" + user_uid);
                new removeUserTask().execute(user_uid);
            }

        } else if (requestCode == ADD_GROUP_HUMAN) {
            // The picker was started with the extra request=4; only a result code of 4 reloads,
            // and any other result leaves the grid as it is.
            if (resultCode == 4) {
                new showGroupTask().execute();
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // 显示群
    // //////////////////////////////////////////////////////////////////////////////////
    private class showGroupTask extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
            // The list field is replaced in onPostExecute, on the main thread. The adapter reads
            // that field, not the task result.
            return showJson(OaUrl + weburl);
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> result) {
            // The overlay is hidden whatever the outcome, including a null or empty result.
            anim.stop();
            layout.setVisibility(View.GONE);
            // A null result (host refused the connection) or an empty one (non-200 reply, bad JSON
            // or no members) leaves the grid unchanged.
            if (result != null && result.size() != 0) {
                list = result;
                // The blank entry is added last and has an empty user_uid, so getView draws it as
                // the add tile and its click opens the picker.
                if (is_group_mamage.equals("1")) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", "");
                    map.put("avatar", "");
                    map.put("user_uid", "");
                    list.add(map);
                    editbtn.setVisibility(View.VISIBLE);
                }
                // A new adapter is built on each load because it reads the list field, which has
                // just been replaced.
                adapter = new MyListAdapter(getApplicationContext());
                gridview.setAdapter(adapter);

                groupname.setText(group_name);
                // The member count is shown with the unit 人 appended, for example "12人".
                groupsize.setText(group_user_num + "人");
                remark.setText(group_remark);
                group_introduction_text.setText(group_introduction);
                subject.setText(group_subject);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Posts A=info and group_id with the session cookie. On a 200 reply it joins all body lines
     * into one string, dropping line breaks, and parses it as JSON. It sets the group fields as a
     * side effect and returns one map per user_list entry, with the keys user_uid, name and
     * avatar. A refused connection returns null; a non-200 reply or any other exception returns
     * the list built so far. Fields assigned before a failed parse step keep their new values.
     */
    public ArrayList<Map<String, Object>> showJson(String path) {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost request = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        request.setHeader("Cookie", phpsessidName + "=" + Psession);
        params.add(new BasicNameValuePair("A", "info"));
        params.add(new BasicNameValuePair("group_id", group_id));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(request);
            StringBuilder str = new StringBuilder();
            // Only a 200 body is parsed; any other status falls through and returns the empty
            // list.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse
                        .getEntity().getContent()));
                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }
                buffer.close();
                String result = str.toString();

                JSONObject dataJson = new JSONObject(result);
                // These writes run on the worker thread and are read later in onPostExecute on the
                // main thread.
                group_id = dataJson.getString("group_id");
                group_name = dataJson.getString("group_name");

                group_user_num = dataJson.getString("group_user_num");
                group_introduction = dataJson.getString("group_introduction");
                group_subject = dataJson.getString("group_subject");
                group_remark = dataJson.getString("remark");
                is_group_mamage = dataJson.getString("is_group_mamage");

                JSONArray user_list = dataJson.getJSONArray("user_list");

                for (int i = 0; i < user_list.length(); i++) {
                    JSONObject item = user_list.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String avatar = item.getString("avatar");

                    if (avatar.length() > 1) {
                        if (OaUrl.startsWith("http://")) {
                            String address1 = OaUrl.substring(7);
                            String url = "http://";
                            avatar = url + address1 + avatar;

                        } else if (OaUrl.startsWith("https://")) {
                            String address1 = OaUrl.substring(8);
                            String url = "https://";
                            avatar = url + address1 + avatar;
                        }
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("user_uid", id);
                    map.put("name", name);
                    map.put("avatar", avatar);
                    list.add(map);
                }
            }
        } catch (HttpHostConnectException e) {
            // Returning null lets onPostExecute tell a refused connection from an empty reply, but
            // both leave the grid as it is.
            e.printStackTrace();
            list = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection manager is shut down on every path, so each call uses its own client.
            httpClient.getConnectionManager().shutdown();
        }
        return list;
    }

    /**
     * Reads the outer list field on every call, so list must be set before setAdapter, and it must
     * not be replaced while the adapter is showing it.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated only when there is none to reuse; a reused row gets its
            // holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(GroupMessage.this).inflate(
                        R.layout.groupmessage_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.id = (TextView) convertView.findViewById(R.id.id);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.delete = (Button) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final copies let the callbacks below reach this row's views.
            final ImageView avatarImage = holder.avatar;
            final Button delete = holder.delete;

            holder.name.setText(list.get(position).get("name").toString());
            holder.id.setText(list.get(position).get("user_uid").toString());

            // For a manager, the entry with an empty user_uid (the add tile) gets the add icon and
            // the other entries load their avatar; for other users every entry loads its avatar.
            if (is_group_mamage.equals("1")) {
                if (!"".equals(list.get(position).get("user_uid").toString())) {
                    Drawable cachedImage = asyncImageLoader.loadDrawable(list.get(position)
                            .get("avatar").toString(), new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            avatarImage.setImageDrawable(imageDrawable);
                        }
                    });
                    // When loadDrawable returns null the default avatar is shown, and the callback
                    // sets avatarImage when it is invoked.
                    if (cachedImage == null) {
                        holder.avatar.setImageResource(R.mipmap.avatar0);
                    } else {
                        holder.avatar.setImageDrawable(cachedImage);
                    }
                } else {
                    holder.avatar.setImageResource(R.drawable.appitem_add_btn);
                }
            } else {
                System.out.println("list.get(position).get(avatar).toString()===" + list.get(position).get("avatar").toString());
                Drawable cachedImage = asyncImageLoader.loadDrawable(list.get(position)
                        .get("avatar").toString(), new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        avatarImage.setImageDrawable(imageDrawable);
                    }
                });
                if (cachedImage == null) {
                    holder.avatar.setImageResource(R.mipmap.avatar0);
                } else {
                    holder.avatar.setImageDrawable(cachedImage);
                }
            }

            // A manager's last row is the add tile: it opens Tree_Structure_Activity with request
            // 4 and group_id, and the result comes back under ADD_GROUP_HUMAN.
            if (position == list.size() - 1 && is_group_mamage.equals("1")) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.putExtra("request", 4);
                        intent.putExtra("group_id", group_id);
                        intent.setClass(GroupMessage.this, Tree_Structure_Activity.class);
                        startActivityForResult(intent, ADD_GROUP_HUMAN);
                    }
                });
            } else {
                // Every other row opens userview with that member's id and name and the manager
                // flag; its result comes back under USERVIEW.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        System.out.println("holder.avatar.setOnClickListener-----------");
                        String user_uid = list.get(position).get("user_uid").toString();
                        String user_name = list.get(position).get("name").toString();
                        Intent it = new Intent(GroupMessage.this, userview.class);
                        it.putExtra("q_id", user_uid);
                        it.putExtra("user_uid", user_uid);
                        it.putExtra("user_name", user_name);
                        it.putExtra("is_group_mamage", is_group_mamage);
                        startActivityForResult(it, USERVIEW);// 启动Activity并监听返回的结果
                    }
                });
            }

            // A long press shows the delete button only for a manager on a non-tile row; returning
            // false leaves the event unconsumed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (is_group_mamage.equals("1") && position != list.size() - 1) {
                        delete.setVisibility(View.VISIBLE);
                    } else {
                        delete.setVisibility(View.GONE);
                    }
                    return false;
                }
            });

            // Hides the button and removes this row's member; on "ok" removeUserTask reloads the
            // whole grid.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete.setVisibility(View.GONE);
                    new removeUserTask().execute(list.get(position).get("user_uid").toString());
                }
            });
            return convertView;
        }
    }
    /**
     * Holds one row's views in the row's tag so getView can reuse them.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView id;
        public ImageView avatar;
        public Button delete;
    }

    /**
     * Posts A=removeuser with group_uid (the member to drop) and group_id. It returns "ok" on
     * status ok and the server's tips text on status failed. It returns "" for a non-200 reply,
     * any other status, a refused connection or any exception. The finally block shuts down the
     * client before either early return completes.
     */
    private String removeUserJson(String group_uid, String path) {
        HttpPost request = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        request.setHeader("Cookie", phpsessidName + "=" + Psession);

        params.add(new BasicNameValuePair("group_uid", group_uid));
        params.add(new BasicNameValuePair("group_id", group_id));
        params.add(new BasicNameValuePair("A", "removeuser"));

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(request);
            StringBuilder str = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse
                        .getEntity().getContent()));
                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }
                buffer.close();
                String result = str.toString();
                JSONObject dataJson = new JSONObject(result);
                String status = dataJson.getString("status");
                if (status != null && status.equals("ok")) {

                    return status;
                } else if (status != null && status.equals("failed")) {
                    return dataJson.getString("tips");
                }

            }
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }

    private class removeUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params[0] is the member's user_uid.
            return removeUserJson(params[0], OaUrl + weburl);
        }

        protected void onPostExecute(String result) {
            // "ok" shows the overlay again and reloads. Any other non-empty result is the server's
            // tips text and is shown as a toast. An empty result is ignored.
            if (!TextUtils.isEmpty(result) && result.equals("ok")) {
                anim.start();
                layout.setVisibility(View.VISIBLE);
                new showGroupTask().execute();
            } else if (!TextUtils.isEmpty(result)) {
                Toast.makeText(GroupMessage.this, result, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Passes the current group fields to EditGroupMessage and finishes this activity, so leaving
     * the edit screen does not come back to this instance.
     */
    private void editMess() {
        Intent editmess = new Intent(GroupMessage.this, EditGroupMessage.class);
        editmess.putExtra("group_name", group_name);
        editmess.putExtra("group_id", group_id);
        editmess.putExtra("group_introduction", group_introduction);
        editmess.putExtra("group_subject", group_subject);
        editmess.putExtra("group_remark", group_remark);
        startActivity(editmess);
        finish();

    }
}
