/*
 * Shows the details of one meeting fetched from the OA server and lets the user act on them.
 * onStart shows a loading animation and runs getMessageTask, which POSTs to OaUrl plus detail_url
 * with the session cookie. onPostExecute hands the response body to showDetail, which walks the
 * JSON keys and builds one labelled row per non-empty field inside linearlayout. Attachment, vote
 * and phone rows get click handlers that open download dialogs, vote screens, or a call and SMS
 * choice, and the clicked attachment is kept in fields so that the folder chooser's later result
 * can start its download. sign_flag and vote_url are stored rather than shown, and they drive the
 * sign-in and vote buttons.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.CaptureActivity;
import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.JSONObject;
import com.td.lib.MyFilePathChooser;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class meetingview2 extends BaseActivity {
    /**
     * Request code for the default download. onActivityResult reads the saved file path from this
     * result and opens the file with another app.
     */
    private static final int FILE_DOWNLOAD_CODE = 0;
    private String meeting_id;
    private String detail_url;
    private SharedPreferences Shared;
    private LinearLayout linearlayout;
    private String OaUrl;
    /**
     * These are static so that the static loadImageFromUrl can build the cookie header. Both are
     * set in onCreate, so any image load must come after it.
     */
    private static String Psession,phpsessidName;
    /**
     * Request code for the folder chooser. Its result path is where the last clicked attachment
     * gets saved.
     */
    private static final int REQUEST_DOWNLOAD_PATH = 6;
    private String user_name;
    private Button signinButton,getBoardButton;
    private ImageView imageAvatar;
    private static final int SIGNIN_VIEW = 7;
    private Button voteButton;
    private String vote_url;
    /**
     * Set only when the detail JSON carries a sign_flag of "1". onSignIn reads it to refuse a
     * second sign-in.
     */
    private Boolean hasSigned = false;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private AnimationDrawable anim;


    /**
     * Written by an attachment row's click handler just before attachshow runs. Both the dialog
     * and onActivityResult read them later, so they always refer to the attachment clicked last.
     */
    private String attachmentName;
    private String attachmentUrl;
    String avatars;
    String name;
    String topic;
    String start_time;
    String end_time;
    String meeting_address;
    String desc;
    String hotel;
    String phone;
    String workphone;
    String individuality_signature;
    String job;
    String attachment;
    String vote;

    /**
     * Reads the server base URL and session from the "login" preferences and the meeting extras
     * from the intent, and sets the label strings. The network load is left to onStart, so it
     * repeats each time the screen comes back into view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meetingview2);
        phpsessidName = getString(R.string.sessid_name);
        this.Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");

        Intent intentCheck = getIntent();
        meeting_id = intentCheck.getStringExtra("meeting_id");
        detail_url = intentCheck.getStringExtra("detail_url");
        // These label strings are written over the JSON keys in showDetail, and later branches
        // recognise a field by comparing against them. Each label must therefore stay distinct
        // from every other label and from every raw key.
        avatars = getString(R.string.avatars);
        name = "会议名称：";
        topic = "会议主题：";
        start_time = "开始时间：";
        end_time = "结束时间：";
        meeting_address = "会议地点：";
        desc = "会议详情：";
        hotel = "食宿安排：";//食宿安排
        phone = getString(R.string.phone);
        workphone = getString(R.string.workphone);
        individuality_signature = getString(R.string.individuality_signature);
        job = getString(R.string.job);
        attachment = "附件：";
        vote = "会议表决：";
        //loading的布局
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        //用来做动画的loading的imageView
        loadingImage = (ImageView) findViewById(R.id.loadingImage);
        signinButton = (Button)findViewById(R.id.signin_button);
        getBoardButton = (Button)findViewById(R.id.getboard_button);
        voteButton = (Button)findViewById(R.id.vote_button);
        linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
        imageAvatar = (ImageView)findViewById(R.id.imageAvatar);
    }

    /**
     * Runs on every return to the foreground. Clearing the old rows first keeps a reload from
     * duplicating them. The animation is stopped before start because AnimationDrawable.start does
     * nothing while the animation is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //刷新页面时显示loading
        loadingLayout.setVisibility(View.VISIBLE);
        linearlayout.removeAllViews();
        //获取imageView的背景
        anim = (AnimationDrawable) loadingImage.getBackground();
        anim.stop();
        anim.start();
        new getMessageTask().execute();
    }

    /**
     * Iterates the keys of the detail JSON in the order the iterator returns them. Each raw key is
     * swapped for its label before rendering, and the label then selects the row type: attachment
     * list, vote buttons, tappable mobile or work phone, or plain text. Keys with empty values
     * produce no row, except avatar. A JSONException ends the loop and leaves the rows built so
     * far in place.
     */
    private void showDetail(String result){
        try {
            JSONObject jsoncontent = new JSONObject(result);
            //用一个枚举器来装JSON对象转换来的键值
            Iterator iter = jsoncontent.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                System.out.println("key====="+key);
                String value = jsoncontent.get(key).toString();
                // The avatar is handled even when its value is empty. "0" and "1" select the
                // built-in images, and any other value is treated as a path under OaUrl. That
                // image is fetched with the session cookie on a worker thread.
                if(key.equals("avatar")){
                    // The default image is set at once, so the view is not blank while a remote
                    // avatar downloads.
                    imageAvatar.setImageResource(R.mipmap.avatar0);
                    System.out.println("avatar--value========="+value);
                    if(value.equals("0")){
                        imageAvatar.setImageResource(R.mipmap.avatar0);
                    }else if(value.equals("1")) {
                        imageAvatar.setImageResource(R.mipmap.avatar1);
                    }else {
                        // The value is joined to OaUrl with no separator added, so it must bring
                        // its own leading slash when OaUrl has no trailing one.
                        final String avatarPath = OaUrl + value;
                        new AsyncTask<Void, Void, Drawable>() {
                            @Override
                            protected Drawable doInBackground(Void... p) {
                                return loadImageFromUrl(avatarPath);
                            }
                            @Override
                            protected void onPostExecute(Drawable drawable) {
                                imageAvatar.setImageDrawable(drawable);
                            }
                        }.execute();
                    }
                }else if(value.length() > 0){
                    if (key.equals("attachment")){
                        key = attachment;
                    }else if (key.equals("sign_flag")){
                        if(value.equals("1")){
                            hasSigned = true;
                            signinButton.setText("已签到");
                        }
                        continue;
                    }else if (key.equals("vote_url")){
                        vote_url = value;
                        continue;
                    }else if (key.equals("vote")){
                        key = vote;
                    }else if (key.equals("name")){
                        key = name;
                    }else if(key.equals("topic")){
                        key = topic;
                    }else if(key.equals("start_time")){
                        key = start_time;
                    }else if(key.equals("end_time")){
                        key = end_time;
                    }else if(key.equals("meeting_address")){
                        key = meeting_address;
                    }else if(key.equals("desc")){
                        key = desc;
                    }else if(key.equals("meeting_hotel")){
                        key = hotel;
                    }else if(key.equals("tel_no_dept")){
                        key = workphone;
                    }else if(key.equals("mobile_no")){
                        key = phone;
                    }else if(key.equals("signature")){
                        key = individuality_signature;
                    }else if(key.equals("priv_name")){
                        key = job;
                    }

                    // A key not matched above keeps its raw name as the label and is shown as
                    // plain text. lp1 sizes the 1-pixel divider with a 10-pixel top gap, lp2 the
                    // row, lp3 each attachment line, and trlp each vote button.
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
                    lp1.setMargins(0, 10, 0, 0);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(5, 10, 5, 0);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp3.setMargins(5, 0, 5, 10);
                    TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    trlp.setMargins(5, 0, 5, 10);

                    LinearLayout layout = new LinearLayout(this);
                    layout.setPadding(0, 10, 0, 10);

                    TextView keyText = new TextView(this);
                    keyText.setTextColor(Color.rgb(51, 51, 51));
                    keyText.setTextSize(16);
                    TextPaint tp = keyText.getPaint();
                    tp.setFakeBoldText(true);
                    keyText.setText(key);
                    layout.addView(keyText);
                    // This compares against the label, not the JSON key, because key was replaced
                    // above. The value must be a JSON array of objects with fileName and url, and
                    // a parse error here ends the whole loop.
                    if (key.equals(attachment)) {
                        LinearLayout attachLayout = new LinearLayout(this);
                        attachLayout.setOrientation(LinearLayout.VERTICAL);

                        JSONArray jsonArray = new JSONArray(value);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            org.json.JSONObject item = jsonArray.getJSONObject(i);
                            // These locals shadow the label fields of the same names. Each
                            // listener captures its own item's name and url, so each line
                            // downloads its own file.
                            final String name = item.getString("fileName");
                            final String url = item.getString("url");
                            TextView valueText = new TextView(this);
                            valueText.setTextColor(Color.rgb(127, 127, 127));
                            valueText.setTextSize(16);
                            valueText.setLayoutParams(lp3);
                            valueText.setText(Html.fromHtml("<font color=blue><u>" + name + "</u></font>"));
                            valueText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    attachmentName = name;
                                    // The relative url is joined to OaUrl only when the line is
                                    // clicked.
                                    attachmentUrl = OaUrl + url;
                                    System.out.println("attachmentUrlattachmentUrlattachmentUrl======" + attachmentUrl);
                                    attachshow();
                                }
                            });
                            attachLayout.addView(valueText);
                        }
                        layout.addView(attachLayout);
                    } else if (key.equals(vote)) {
                        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
                        horizontalScrollView.setHorizontalScrollBarEnabled(false);
                        TableLayout tableLayout = new TableLayout(this);
                        TableRow tableRow = new TableRow(this);
                        JSONArray jsonArray = new JSONArray(value);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            org.json.JSONObject item = jsonArray.getJSONObject(i);
                            final String name = item.getString("name");
                            final String url = item.getString("url");
                            Button button = new Button(this);
                            button.setLayoutParams(trlp);
                            button.setPadding(15, 10, 15, 10);
                            button.setBackgroundResource(R.drawable.btn_redback);
                            button.setText(name);
                            button.setTextColor(Color.WHITE);
                            button.setTextSize(17);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    Intent intent = new Intent(meetingview2.this, meetingVote2.class);
                                    intent.putExtra("vote_url", url);
                                    startActivity(intent);
                                }
                            });
                            tableRow.addView(button);
                            // Places buttons three to a row. A row joins the table with its first
                            // button (i % 3 == 0), and a fresh row is created after its third (i %
                            // 3 == 2). For five items, buttons 0 to 2 fill the first row and
                            // buttons 3 and 4 the second, which joins the table when button 3 goes
                            // in.
                            int col = 3;
                            if (i % col == 0) {
                                tableLayout.addView(tableRow);
                            } else if (i % col == 2) {
                                tableRow = new TableRow(this);
                            }
                        }
                        horizontalScrollView.addView(tableLayout);
                        layout.addView(horizontalScrollView);
                    }else if (key.equals(phone)){
                        TextView valueText = new TextView(this);
                        valueText.setTextColor(Color.rgb(127, 127, 127));
                        valueText.setTextSize(16);
                        valueText.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
                        final String number = value;
                        valueText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                txtphone(number);
                            }
                        });
                        layout.addView(valueText);
                    } else if (key.equals(workphone)){
                        TextView valueText = new TextView(this);
                        valueText.setTextColor(Color.rgb(127, 127, 127));
                        valueText.setTextSize(16);
                        valueText.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
                        final String number = value;
                        valueText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // ACTION_CALL places the call without a dialer confirmation, and
                                // it needs the CALL_PHONE permission to be granted.
                                Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
                                startActivity(intent);
                            }
                        });
                        layout.addView(valueText);
                    } else {
                        TextView valueText = new TextView(this);
                        valueText.setTextColor(Color.rgb(127, 127, 127));
                        valueText.setTextSize(16);
                        valueText.setText(value);
                        layout.addView(valueText);
                    }
                    layout.setLayoutParams(lp2);

                    linearlayout.addView(layout);
                    // A divider is added only while the iterator has more keys, so the final key
                    // gets none.
                    if(iter.hasNext()){
                        View view = new View(this);
                        view.setLayoutParams(lp1);
                        view.setBackgroundColor(Color.rgb(200, 207, 212));
                        linearlayout.addView(view);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Starts downloadprogress to save into its default location and waits for its result.
     * onActivityResult then opens the saved file.
     */
    public void downloadfile(String url, String filename){
        Intent intent = new Intent(this, downloadprogress.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);
        startActivityForResult(intent, FILE_DOWNLOAD_CODE);
    }
    /**
     * Uses the same download screen with a user-chosen editPath. It is started without a request
     * code, so no result returns and nothing is opened afterwards. The file name comes from the
     * attachmentName field, not from a parameter.
     */
    public void downloadfileToPath(String url, String savePath){
        Intent intent = new Intent(this, downloadprogress.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", attachmentName);
        intent.putExtra("editPath", savePath);
        startActivity(intent);
    }

    /**
     * Results are routed by request code. A download result with no intent or an empty filepath
     * shows a failure toast. A folder chooser result without data is ignored; otherwise its path
     * goes on with the last clicked attachment URL.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == FILE_DOWNLOAD_CODE) {
            String filepath = data == null ? null : data.getStringExtra("filepath");
            if (filepath == null || filepath.equals("")){
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            } else {
                OpenFileUseOtherAPP.openFile(this, filepath);
            }
        }else if(requestCode == REQUEST_DOWNLOAD_PATH){
            System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
            if(data != null) {
                String path = data.getStringExtra("path");
                System.out.println("emailview---onActivity--保存路径为==" + path);
                downloadfileToPath(attachmentUrl, path);
            }
        }
    }

    /**
     * Offers the entries of the itemstring array resource. Index 0 downloads the current
     * attachment to the default place. Index 1 opens MyFilePathChooser to pick a folder, and the
     * flow resumes in onActivityResult under REQUEST_DOWNLOAD_PATH. Any other index does nothing.
     */
    public void attachshow(){
        String packagename_wps = getString(R.string.packagename_wps);
        isAppAvailible.isAvilible(this, packagename_wps);
        String[] itemstring = this.getResources().getStringArray(R.array.itemstring);
        String attachweb_tosee = getString(R.string.attachweb_tosee);
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(attachweb_tosee);
        builder.setItems(itemstring, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0://存移动端
                        downloadfile(attachmentUrl, attachmentName);
                        break;
                    case 1:
                        Intent intent = new Intent();
                        intent.putExtra("isChooseFile", false);//打开文件管理器，选择文件夹
                        intent.putExtra("ismeetingview", true);//标识为会议详情页面
                        intent.setClass(meetingview2.this, MyFilePathChooser.class);
                        startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
                        break;
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    //对字符串进行JSON解析后生成Map对象
    private ArrayList<Map<String,String>> decodeJSON(String data){
        ArrayList<Map<String,String>> list =new ArrayList<Map<String,String>>();
        data = data.replace("{", "");
        data = data.replace("}", "");
        data = data.replace("\"", "");
        String array[]=data.split(",");
        Map<String,String> itemmap;
        for(int i=0;i<array.length;i++){
            itemmap =new TreeMap<String,String>();
            String itemstring[]=array[i].split(":");
            //表示有key而没有value
            if(itemstring.length==1){
                itemmap.put("key", itemstring[0]);
                itemmap.put("value","");
            }else{
                itemmap.put("key", itemstring[0]);
                String str=itemstring[1];
                String reg = "(\\\\u(\\p{XDigit}{4}))";
                //将正则表达式封装
                Pattern p = Pattern.compile(reg);
                //将需要匹配的文字放入正则表达式进行匹配
                Matcher m = p.matcher(str);
                //循环匹配 进行替换
                while(m.find()){
                    char ch = (char)Integer.parseInt(m.group(2),16);
                    str=str.replace(m.group(1), "" + ch);
                }
                itemmap.put("value",str);
            }
            list.add(itemmap);
        }
        return list;
    }

    /**
     * Fetches an image over HTTP with the stored session cookie and decodes it into a Drawable. It
     * blocks on the network, so it is called here only from doInBackground. Connection errors are
     * printed and leave the stream null. The stream is closed and the connection dropped after
     * decoding.
     */
    public static Drawable loadImageFromUrl(String url) {
        System.out.println("loadImageFromUrl------url===="+url);
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            URL mUrl=new URL(url);
            conn=(HttpURLConnection)mUrl.openConnection();
            conn.setRequestProperty("Cookie", phpsessidName+"="+Psession);
            conn.setDoInput(true);
            conn.connect();
            in=conn.getInputStream();
        } catch (MalformedURLException e1) {

            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable d = Drawable.createFromStream(in, "src");
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        return d;
    }
    /**
     * Click handler that takes the clicked View and finishes the activity.
     */
    public void OnBack(View view) {
        finish();
    }

    /**
     * Shows a two-item dialog for a mobile number. Index 0 dials at once with ACTION_CALL, and
     * index 1 opens an SMS composer addressed through an smsto: URI.
     */
    public void txtphone(final String number) {
        String telephone = getString(R.string.telephone);
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle(telephone);

        String str_phonecall=getString(R.string.str_phonecall);//拨打电话
        String str_message=getString(R.string.str_message);//发送信息
        String[] itemstring = new String[]{str_phonecall,str_message};
        builder.setItems(itemstring, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// .打电话
                        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
                        startActivity(intent);
                        break;
                    case 1:// .发短信
                        Uri smsToUri = Uri.parse("smsto:" + number);
                        Intent intent2=new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
                        startActivity(intent2);
                        break;
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /**
     * Fetches the meeting detail off the main thread. The request is a POST with an empty UTF-8
     * form body and the session cookie. Only an HTTP 200 body is returned; any other status or an
     * exception yields null. The connection manager is shut down in finally, after the body has
     * been read.
     */
    private class getMessageTask extends AsyncTask<Void, Void, String> {
        //后台子线程的方法，主要完成一些耗时操作
        @Override
        protected String doInBackground(Void... arg0) {
            HttpPost request = new HttpPost(OaUrl + detail_url);
            request.setHeader("Cookie", phpsessidName + "="+ Psession);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                request.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String s = EntityUtils.toString(httpResponse.getEntity());
                    System.out.println("result================" + s);
                    return s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            showDetail(result);

            anim.stop();//停止动画
            loadingLayout.setVisibility(View.GONE);//让布局隐藏
        }
    }

    /**
     * Uses hasSigned from the last loaded detail. Before the first load finishes it is still
     * false, so the scanner screen opens.
     */
    public void onSignIn(View view) {
        if(hasSigned){
            Toast.makeText(this, "您已签到，无需再次签到", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the board picture at a fixed URL with a fixed file name through ShowPic.
     */
    public void onGetBoard(View view) {
        ShowPic("http://img32.ddimg.cn/92/25/1355447702-1_e.jpg","同步白板.png");
    }

    /**
     * Passes the vote_url taken from the detail JSON. If none has arrived yet, the extra is null.
     */
    public void onVote(View view) {
        Intent intent = new Intent(this, meetingVote.class);
        intent.putExtra("vote_url", vote_url);
        startActivity(intent);
    }
    /**
     * Hands the picture URL and the file name to the imageview screen.
     */
    public void ShowPic(String picurl,String filename){
        Intent intent = new Intent(this, imageview.class);
        intent.putExtra("picurl", picurl);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }
}
