/*
 * Shows a pull-to-refresh list of items the user started, fetched from OaUrl plus a
 * string-resource path and authenticated with the stored session. onCreateView reads the login
 * preferences and then calls initView, which wires the views and starts Getlist. Getlist's reply
 * fills the shared list through toJson1 and then decides the adapter and the footer. Pulling down
 * runs GetDataTask, which asks getRefresh for rows newer than the first item's q_id and prepends
 * them through the Handler. Tapping the footer, or stopping a scroll on it, runs MoreTask, which
 * appends rows through toJson. One list instance backs the adapter, the click handler and all
 * three tasks.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.MystartInfo;
import com.td.ui.adapter.MyStartAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is silenced because the class has a constructor with an argument. When the system recreates
 * the fragment through the no-argument constructor, activity stays null, and onCreateView fills it
 * from getActivity().
 */
@SuppressLint("ValidFragment")
public class PassVerifyFragment extends Fragment implements AbsListView.OnScrollListener {
    private HttpRequest httprequest;
    private MyStartAdapter adapter;
    /**
     * The single data store: initView wraps it in an adapter, the three parsers and getRefresh add
     * to it, and getRefresh treats element 0 as the newest row.
     */
    private List<MystartInfo> list;
    private RelativeLayout morebutton;
    private String Psession, OaUrl, weburl, Uid;
    private float density;
    private SharedPreferences Shared;
    private AnimationDrawable anim;
    private ListView actualListView;
    /**
     * newsnum holds the row count of the last refresh reply. lastVisibleIndex is written by
     * onScroll and read by onScrollStateChanged.
     */
    private int newsnum = 0, lastVisibleIndex;
    private View moreview;// 底部布局
    private LinearLayout layout, nodata_layout;
    private TextView moretext;
    private ImageView loadinggif;
    private RelativeLayout loadingLayout;// 加载框
    /**
     * Set before a MoreTask starts and cleared in its onPostExecute; only the scroll trigger
     * checks it.
     */
    private boolean isLoadingMore = false;
    private MyStartActivity activity;
    /**
     * Built in both constructors, so it is bound to the looper of the constructing thread.
     * getRefresh posts list changes to it from the worker thread.
     */
    private final Handler handler;

    private PullToRefreshListView mListView;
    private ImageView mTopImageView;

    public PassVerifyFragment(MyStartActivity activity) {
        this.activity = activity;
        handler = new Handler();
    }

