/*
 * Runs the form screen for recording a new road accident or editing an existing one, then sends it
 * to the server as one multipart POST. onCreate reads the login session and server address from
 * preferences and loads four lookup lists from local SQLite tables: streets, claims centres,
 * insurance companies and photo categories. If the photo category table is empty,
 * getNeedCacheDataTask fetches all four lists from the server, stores them and reloads them.
 * InitView then builds the car rows, the pickers and the photo list, which keeps one bitmap list
 * per category in the static maplist; in edit mode newSetData prefills the form from a parcelled
 * AccidentInfo. Photos arrive through onActivityResult. OnSend checks the required fields,
 * collects one CarInfo per row and runs SendAsync, whose uploadFile writes the form body by hand
 * and returns the server reply for a toast or navigation.
 */
package com.zalrofen.accidentreatment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.TakePhotoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class NewAccidentTreatment extends BaseActivity
{
    /**
     * Holds the car row inflated most recently; addCarsInfo replaces it on every call, so it never
     * refers to the earlier rows.
     */
    private View car_info;
    /**
     * Row labels, indexed by the row index passed to addCarsInfo; because the row limit is 10,
     * indexes 0 to 9 can reach this array.
     */
    private String[] carNames;
    private String[] collision_parts;
    private String[] accident_forms;
    /**
     * Number of car rows now in car_info_list. addCarsInfo and DeleteCars change it together with
     * the child views, so it matches getChildCount; adding stops at 10 and deleting stops at 2.
     */
    private int car_no = 0;
    private TextView Address1;
    private TextView Address2;
    private TextView flow_idtext;
    private Spinner accident_form_spinner;
    private String myUid;
    
    /**
     * Read from the intent extra "isEdit". When true, accidentInfo and old_maplist are set in
     * onCreate, the form is prefilled, and uploadFile also sends the ids of the pictures already
     * stored.
     */
    private boolean isEdit;
    private EditText editdate;
    private EditText edittime;
    private EditText editloc3;
    private ImageView syncOperatorImg;
    private ImageView synctimeImg;
    private ImageView btn_backtotop;
    private LinearLayout claims_center_ll;
    private TextView centre_text;
    
    private RelativeLayout content;
    private LinearLayout photo;
    private LinearLayout car_info_list;
    private LinearLayout editloc1;
    private LinearLayout editloc2;
    private ScrollView scrollview;
    
    /**
     * Set only in edit mode, from the "AccidentInfo" parcelable; it stays null for a new record,
     * and addCarsInfo checks for that.
     */
    private AccidentInfo accidentInfo;
    private String weburl;
    private String phpsessidName;
    private String Psession;
    private String OaUrl;
    /**
     * The "login" preferences file, which supplies Psession, OaUrl and UID.
     */
    private android.content.SharedPreferences Shared;
    /**
     * Created when the activity object is built on the main thread, so runnables that showTips
     * posts run on the main thread even when it is called from a worker.
     */
    private Handler mHandler = new Handler();
    
    HashMap<String, String> hmap = new HashMap<String, String>();
    /**
     * One list of ImgInfo per category for pictures already on the server, set only in edit mode;
     * result code 2 removes entries, and uploadFile sends the remaining ids.
     */
    private List<List<ImgInfo>> old_maplist;    //历史图片信息
    /**
     * These start from the intent extras "accident_no" and "id"; in edit mode OnSend overwrites
     * them from accidentInfo before sending.
     */
    private String accident_no = "";
    private String flow_id = "";
    
    /**
     * The cache methods share mDbRead and mCursor, and each call reassigns and closes them;
     * getNeedCacheDataTask writes through mDbWrite on its worker thread.
     */
    private DataBaseHelper mDatabaseHelper;
    private SQLiteDatabase mDbRead;
    private SQLiteDatabase mDbWrite;
    private Cursor mCursor = null;
    
    /**
     * Street rows, each a map with "street_name" and "street_children"; the children are one
     * comma-separated string of sub-areas.
     */
    private List<Map<String, Object>> selectListString;
    /**
     * Claims centre rows keyed "centre_id" and "centre_name"; OnSend maps the chosen name back to
     * its id.
     */
    private List<Map<String, Object>> centreSelectListString;
    /**
     * Insurance company rows keyed "company_id" and "company_name"; only the names reach the form.
     */
    private List<Map<String, Object>> companySelectListString;
    /**
     * Photo category rows keyed "category_id" and "name". Their order fixes the index of each
     * category in maplist and the part names that uploadFile writes.
     */
    private List<Map<String, String>> photo_categoryListString;
    
    List<CarInfo> carInfolist;
    private PhotoAdapter photoAdatper;
    /**
     * The new photos for each category, at the same index as photo_categoryListString. Being
     * static, it is shared by every instance of this activity; InitView replaces it with empty
     * lists, and onActivityResult and getNeedCacheDataTask add to it.
     */
    static List<List<Bitmap>> maplist;
    private ListView photo_list;
    
    /**
     * Dialog preselection indexes for street, sub-area and claims centre; the click listeners and
     * OnSend recompute them from the displayed text.
     */
    int whichChoose = 0;
    int whichChoose2 = 0;
    int whichCentreChoose = 0;
    /**
     * Set once the cache fetch starts, so that the reload in the task's onPostExecute, which calls
     * photoCategoryCaches again, cannot start a second fetch.
     */
    private boolean cacheFetchStarted = false;
    /**
     * The array shown in the dialog that is open; the dialog callbacks read their choice from it
     * by index, so it has to stay the array the dialog was built from.
     */
    private String[] locselectList = null;
    
    /**
     * OnSend fills these on the main thread just before SendAsync starts; uploadFile then reads
     * them on the worker thread.
     */
    String date;
    String loc;
    String accident_form;
    String claims_id;
    String accident_claims;
    
    /**
     * Order matters here: the lookup caches load before InitView because InitView sizes maplist
     * from the photo categories, and newSetData runs last because it writes into views that
     * InitView finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_accident_treatment_layout);
        phpsessidName = getString(R.string.sessid_name);
        
        // The session value becomes the request cookie, OaUrl is the base of every server URL, and
        // UID selects the user's database in DataBaseHelper.
        Shared = getSharedPreferences("login", MODE_PRIVATE);
        Psession = Shared.getString("Psession", "");
        OaUrl = Shared.getString("OaUrl", "");
        myUid = Shared.getString("UID", "");
        mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(),myUid);
        mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);
        weburl = getString(R.string.url_accident_update);
        // Any of these calls can return an empty list; photoCategoryCaches also starts the server
        // fetch when it finds no categories.
        selectListString = addressCaches();
        centreSelectListString = centreCaches();
        companySelectListString = companyCaches();
        photo_categoryListString = photoCategoryCaches();
        
        Resources res = getResources();
        carNames = res.getStringArray(R.array.carnames);
        accident_forms = res.getStringArray(R.array.accident_forms);
        collision_parts = res.getStringArray(R.array.collision_parts);
        
        Intent intent = getIntent();
        // For a new record the caller supplies the number and id; in edit mode the values from
        // AccidentInfo take their place when the form is shown and sent.
        accident_no = intent.getStringExtra("accident_no");
        flow_id = intent.getStringExtra("id");
        isEdit = intent.getBooleanExtra("isEdit", false);
        centre_text = (TextView)findViewById(R.id.centre_text);
        
        if (isEdit) {
            // Edit mode expects a Bundle extra "value" that holds the AccidentInfo parcelable.
            // old_maplist is taken here so that it exists before InitView hands it to
            // PhotoAdapter.
            Bundle bundle = intent.getBundleExtra("value");
            accidentInfo = bundle.getParcelable("AccidentInfo");
            old_maplist = accidentInfo.getImgInfolist();
        }
        InitView();
        
        if (isEdit) {
            newSetData();
        }
    }

    /**
     * Finds the views, wires the pickers and selectors, adds the first two car rows for a new
     * record, fills the accident form spinner and creates the photo adapter over empty
     * per-category lists.
     */
    public void InitView()
    {
        flow_idtext = (TextView) findViewById(R.id.flow_id);
        flow_idtext.setText("NO." + accident_no);
        flow_idtext.setFocusable(true);
        flow_idtext.setFocusableInTouchMode(true);
        scrollview = (ScrollView)findViewById(R.id.scrollview);
        
        editloc1 = (LinearLayout)findViewById(R.id.editloc1);
        editloc2 = (LinearLayout)findViewById(R.id.editloc2);
        claims_center_ll = (LinearLayout)findViewById(R.id.claims_center_ll);
        editloc1.setOnClickListener(mClickListener);
        editloc2.setOnClickListener(mClickListener);
        claims_center_ll.setOnClickListener(mCentreClickListener);
        
        photo = (LinearLayout)findViewById(R.id.photo);
        content = (RelativeLayout)findViewById(R.id.content);
        syncOperatorImg = (ImageView)findViewById(R.id.syncOperatorImg);
        synctimeImg = (ImageView)findViewById(R.id.synctimeImg);
        editdate = (EditText)findViewById(R.id.editdate);
        edittime = (EditText)findViewById(R.id.edittime);
        editloc3 = (EditText)findViewById(R.id.editloc3);
        btn_backtotop = (ImageView)findViewById(R.id.btn_backtotop);
        btn_backtotop.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                scrollview.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        
        // The time picker opens at the current hour and minute in 24-hour mode, and
        // mTimeSetListener writes the value back.
        synctimeImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minutes = c.get(Calendar.MINUTE);
                
                TimePickerDialog timePickerDialog = new TimePickerDialog(NewAccidentTreatment.this, mTimeSetListener,
                                                           hour, minutes, true);
                timePickerDialog.show();
            }
        });
        
        // This image opens the date picker at today's date; mDateSetListener writes the result
        // into editdate.
        syncOperatorImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                
                DatePickerDialog datePickerDialog =new DatePickerDialog(NewAccidentTreatment.this,mDateSetListener,year,month,day);
                datePickerDialog.show();
            }
        });
        
        car_info_list = (LinearLayout) findViewById(R.id.car_info_list);
        // A new record starts with rows 0 and 1, which open expanded. In edit mode this is skipped
        // and newSetData adds one row per stored car.
        if (!isEdit) {
            for (int i = 0; i < 2; i++) {
                addCarsInfo(i);
            }
        }
        
        Address1 = (TextView)findViewById(R.id.address1);
        Address2 = (TextView)findViewById(R.id.address2);
        accident_form_spinner = (Spinner) findViewById(R.id.accident_form_spinner);
        String choose = getString(R.string.choose);
        ArrayAdapter<String> accident_form_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, accident_forms);
        accident_form_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accident_form_spinner.setPrompt(choose);
        accident_form_spinner.setAdapter(accident_form_adapter);
        accident_form_adapter.notifyDataSetChanged();
        
        // 照片列表初始化，每个照片分类对应一个图片列表
        photo_list = (ListView)findViewById(R.id.photo_list);
        // One empty ArrayList per category, at the same index as the category. If no categories
        // are cached yet, getNeedCacheDataTask adds the lists after its fetch.
        maplist = new ArrayList<List<Bitmap>>();
        for (int i = 0; i < photo_categoryListString.size(); i++) {
            List<Bitmap> bitmaplist = new ArrayList<Bitmap>();
            maplist.add(bitmaplist);
        }
        photoAdatper = new PhotoAdapter(NewAccidentTreatment.this,photo_categoryListString,maplist,old_maplist,false);
        photo_list.setAdapter(photoAdatper);
    }

    /**
     * Copies the stored record into the form: number, date, time, location, claims centre,
     * accident form and one prefilled row per car.
     */
    public void newSetData() {
        flow_idtext.setText("NO." + accidentInfo.getAccident_no());
        String datetime = accidentInfo.getAccident_time();
        // Cuts the date two characters after the last '-'. For a value shaped "yyyy-MM-dd HH:mm"
        // that index is 7, so substring(0, 10) keeps "yyyy-MM-dd".
        String date = datetime.substring(0, datetime.lastIndexOf("-") + 3);
        editdate.setText(date);
        // Starts two characters before the first ':', so the hour and the rest are kept. In
        // "yyyy-MM-dd HH:mm" the colon is at 13 and substring(11) gives "HH:mm"; the two-space
        // join that OnSend uses still leads to the hour digits.
        String time = datetime.substring(datetime.indexOf(":") - 2);
        edittime.setText(time);
        String adds = accidentInfo.getLocation();
        String the_centre = accidentInfo.getAccident_claims();
        centre_text.setText(the_centre);
        editloc3.setText(adds);
        
        // Selects by exact text match and the last match wins; when none matches, the spinner
        // stays on its first item.
        for (int i = 0; i < accident_forms.length; i++) {
            if (accidentInfo.getForm().equals(accident_forms[i])){
                accident_form_spinner.setSelection(i);
            }
        }
        
        // Row indexes follow the stored car order, and addCarsInfo fills row i from stored car i;
        // once there are 10 rows it refuses the rest.
        for (int i = 0; i < accidentInfo.getCarInfolist().size(); i++) {
            addCarsInfo(i);
        }
    }

    /**
     * Shows the form panel and hides the photo panel; takePhoto does the opposite. The View
     * parameter lets both be bound as click handlers.
     */
    public void basicMsgClick(View view)
    {
        content.setVisibility(View.VISIBLE);
        photo.setVisibility(View.GONE);
    }
    
    public void takePhoto(View view)
    {
        content.setVisibility(View.GONE);
        photo.setVisibility(View.VISIBLE);
    }
    
    //设置日期
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            // monthOfYear is zero-based, hence the +1. Both parts are padded, so year Y, month
            // index 2 and day 5 produce "Y-03-05".
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.i("DatePickerDialog:", String.valueOf(year)+String.valueOf(monthOfYear+1)+String.valueOf(dayOfMonth));
                String month = formateTime(monthOfYear+1);
                String day = formateTime(dayOfMonth);
                editdate.setText(year + "-" + month + "-" +day);
            }
        };
    
    /**
     * Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12"; the date and time
     * listeners use it to build fixed-width fields.
     */
    private String formateTime(int time){
        String timeStr;
        if(time<10){
            timeStr="0"+String.valueOf(time);
        } else {
            timeStr=String.valueOf(time);
        }
        return timeStr;
    }
    
    /**
     * 设置时间
     */
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Produces HH:mm, for example hour 9 and minute 5 become "09:05".
            StringBuilder time = new StringBuilder().append(formateTime(hourOfDay)).append(":").append(formateTime(minute));
            edittime.setText(time);
        }
    };
    
    /**
     * Inflates one car row, wires its insurance company chooser and its expand and collapse
     * buttons, labels it carNames[i], appends it to car_info_list and, in edit mode, fills it from
     * stored car i. The single index serves as both the label index and the stored car index. With
     * 10 rows already present it only shows a toast and adds nothing.
     */
    public void addCarsInfo(int i){
        if (car_no >= 10) {
            Toast.makeText(this, getString(R.string.max_cars), 500).show();
            return;
        }else {
            car_no++;
        }
        
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the row is attached when it is added to car_info_list below,
        // and the field keeps only this newest row.
        car_info = mLayoutInflater.inflate(R.layout.car_info_item_view, null);
        final TextView carNO = (TextView) car_info.findViewById(R.id.text1);
        final ImageButton onbtn = (ImageButton) car_info.findViewById(R.id.onbtn);
        final ImageButton offbtn = (ImageButton) car_info.findViewById(R.id.offbtn);
        final LinearLayout carinfo_ll = (LinearLayout) car_info.findViewById(R.id.carinfo_ll);
        final Spinner collision_parts_spinner = (Spinner) car_info.findViewById(R.id.collision_parts_spinner);

        ArrayAdapter<String> collision_parts_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, collision_parts);
        collision_parts_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collision_parts_spinner.setPrompt(getString(R.string.choose));
        collision_parts_spinner.setAdapter(collision_parts_adapter);
        collision_parts_adapter.notifyDataSetChanged();
        
        LinearLayout insurance_company_ll = (LinearLayout) car_info.findViewById(R.id.insurance_company_ll);
        final TextView company_text = (TextView) car_info.findViewById(R.id.company_text);
        
        insurance_company_ll.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Recomputed on each tap from the row's current text, so each row preselects its
                // own company: the last matching name wins, and it falls back to 0.
                int whichCompanyChoose = 0;
                if (companySelectListString != null && !TextUtils.isEmpty(company_text.getText())) {
                    for (int i = 0; i < companySelectListString.size(); i++) {
                        if (companySelectListString.get(i).get("company_name").equals(company_text.getText().toString())) {
                            whichCompanyChoose = i;
                        }
                    }
                }
                
                // companyCaches always returns a list, so this rebuilds locselectList with the
                // company names before the dialog uses it for the preselection and the callback.
                if (companySelectListString != null){
                    String[] selectList = new String[companySelectListString.size()];
                    for (int i = 0; i < companySelectListString.size(); i++) {
                        selectList[i] = companySelectListString.get(i).get("company_name").toString();
                    }
                    locselectList = selectList; 
                }
                
                // Only the company name is written into the row; OnSend later reads that text, so
                // no company id is kept.
                new AlertDialog.Builder(NewAccidentTreatment.this).setTitle("请选择")
                .setSingleChoiceItems(locselectList, whichCompanyChoose, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        company_text.setText(locselectList[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
            }
        });
        
        // Rows 0 and 1 open expanded with the collapse button showing; later rows keep the
        // visibility the layout gives them until onbtn is tapped.
        if (i < 2) {
            onbtn.setVisibility(View.INVISIBLE);
            offbtn.setVisibility(View.VISIBLE);
            carinfo_ll.setVisibility(View.VISIBLE);
        }
        
        // onbtn and offbtn toggle the row's detail area, and each swaps which of the two buttons
        // is visible.
        onbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onbtn.setVisibility(View.INVISIBLE);
                offbtn.setVisibility(View.VISIBLE);
                carinfo_ll.setVisibility(View.VISIBLE);
            }
        });

        offbtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                onbtn.setVisibility(View.VISIBLE);
                offbtn.setVisibility(View.GONE);
                carinfo_ll.setVisibility(View.GONE);
            }
        });

        carNO.setText(carNames[i]);
        car_info_list.addView(car_info);
        
        // Prefills only in edit mode and only for indexes that have a stored car, so rows added
        // later with AddCars start empty.
        if (accidentInfo != null && accidentInfo.getCarInfolist() != null) {
            List<CarInfo> carInfolist = accidentInfo.getCarInfolist();
            if (isEdit && i < carInfolist.size()) {
                EditText nametext = (EditText) car_info.findViewById(R.id.edit1);
                EditText licensetext = (EditText) car_info.findViewById(R.id.edit2);
                EditText insurance_numtext = (EditText) car_info.findViewById(R.id.edit4);
                EditText cardIdtext = (EditText) car_info.findViewById(R.id.edit6);
                nametext.setText(carInfolist.get(i).getName());
                cardIdtext.setText(carInfolist.get(i).getDriver_licence());
                licensetext.setText(carInfolist.get(i).getCar_no());
                company_text.setText(carInfolist.get(i).getInsurance_company());
                insurance_numtext.setText(carInfolist.get(i).getInsurance_no());
                
                // Selects the collision part by exact text match; with no match the spinner keeps
                // its first item.
                for (int j = 0; j < collision_parts.length; j++) {
                    if (carInfolist.get(i).getHit_part().equals(collision_parts[j])) {
                        collision_parts_spinner.setSelection(j);
                    }
                }
            }
        }
    }
    
    /**
     * Opens the accident form spinner when its surrounding row is tapped.
     */
    public void accident_formClick(View view) {
        accident_form_spinner.performClick();
    }
    
    public void collision_partsClick(View view) {
        // view is the tapped row's collision_parts_ll, so this opens that row's spinner.
        Spinner collision_parts_spinner = (Spinner) view.findViewById(R.id.collision_parts_spinner);
        collision_parts_spinner.performClick();
    }
    
    /**
     * Uses the current count as the new index, so with 3 rows the new row gets index 3 and the
     * label carNames[3].
     */
    public void AddCars(View view) {
        addCarsInfo(car_no);
    }
    
    /**
     * Always removes the last row and its count together, so car_no and the child count stay
     * equal; from two rows it only shows the min_cars toast.
     */
    public void DeleteCars(View view) {
        if (car_no <= 2) {
            Toast.makeText(this, getString(R.string.min_cars), Toast.LENGTH_LONG).show();
            return;
        }else {
            car_no--;
            car_info_list.removeView(car_info_list.getChildAt(car_info_list.getChildCount() - 1));
        }
    }
    
    public void OnBackToMain(View view)
    {
        finish();
    }

    public void backToList()
    {
        finish();
    }
    
    /**
     * Posts to mHandler so worker threads can call it. It shows a custom white-text toast across
     * the top, offset by 50 dp converted with the screen density; a density of 2 gives 100 px.
     */
    public void showTips(final String tips) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm;
                dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                
                View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastRoot);
                TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
                tv.setText(tips);
                tv.setTextColor(Color.WHITE);
                toast.setGravity((Gravity.TOP | Gravity.FILL_HORIZONTAL), 0, (int)(50 * density));
                toast.show();
            }
        });
    }
    
    public void onBack(View view)
    {
        finish();
    }
    
    /**
     * Shared by the street row (editloc1) and the sub-area row (editloc2). The street list is
     * always rebuilt first, and whichChoose is moved to the street matching Address1, so the
     * sub-area dialog reads the children of the street on screen.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // whichChoose changes only on a name match; the street dialog's callback does not set
            // it, so this lookup is what keeps it in step with Address1.
            if (selectListString != null && !TextUtils.isEmpty(Address1.getText())) {
                for (int i = 0; i < selectListString.size(); i++) {
                    if (selectListString.get(i).get("street_name").equals(Address1.getText().toString())) {
                        whichChoose = i;
                    }
                }
            }
            
            String[] selectList1 = new String[selectListString.size()];
            String[] selectList2 = null;
            for (int i = 0; i < selectListString.size(); i++) {
                selectList1[i] = selectListString.get(i).get("street_name").toString();
            }
            
            switch (v.getId()) {
            case R.id.editloc1:
                locselectList = selectList1;
                new AlertDialog.Builder(NewAccidentTreatment.this).setTitle("请选择")
                .setSingleChoiceItems(locselectList, whichChoose, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Address1.setText(locselectList[which]);
                        // A new street clears the sub-area and resets its preselection, since the
                        // old sub-area belongs to another street.
                        Address2.setText("");
                        whichChoose2 = 0;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
                break;

            case R.id.editloc2:
                // With no street chosen, tapping the sub-area row does nothing.
                if (!TextUtils.isEmpty(Address1.getText().toString())) {
                    // The children are one comma-separated string, so "a,b,c" gives a three-item
                    // dialog.
                    selectList2 = selectListString.get(whichChoose).get("street_children").toString().split(",");
                    locselectList = selectList2;
                    
                    // Preselects the sub-area shown; without a match whichChoose2 keeps its last
                    // value.
                    for (int i = 0; i < locselectList.length; i++) {
                        if (locselectList[i].equals(Address2.getText().toString())) {
                            whichChoose2 = i;
                        }
                    }
                    locselectList = selectList2;
                    new AlertDialog.Builder(NewAccidentTreatment.this).setTitle("请选择")
                    .setSingleChoiceItems(locselectList, whichChoose2, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Address2.setText(locselectList[which]);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                }
                break;
            }
        }
    };
    
    /**
     * 理赔中心点击选择监听
     */
    private final View.OnClickListener mCentreClickListener = new View.OnClickListener() {
        // Preselects the centre whose name is shown, lists every cached centre name, and on a
        // choice stores both the index and the name. OnSend recomputes the index from the name
        // anyway.
        @Override
        public void onClick(final View v) {
            if (centreSelectListString != null && !TextUtils.isEmpty(centre_text.getText())) {
                for (int i = 0; i < centreSelectListString.size(); i++) {
                    if (centreSelectListString.get(i).get("centre_name").equals(centre_text.getText().toString())) {
                        whichCentreChoose = i;
                    }
                }
            }
            
            final String[] selectList = new String[centreSelectListString.size()];
            for (int i = 0; i < centreSelectListString.size(); i++) {
                selectList[i] = centreSelectListString.get(i).get("centre_name").toString();
            }
            
            new AlertDialog.Builder(NewAccidentTreatment.this).setTitle("请选择")
                    .setSingleChoiceItems(selectList, whichCentreChoose, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            whichCentreChoose = which;
                            centre_text.setText(selectList[which]);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", null).show();
        }
    };
    
    /**
     * 在这里获取键盘按下的值
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity, and the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);

    }
    
    /**
     * 获取本地地址数据
     */
    public List<Map<String, Object>> addressCaches() {
        // Reads every street row into maps. The table and cursor are closed before the list is
        // returned, and an empty table gives an empty list rather than null.
        mDbRead = mDatabaseHelper.getReadableDatabase();
        mCursor = mDbRead.rawQuery("select * from table_accident_street",null);
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        while (mCursor != null && mCursor.moveToNext())
        {
            map = new HashMap<String, Object>();
            map.put("street_name", mCursor.getString(mCursor.getColumnIndex("street_name")));
            map.put("street_children", mCursor.getString(mCursor.getColumnIndex("street_children")));
            lists.add(map);
        }
        mDbRead.close();
        mCursor.close();
        return lists;
    }
    
    /**
     * 获取理赔中心
     */
    public List<Map<String, Object>> centreCaches() {
        // Same pattern as addressCaches, for claims centres keyed centre_id and centre_name.
        mDbRead = mDatabaseHelper.getReadableDatabase();
        mCursor = mDbRead.rawQuery("select * from table_accident_centre",null);
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        while (mCursor != null && mCursor.moveToNext())
        {
            map = new HashMap<String, Object>();
            map.put("centre_id", mCursor.getString(mCursor.getColumnIndex("centre_id")));
            map.put("centre_name", mCursor.getString(mCursor.getColumnIndex("centre_name")));
            lists.add(map);
        }
        mDbRead.close();
        mCursor.close();
        return lists;
    }
    
    /**
     * 获取保险公司
     */
    public List<Map<String, Object>> companyCaches() {
        // Same pattern, for insurance companies keyed company_id and company_name.
        mDbRead = mDatabaseHelper.getReadableDatabase();
        mCursor = mDbRead.rawQuery("select * from table_accident_company",null);
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        while (mCursor != null && mCursor.moveToNext())
        {
            map = new HashMap<String, Object>();
            map.put("company_id", mCursor.getString(mCursor.getColumnIndex("company_id")));
            map.put("company_name", mCursor.getString(mCursor.getColumnIndex("company_name")));
            lists.add(map);
        }
        mDbRead.close();
        mCursor.close();
        return lists;
    }
    
    /**
     * 获取照片分类
     */
    public List<Map<String, String>> photoCategoryCaches() {
        // Same pattern with String maps, for the photo categories that PhotoAdapter and uploadFile
        // index by position.
        mDbRead = mDatabaseHelper.getReadableDatabase();
        mCursor = mDbRead.rawQuery("select * from table_photo_category",null);
        List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
        Map<String, String> map;
        while (mCursor != null && mCursor.moveToNext())
        {
            map = new HashMap<String, String>();
            map.put("category_id", mCursor.getString(mCursor.getColumnIndex("category_id")));
            map.put("name", mCursor.getString(mCursor.getColumnIndex("name")));
            lists.add(map);
        }
        mDbRead.close();
        mCursor.close();
        // This method starts a server fetch on its own when the photo category table is empty
        // and no fetch has been started yet.
        if (lists.size() == 0 && !cacheFetchStarted) {
            // The flag is set before the task starts, so the call in its onPostExecute sees it and
            // does not start another fetch, even when the server returned no categories.
            cacheFetchStarted = true;
            // The loading indicator shown here is hidden in the task's onPostExecute.
            LoadingShow("加载中，请稍后");
            new getNeedCacheDataTask().execute();
        }
        return lists;
    }
    
    /**
     * Opens the PhotoExample screen.
     */
    public void OnSearch(View view){
        Intent intent = new Intent(this, PhotoExample.class);
        startActivity(intent);
    }
    
    /**
     * Branches on resultCode, not requestCode. RESULT_OK (-1) is a camera shot, 1 only refreshes
     * the list, 2 removes a stored picture, and TestPicActivity.RESULT_PHOTOS adds a batch of
     * picked files. Branches that return early skip the superclass call at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode) {
            // RESULT_OK comes from the camera. requestCode selects the category list that
            // receives the new photo.
            case RESULT_OK:
                // The cast holds because InitView and getNeedCacheDataTask only ever put
                // ArrayLists in maplist.
                ArrayList<Bitmap> photolist = (ArrayList<Bitmap>)maplist.get(requestCode);
                photolist.add(saveImage(data));
                // Removing and re-inserting puts the same list back at the same index; rebuilding
                // the adapter is what makes the new bitmap appear.
                maplist.remove(requestCode);
                maplist.add(requestCode, photolist);
                photoAdatper = new PhotoAdapter(NewAccidentTreatment.this,photo_categoryListString,maplist,old_maplist,false);
                photo_list.setAdapter(photoAdatper);
                break;
            case 1:
                photoAdatper.notifyDataSetChanged();
                break;
            case 2:
                if (data==null) {
                    return;
                }
                // Both extras default to 0. The removal edits old_maplist in place, so the dropped
                // picture id is not sent by uploadFile.
                int pagerPosition = data.getIntExtra("Position", 0);
                int list_index = data.getIntExtra("list_index", 0);
                List<ImgInfo> oldImageinfo = old_maplist.get(list_index);
                oldImageinfo.remove(pagerPosition);
                photoAdatper.notifyDataSetChanged();
                break;
            case TestPicActivity.RESULT_PHOTOS:
                if(data!=null){
                    Bundle bundle = data.getBundleExtra("bundle");
                    List<Map<String, String>> pathlist = (List<Map<String, String>>)bundle.get("photospathlist");
                    // An empty batch returns without reaching the superclass call.
                    int size = pathlist.size();
                    if (size == 0){
                        return;
                    } else {
                        // Every path in the batch goes into the category given by the first
                        // entry's "position". An IOException while loading any path discards the
                        // whole batch with a message.
                        String position = pathlist.get(0).get("position");
                        try {
                            ArrayList<Bitmap> list = (ArrayList<Bitmap>)maplist.get(Integer.parseInt(position));
                            for(int i=0;i<size;i++){
                                String path = pathlist.get(i).get("path");
                                // Each path goes through Bimp.revitionImageSize, and the returned
                                // bitmap joins the category list.
                                Bitmap bitmap = Bimp.revitionImageSize(path);
                                list.add(bitmap);
                            }
                            maplist.remove(Integer.parseInt(position));
                            maplist.add(Integer.parseInt(position), list);
                            photoAdatper = new PhotoAdapter(NewAccidentTreatment.this,photo_categoryListString,maplist,old_maplist,false);
                            photo_list.setAdapter(photoAdatper);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "图片加载失败", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    return;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    //保存拍摄的图片，返回缩放后的图片
    public Bitmap saveImage(Intent data) {
        // 取出返回的图片，缩放后保存
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        // Takes the camera's "data" extra bitmap and scales it with Bimp to the 480 by 800 bounds;
        // the screen and the upload use the scaled result.
        bitmap = Bimp.decodeSampledBitmapFromResource(bitmap, 480, 800);
        
        FileOutputStream fos = null;
        // 检查目录是否存在，不存在则建立目录
        if (!TakePhotoUtils.PHOTO_DIR.exists()) {
            // The mkdirs result is only logged; if it fails, the write below throws
            // FileNotFoundException, which is printed.
            boolean iscreat = TakePhotoUtils.PHOTO_DIR.mkdirs();
            Log.e("YAO", "" + iscreat);
        }
        // 以系统当前时间为名字组装文件保存
        String strFileName = System.currentTimeMillis() + ".jpg";
        // The file is named after the current time in milliseconds, for example 1234567890123.jpg,
        // and saved in PHOTO_DIR.
        File mCurrentPhotoFile = new File(TakePhotoUtils.PHOTO_DIR, strFileName);
        try {
            fos = new FileOutputStream(mCurrentPhotoFile);
            // Saved at JPEG quality 100. The scaled bitmap is returned whether or not the file was
            // written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public void OnSend(View view) {
        //获取日期、事故形式、地址
        if (isEdit) {
            // In edit mode the id and number always come from the stored record.
            flow_id = accidentInfo.getAccident_id();
            accident_no = accidentInfo.getAccident_no();
        }
        // The date and time are joined by two spaces, so date.trim() is empty only when both
        // fields are empty; one of them alone passes the check.
        date = editdate.getText().toString() + "  " + edittime.getText().toString();
        // The three location parts are joined without separators.
        loc = Address1.getText().toString() + Address2.getText().toString() + editloc3.getText().toString();
        accident_claims = centre_text.getText().toString();
        accident_form = accident_form_spinner.getSelectedItem().toString();
        // The last name match wins; with no match whichCentreChoose keeps its previous value, and
        // claims_id comes from that index.
        for (int i = 0; i < centreSelectListString.size(); i++) {
            if (centreSelectListString.get(i).get("centre_name").equals(centre_text.getText().toString())) {
                whichCentreChoose = i;
            }
        }
        // With no cached centres, claims_id is empty and the check below rejects the form.
        claims_id = centreSelectListString.isEmpty() ? "" : centreSelectListString.get(whichCentreChoose).get("centre_id").toString();
        if (TextUtils.isEmpty(date.trim())||
                TextUtils.isEmpty(Address1.getText().toString() + Address2.getText().toString() + editloc3.getText().toString())||
                TextUtils.isEmpty(accident_form) ||
                TextUtils.isEmpty(accident_claims) ||
                TextUtils.isEmpty(claims_id)) {
            String toast_must = getString(R.string.toast_must);
            Toast.makeText(this, toast_must, 500).show();
            return;
        } else {
            carInfolist = new ArrayList<CarInfo>();
            // Reads the rows in view order, so each carInfolist index matches its row and the
            // position of its values in the joined upload fields.
            for (int i = 0; i < car_info_list.getChildCount(); i++) {
                CarInfo carInfo = new CarInfo();
                EditText nametext = (EditText) car_info_list.getChildAt(i).findViewById(R.id.edit1);
                EditText licensetext = (EditText) car_info_list.getChildAt(i).findViewById(R.id.edit2);
                TextView company_text = (TextView) car_info_list.getChildAt(i).findViewById(R.id.company_text);
                EditText insurance_numtext = (EditText) car_info_list.getChildAt(i).findViewById(R.id.edit4);
                EditText cardIdtext = (EditText) car_info_list.getChildAt(i).findViewById(R.id.edit6);
                Spinner collision_parts_spinner = (Spinner) car_info_list.getChildAt(i).findViewById(R.id.collision_parts_spinner);
                
                carInfo.setName(nametext.getText().toString());
                carInfo.setDriver_licence(cardIdtext.getText().toString());
                carInfo.setCar_no(licensetext.getText().toString());
                carInfo.setInsurance_company(company_text.getText().toString());
                carInfo.setInsurance_no(insurance_numtext.getText().toString());
                carInfo.setHit_part(collision_parts_spinner.getSelectedItem().toString());
                // Each car is sent with uid "0".
                carInfo.setUid("0");
                carInfolist.add(carInfo);
            }
            // The progress dialog is shown right after execute; onPostExecute runs later on the
            // main thread and cancels it.
            new SendAsync().execute();
            mpDialog.show();
        }
    }
        
    private class SendAsync extends AsyncTask<Void, Void, String>
    {

        /**
         * Runs uploadFile on a worker thread against OaUrl plus the update path. The reply is
         * "err" after any exception, "must" when a car lacks a name or licence, the literal text
         * "OK" in double quotes on success, and anything else is shown as is.
         */
        @Override
        protected String doInBackground(Void... arg0)
        {
            
            return uploadFile(OaUrl + weburl);
        }

        /**
         * On success in edit mode it broadcasts "send_ok", opens Pendinglist with status "1" and
         * finishes; a new record shows the toast and stays open.
         */
        @Override
        protected void onPostExecute(String result)
        {
            mpDialog.cancel();
            if (result.equals("err")){
                Toast.makeText(NewAccidentTreatment.this, "发送失败，请检查网络连接状况！", Toast.LENGTH_LONG).show();
            } else if (result.equals("must")){
                String toast_must = getString(R.string.toast_must);
                Toast.makeText(NewAccidentTreatment.this, toast_must, Toast.LENGTH_LONG).show();
                return;
            } else if (result.equals("\"OK\"")) {
                Toast.makeText(NewAccidentTreatment.this, getString(R.string.success), Toast.LENGTH_LONG).show();
                if (isEdit) {
                    Intent intentbroadcast = new Intent();
                    intentbroadcast.setAction("send_ok");
                    sendBroadcast(intentbroadcast);
                    Intent intent = new Intent(NewAccidentTreatment.this, Pendinglist.class);
                    intent.putExtra("status", "1");
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(NewAccidentTreatment.this, result, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Joins each car field across all cars with commas, stops with "must" before any network use
     * if a name or licence is blank, then writes the multipart body by hand: text parts, old
     * picture ids in edit mode and compressed photos, followed by the closing boundary. It returns
     * the reply body, or "err" on any exception.
     */
    private String uploadFile(String uploadUrl){
        String names = "";
        String licenses = "";
        String insurance_companys = "";
        String insurance_nums = "";
        String cardIds = "";
        String collision_parts = "";
        int i = 0;
        // Every car needs a name: names "A" and "B" give "A,B", and one blank name returns "must".
        for (i = 0; i < carInfolist.size(); i++) {
            String name = carInfolist.get(i).getName();
            if (TextUtils.isEmpty(name)) {
                return "must";
            }else {
                names += name;
                if (i < carInfolist.size()-1){
                    names += ",";
                }
            }
        }
        // Licences follow the same rule and the same joining as names.
        for (i = 0; i < carInfolist.size(); i++) {
            String license = carInfolist.get(i).getCar_no();
            if (TextUtils.isEmpty(license)) {
                return "must";
            }else {
                licenses += license;
                if (i < carInfolist.size()-1){
                    licenses += ",";
                }
            }
        }
        // The optional fields keep one entry per car, empty ones too, so that each value stays
        // with its car: companies "", "A" join to ",A".
        for (i = 0; i < carInfolist.size(); i++) {
            insurance_companys += carInfolist.get(i).getInsurance_company(); 
            if(i < carInfolist.size()-1){
                insurance_companys += ",";
            }
        }
        for (i = 0; i < carInfolist.size(); i++) {
            insurance_nums += carInfolist.get(i).getInsurance_no();
            if(i < carInfolist.size()-1){
                insurance_nums += ",";
            }
        }
        for (i = 0; i < carInfolist.size(); i++) {
            cardIds += carInfolist.get(i).getDriver_licence();
            if(i < carInfolist.size()-1){
                cardIds += ",";
            }
        }
        // The local collision_parts string hides the field array of the same name inside this
        // method. A comma is added only once the running text is non-empty, so parts "" and "X"
        // join to "X".
        for (i = 0; i < carInfolist.size(); i++) {
            collision_parts += carInfolist.get(i).getHit_part();
            if (!TextUtils.isEmpty(collision_parts)) {
                if(i < carInfolist.size()-1){
                    collision_parts += ",";
                }
            }
        }
        
        // Each part is written as "--" + boundary + CRLF, a Content-Disposition line, a blank
        // line, the value and CRLF; "--" + boundary + "--" ends the body.
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "---------------------------11538186919912";
        
        hmap.put("P", Psession);
        hmap.put("accident_id", flow_id);
        hmap.put("accident_no", accident_no);
        hmap.put("date", date);
        hmap.put("location", loc);
        hmap.put("form", accident_form);
        hmap.put("claims_id", claims_id);
        hmap.put("names", names);
        hmap.put("licenses", licenses);
        hmap.put("insurance_companys", insurance_companys);
        hmap.put("insurance_nums", insurance_nums);
        hmap.put("cardIds", cardIds);
        hmap.put("collision_parts", collision_parts);
        
        String msgresult = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        try {
            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The session travels as a cookie named by the sessid_name string resource.
            conn.setRequestProperty("Cookie", phpsessidName+"="+Psession);
            /** * 允许输入输出流 */ 
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            /** * 设置超时 */
            conn.setReadTimeout(100000);
            // Both timeouts are 100000 ms, which is 100 seconds.
            conn.setConnectTimeout(100000);
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            
            dos = new DataOutputStream(
                    conn.getOutputStream());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"accident_id\"" + lineEnd);
            // Header lines use writeBytes, which keeps only the low byte of each char, so they
            // must stay ASCII; values use getBytes, so non-ASCII text keeps all its bytes in the
            // default charset.
            dos.write((lineEnd + "" + flow_id + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"accident_no\"" + lineEnd);
            dos.write((lineEnd + "" + accident_no + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"accident_time\"" + lineEnd);
            dos.write((lineEnd + "" + date + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"location\"" + lineEnd);
            dos.write((lineEnd + "" + loc + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"form\"" + lineEnd);
            dos.write((lineEnd + "" + accident_form + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The part named the_centre carries the centre id, not its name.
            dos.writeBytes("Content-Disposition: form-data; name=\"the_centre\"" + lineEnd);
            dos.write((lineEnd + "" + claims_id + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"name\"" + lineEnd);
            dos.write((lineEnd + "" + names + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"car_no\"" + lineEnd);
            dos.write((lineEnd + "" + licenses + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"insurance_company\"" + lineEnd);
            dos.write((lineEnd + "" + insurance_companys + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"insurance_no\"" + lineEnd);
            dos.write((lineEnd + "" + insurance_nums + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"driver_license\"" + lineEnd);
            dos.write((lineEnd + "" + cardIds + lineEnd).getBytes());
            
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"hit_part\"" + lineEnd);
            dos.write((lineEnd + "" + collision_parts + lineEnd).getBytes());
               
            if (isEdit) {
                // Each category list becomes one "oldpic" + category + "_id" part with its ids
                // joined by commas; ids 5 and 9 in category 3 give oldpic3_id = "5,9". The
                // category comes from the list's own items, so an empty list sends "oldpic_id"
                // with an empty value.
                for (int j = 0; j < old_maplist.size(); j++) {
                    List<ImgInfo> list = old_maplist.get(j);
                    String category = "";
                    String oldpic_id = "";
                    for (int k = 0; k < list.size(); k++) {
                        ImgInfo info = list.get(k);
                        category = info.getCategory();
                        oldpic_id += info.getId().toString();
                        if(k < list.size()-1){
                            oldpic_id += ",";
                        }
                    }
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"oldpic"+category+"_id\""+lineEnd);
                    dos.write((lineEnd+""+oldpic_id+lineEnd).getBytes());
                }
            }
                       
            if(photo_categoryListString==null||photo_categoryListString.size()==0){
            } else {
                // Reads maplist.get(i) for every category, so maplist must hold at least one list
                // per category; InitView and getNeedCacheDataTask make sure of that.
                int countnum = photo_categoryListString.size();
                for (i = 0; i < countnum; i++) {
                    List<Bitmap> list = maplist.get(i);
                    for (int j = 0; j < list.size(); j++) {
                        Bitmap bitmap = list.get(j);
                        dos.writeBytes(twoHyphens + boundary + lineEnd); 
                        
                        // The part name is "uploadedfile_" + category_id + "0" + j, so the second
                        // photo of category 4 becomes uploadedfile_401. The filename is the
                        // URL-encoded category name plus j, which keeps the header ASCII.
                        dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile_"+photo_categoryListString.get(i).get("category_id")+"0"+j+"\";filename=\"" + URLEncoder.encode(photo_categoryListString.get(i).get("name")+j+"", "UTF-8") + "\"" + lineEnd);
                        
                        dos.writeBytes(lineEnd); 
                        
                        // Copies the compressed JPEG into the body in 8 KB chunks.
                        InputStream inputstr = getPressedImageInputStream(bitmap);
                        byte[] buffer = new byte[8192];
                        int count = 0;
                        while ((count = inputstr.read(buffer)) != -1) {
                            dos.write(buffer, 0, count);
                        } 
                        inputstr.close();
                        dos.writeBytes(lineEnd);
                    }
                }
            }
                   
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            
            dos.flush();
            
            // The request body is closed before the response is read. The reply is decoded as GBK
            // and its lines are joined without separators.
            dos.close();
            is = conn.getInputStream(); 
            InputStreamReader isr = new InputStreamReader(is,"GBK");
            BufferedReader br = new BufferedReader(isr); 

            StringBuilder str = new StringBuilder();
            String line = br.readLine();
            while(line!=null){
                str.append(line);
                line = br.readLine();
            }           
            msgresult = str.toString();
            
            dos.close();
            is.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            return "err";
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on both the success and the "err" path, so the connection is released either
            // way.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return msgresult;
    }
    
    /**
     * 调用系统压缩方法进行压缩图片
     */
    public static InputStream getPressedImageInputStream(Bitmap bitmap){
        // Encodes at quality 100. While the data exceeds 100 KB (length / 1024 > 100), it
        // re-encodes at options and lowers options by 10. The first pass re-encodes at 100, so
        // 150000 bytes (146 KB) lead to tries at 100, 90, 80 and so on.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();            
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);   
        int options = 100;            
            
        while (baos.toByteArray().length / 1024 > 100) {//循环判断如果压缩后图片是否大于100kb,大于继续压缩         
            baos.reset();//重置baos即让下一次的写入覆盖之前的内容
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
        }
            
        return new ByteArrayInputStream(baos.toByteArray());
    }
    
    /**
     * 此处专门处理需要程序启动后就加载的信息（理赔中心、常发生地点、保险公司等信息）
     */
    class  getNeedCacheDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Posts an empty form with the session cookie to the needcachedata URL. On HTTP 200 it
         * reads the body and parses the four JSON arrays street_info, the_centre_info,
         * insurance_company_info and photo_category, inserting one row per element into the
         * matching table. It always returns "ok", and onPostExecute reloads the caches whatever
         * happened.
         */
        @Override
        protected String doInBackground(Void... param) {
            HttpPost request = new HttpPost(OaUrl + getString(R.string.url_accident_needcachedata));
            request.setHeader("Cookie",phpsessidName + "=" + Psession);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            BufferedReader buffer = null;
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                request.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(request);
                StringBuilder str = new StringBuilder();
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line = buffer.readLine();
                    while (line != null) {
                        str.append(line);
                        line = buffer.readLine();
                    }
                    String result = str.toString();
                    
                    // An HTML reply means the session is gone, so it opens the login screen with
                    // RELOGIN and finishes. Parsing still runs afterwards; JSONObject throws on
                    // the HTML, and the catch ends the task without writing.
                    if (result.startsWith("<!DOCTYPE html")||result.startsWith("<html")) {
                        Intent intent = new Intent();
                        intent.putExtra("RELOGIN", "isLost");
                        intent.setClass(NewAccidentTreatment.this, login.class);
                        startActivity(intent);
                        finish();
                    }
                    
                    JSONObject checknewjson = new JSONObject(result);
                    
                    //更新数据库
                    mDbWrite = mDatabaseHelper.getWritableDatabase();
                    // Rows are inserted without clearing the table, so any rows already present
                    // stay.
                    JSONArray street_info_array = checknewjson.getJSONArray("street_info");
                    for (int i = 0; i < street_info_array.length(); i++)
                    {
                        JSONObject object = street_info_array.getJSONObject(i);
                        String name = object.get("name").toString();
                        String children = object.get("children").toString();
                        ContentValues values = new ContentValues();
                        values.put("street_name", name);
                        values.put("street_children", children);
                        mDbWrite.insert("table_accident_street",null,values);
                    }
                    
                    JSONArray the_centre_info_array = checknewjson.getJSONArray("the_centre_info");
                    for (int i = 0; i < the_centre_info_array.length(); i++)
                    {
                        JSONObject object = the_centre_info_array.getJSONObject(i);
                        String id = object.get("id").toString();
                        String name = object.get("name").toString();
                        ContentValues values = new ContentValues();
                        values.put("centre_id", id);
                        values.put("centre_name", name);
                        mDbWrite.insert("table_accident_centre",null,values);
                    }
                    
                    JSONArray insurance_company_info_array = checknewjson.getJSONArray("insurance_company_info");
                    for (int i = 0; i < insurance_company_info_array.length(); i++)
                    {
                        JSONObject object = insurance_company_info_array.getJSONObject(i);
                        String id = object.get("id").toString();
                        String name = object.get("name").toString();
                        ContentValues values = new ContentValues();
                        values.put("company_id", id);
                        values.put("company_name", name);
                        mDbWrite.insert("table_accident_company",null,values);
                    }
                    
                    JSONArray photo_category_array = checknewjson.getJSONArray("photo_category");
                    for (int i = 0; i < photo_category_array.length(); i++)
                    {
                        JSONObject object = photo_category_array.getJSONObject(i);
                        String id = object.get("id").toString();
                        String name = object.get("name").toString();
                        ContentValues values = new ContentValues();
                        values.put("category_id", id);
                        values.put("name", name);
                        mDbWrite.insert("table_photo_category",null,values);
                    }
                    mDbWrite.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to reach the host also sends the user to the login screen; any other
                // exception is only printed.
                if (e instanceof HttpHostConnectException) {
                    Intent intent = new Intent();
                    intent.putExtra("RELOGIN", "isLost");
                    intent.setClass(NewAccidentTreatment.this, login.class);
                    startActivity(intent);
                    finish();
                }
            } finally {
                // Closing here also covers an exception halfway through the inserts.
                if (mDbWrite != null && mDbWrite.isOpen()) {
                    mDbWrite.close();
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                httpClient.getConnectionManager().shutdown();
            }
            return "ok";
        }  

        @Override
        protected void onPostExecute(String result) {
            // Reloads all four lists from the tables; photoCategoryCaches will not fetch again
            // because cacheFetchStarted is already set.
            selectListString = addressCaches();
            centreSelectListString = centreCaches();
            companySelectListString = companyCaches();
            photo_categoryListString = photoCategoryCaches();
            // The category list is a new one now: each category gets its bitmap list and the
            // adapter is rebuilt on it.
            for (int i = maplist.size(); i < photo_categoryListString.size(); i++) {
                maplist.add(new ArrayList<Bitmap>());
            }
            photoAdatper = new PhotoAdapter(NewAccidentTreatment.this,photo_categoryListString,maplist,old_maplist,false);
            photo_list.setAdapter(photoAdatper);
            // Hides the loading indicator that photoCategoryCaches showed before starting this
            // task.
            LoadingHide();
            super.onPostExecute(result);
        }
    }
}