    /**
     * Used when the fragment is recreated by the system; activity is then resolved later in
     * onCreateView.
     */
    public PassVerifyFragment() {
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_start_list, null);
        // A null activity here means the no-argument constructor ran.
        if (activity == null) {
            activity = (MyStartActivity) getActivity();
        }
        // Missing keys read as empty strings, so every request URL would then be only the resource
        // path.
        Shared = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        Uid = Shared.getString("UID", "");
        // All three tasks request the same address, OaUrl + weburl, and differ only in the
        // HttpRequest method and arguments.
        weburl = getString(R.string.url_mystart);
        httprequest = new HttpRequest();
        initView(view);
        return view;
    }

    private void initView(View view) {

        layout = (LinearLayout) view.findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) view.findViewById(R.id.imageView2);
        nodata_layout = (LinearLayout) view.findViewById(R.id.nodata_layout);

        // 获得底部布局
        moreview = activity.getLayoutInflater().inflate(R.layout.morebar, null);
        // morebutton is the tap target inside the footer, and loadingLayout is the spinner
        // MoreTask shows in its place while a request runs.
        morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
        loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
        moretext = (TextView) moreview.findViewById(R.id.textView1);
        mTopImageView = (ImageView) view.findViewById(R.id.btn_backtotop);
        list = new ArrayList<MystartInfo>();
        // The adapter holds the same list object, so later additions only need
        // notifyDataSetChanged.
        adapter = new MyStartAdapter(activity, list);
        mListView = (PullToRefreshListView) view.findViewById(com.ntko.app.pdf.R.id.list);
        anim = new AnimationDrawable();

        loadinggif.setVisibility(LinearLayout.VISIBLE);
        mListView.setBackToTopView(mTopImageView);
        // The footer, adapter and listeners are all attached to this inner ListView, not to the
        // pull-to-refresh wrapper.
        actualListView = mListView.getRefreshableView();

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重新刷新数据
                new GetDataTask().execute();
            }
        });

        morebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag first keeps the scroll trigger from starting another MoreTask
                // while this one runs.
                isLoadingMore = true;
                new MoreTask().execute();
            }
        });

        // This replaces the empty AnimationDrawable from above with the image's own background;
        // stop then start restarts it from the first frame.
        anim = (AnimationDrawable) loadinggif.getBackground();
        anim.stop();
        anim.start();

        // Getlist's onPostExecute stops this animation and hides the loading layout once the first
        // page arrives.
        new Getlist().execute();
        DisplayMetrics mMetrics = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;

        actualListView.setOnItemClickListener(new ClickEvent());
        // toJson removes this listener again once the server reports there is nothing more to
        // load.
        actualListView.setOnScrollListener(this);
        actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    // 解析加载更多返回的JSON
    private void toJson(String result) throws JSONException {
        // The end marker is the quoted JSON string NOMOREDATA. The scroll listener and the footer
        // click are cleared so no further load-more can start, and the footer text changes.
        if (result.equals("\"NOMOREDATA\"")) {
            actualListView.setOnScrollListener(null);
            morebutton.setOnClickListener(null);
            moretext.setText(R.string.all_been_loaded);
            moreview.setFadingEdgeLength(0);
        }
        // Each element must carry all nine keys; getString throws on a missing one, and rows
        // already added from the same reply stay in the list.
        JSONArray myStartArray = new JSONArray(result);
        int length = myStartArray.length();

        for (int i = 0; i < length; i++) {
            MystartInfo info = new MystartInfo();
            JSONObject mystartObject = myStartArray.getJSONObject(i);
            info.setQ_id(mystartObject.getString("q_id"));
            info.setTitle(mystartObject.getString("title"));
            info.setCheck_user(mystartObject.getString("check_user"));
            info.setCheck_user_name(mystartObject.getString("check_user_name"));
            info.setCreate_time(mystartObject.getString("create_time"));
            info.setDetail_url(mystartObject.getString("detail_url"));
            info.setSend_time(mystartObject.getString("send_time"));
            info.setFlow_id(mystartObject.getString("flow_id"));
            info.setType(mystartObject.getString("type"));
            list.add(info);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null result, which Getlist returns when its request throws, or the quoted NODATA marker
     * leaves the list empty, so Getlist then shows the no-data layout.
     */
    private void toJson1(String result) throws JSONException {
        if (result == null || result.equals("\"NODATA\"")) {
            // 没有流程我发起的数据
        } else {
            // On "IsLost" the login screen opens with RELOGIN set and the activity finishes.
            if (result.equals("IsLost")) {
                Intent intent = new Intent();
                intent.putExtra("RELOGIN", "isLost");
                intent.setClass(activity, login.class);
                startActivity(intent);
                activity.finish();
                return;
            }
            JSONArray myStartArray = new JSONArray(result);
            int length = myStartArray.length();
            for (int i = 0; i < length; i++) {
                MystartInfo info = new MystartInfo();
                JSONObject mystartObject = myStartArray.getJSONObject(i);
                info.setQ_id(mystartObject.getString("q_id"));
                info.setTitle(mystartObject.getString("title"));
                info.setCheck_user(mystartObject.getString("check_user"));
                info.setCheck_user_name(mystartObject.getString("check_user_name"));
                info.setCreate_time(mystartObject.getString("create_time"));
                info.setDetail_url(mystartObject.getString("detail_url"));
                info.setFlow_id(mystartObject.getString("flow_id"));
                info.setSend_time(mystartObject.getString("send_time"));
                info.setType(mystartObject.getString("type"));
                list.add(info);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets outside callers rerun the same refresh as a pull-down gesture.
     */
    public void listViewRefresh() {
        // 重新刷新数据
        new GetDataTask().execute();
    }

    // 从服务器获取列表数据
    public String getJSONArray(String url) throws Exception {
        new LinkedList<>();
        // Runs on Getlist's worker thread and returns the raw reply text.
        return httprequest.getDataList(url, Psession, "01", Uid);
    }

    public void getRefresh(String url) throws Exception {
        // On an empty list get(0) throws; GetDataTask catches it, so the refresh then only ends
        // the pull animation.
        String latestId = list.get(0).getQ_id();
        // The newest known q_id is sent so the server can answer with rows newer than it.
        String result = httprequest.getDataRefresh(url, Psession, "01", latestId);
        JSONArray myStartArray = new JSONArray(result);
        newsnum = myStartArray.length();
        // The loop walks the reply from last index to first. For 3 rows it reads 2, 1, then 0,
        // putting each one first; the rows are then added at the top on the main thread.
        final List<MystartInfo> newer = new ArrayList<MystartInfo>();
        for (int i = (newsnum - 1); i + 1 > 0; i--) {
            MystartInfo info = new MystartInfo();
            JSONObject mystartObject = myStartArray.getJSONObject(i);
            info.setQ_id(mystartObject.getString("q_id"));
            info.setTitle(mystartObject.getString("title"));
            info.setCheck_user(mystartObject.getString("check_user"));
            info.setCheck_user_name(mystartObject.getString("check_user_name"));
            info.setCreate_time(mystartObject.getString("create_time"));
            info.setDetail_url(mystartObject.getString("detail_url"));
            info.setSend_time(mystartObject.getString("send_time"));
            info.setFlow_id(mystartObject.getString("flow_id"));
            info.setType(mystartObject.getString("type"));
            newer.add(0, info);
        }
        // The runnable is queued before AsyncTask delivers onPostExecute, so the rows are already
        // prepended when GetDataTask notifies the adapter and ends the refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                list.addAll(0, newer);
                adapter.notifyDataSetChanged();
            }
        });

    }

    // 滑动停止在列表底部时延时加载更多
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits at position getCount(), one past the last data row, so the test holds
        // only when the footer is the last visible row. For example, 10 rows with first=4 and
        // visible=7 gives 10. isLoadingMore blocks a second request
        // until MoreTask.onPostExecute clears it.
        if (lastVisibleIndex == adapter.getCount()
                && isLoadingMore == false && scrollState == SCROLL_STATE_IDLE) {
            // Set at once, not inside the delayed runnable, so further idle events during the 500
            // ms wait do not queue extra tasks.
            isLoadingMore = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new MoreTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Positions count the footer as well, so this index can reach adapter.getCount() only
        // while the footer is on screen.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    private class Getlist extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            String jsonArray = null;
            try {
                // Any exception is printed and the result stays null, which toJson1 treats the
                // same as no data.
                jsonArray = getJSONArray(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(String result) {
            anim.stop();
            layout.setVisibility(View.GONE);
            try {
                toJson1(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                // With 0 rows the no-data layout shows. With 1 to 6 rows no footer is added, so
                // for 5 rows the last visible index stops at 4 and never equals 5, and load-more
                // cannot fire. With 7 or more rows the footer is added.
                if (list.size() == 0) {
                    actualListView.setVisibility(View.GONE);
                    nodata_layout.setVisibility(View.VISIBLE);
                    mTopImageView.setVisibility(View.GONE);
                } else if (list.size() < 7) {
                    // A fresh adapter over the same list replaces the one from initView, which was
                    // never attached to the ListView.
                    adapter = new MyStartAdapter(activity, list);
                    actualListView.setAdapter(adapter);
                } else {
                    // The footer is added before setAdapter, the order older ListView versions
                    // require for footer views.
                    actualListView.addFooterView(moreview);
                    actualListView.setFooterDividersEnabled(false);
                    adapter = new MyStartAdapter(activity, list);
                    actualListView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
    // 点击事件

    private class ClickEvent implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the data size belong to the footer, which has no item to open.
            if (position >= list.size()) {
                return;
            }
            // A flow_id of "0" opens work_flowview with only the detail URL; any other value opens
            // work_flowview_done and passes flow_id under the key "q_id".
            if (!list.get(position).getFlow_id().equals("0")) {
                // 跳转到走完流程的流程详细信息
                Intent intent = new Intent(getActivity(), work_flowview_done.class);
                intent.putExtra("q_id", list.get(position).getFlow_id());
                intent.putExtra("detail_url", OaUrl + list.get(position).getDetail_url());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), work_flowview.class);
                intent.putExtra("detail_url", OaUrl + list.get(position).getDetail_url());
                startActivity(intent);
            }
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                getRefresh(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is fixed; onPostExecute always ends the pull animation, whether or
            // not the refresh succeeded.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            adapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    // 加载更多
    class MoreTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the button until onPostExecute swaps them back.
            loadingLayout.setVisibility(View.VISIBLE);
            morebutton.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The current row count is the offset, for example "20" after twenty rows have loaded.
            return httprequest.getDataMore(OaUrl + weburl, Psession, "01", String.valueOf(list.size()));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared before parsing, so a reply that fails to parse still lets the next scroll
            // stop trigger another load.
            isLoadingMore = false;
            try {
                toJson(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            morebutton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // 通知数据集已经改变，刷新列表
            adapter.notifyDataSetChanged();
        }
    }
}
