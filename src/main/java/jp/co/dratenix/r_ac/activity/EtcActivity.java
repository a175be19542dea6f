/*
 * Shows a server-supplied list of extra menu entries for the clinic and branch stored in
 * preferences and acts on the one the user taps. onCreate reads the ids and starts initData, which
 * shows a spinner and runs run() on a new thread. run() fetches the menu through DBA and posts an
 * empty message to handler, which closes the spinner, checks the "ret" field, turns the "data"
 * array into MenuData rows and installs a MenuAdapter. onListItemClick then switches on each row's
 * type to open a URL, open another screen, open a URL with a signed query, or confirm logout.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;
import jp.co.dratenix.r_ac.data.MenuData;
import jp.co.dratenix.r_ac.list.MenuAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各種設定
 */
public class EtcActivity extends ListActivityBase implements View.OnClickListener, Runnable {
    // ダイアログ
    private ProgressDialog mWaitDialog;
    /**
     * Worker thread that runs this activity's run(); a new one is created each time initData is
     * called.
     */
    private Thread mThread;
    // *******************************************************************
    // カスタムアダプタ
    // *******************************************************************
    MenuAdapter adapter;
    // *******************************************************************
    // リストアイテム配列
    // *******************************************************************
    List<MenuData> mMenuList;
    
    // ユーザID
    int mUserId;
    // クリニックID、ブランチID
    int mClinicId;
    /**
     * The three ids are loaded from preferences in onCreate and used by both the menu request and
     * the signed query.
     */
    int mBranchId;
    
    // JSON
    private JSONObject mJsonRet;
    
    // リソース
    private Resources res;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the custom title feature cannot be requested.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // レイアウトの設定
        setContentView(R.layout.activity_etclist);
        // Called after setContentView so the custom title layout replaces the default title bar.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText("その他メニュー");
        
        ((ImageButton) findViewById(R.id.bottom_btn1)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn2)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn3)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn4)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn5)).setOnClickListener(this);
        
        // バッジ設定
        setBadge(PreferencesAccess.readInt(this, "badge"));
        
        // 各種情報取得
        mClinicId = PreferencesAccess.readInt(this, "clinicid");
        mBranchId = PreferencesAccess.readInt(this, "branchid");
        // The stored user id is only used when building the signed query for type 5 entries.
        mUserId = PreferencesAccess.readInt(this, "userid");
        
        // Must be set before initData, whose dialog message and later error dialogs read strings
        // through res.
        res = getResources();
        
        // メニューを取得
        initData();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * 初期処理
     */
    public void init() {
        // アダプタを生成（レイアウトも指定しちゃう！）
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // リスト項目を追加
        adapter.add("ホームページ");
        adapter.add("院長ブログ");
        adapter.add("スタッフブログ");
        adapter.add("フェイスブック");
        adapter.add("メール・パスワード変更");
        adapter.add("クリニック変更");
        adapter.add("ログアウト");
        
    }
    
    /**
     * データ取得処理
     */
    private void initData() {
        // ダイアログ生成
        mWaitDialog = new ProgressDialog(this);
        // The handler dismisses this dialog without a null check, so it relies on initData having
        // created it before the thread starts.
        mWaitDialog.setMessage(res.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            // Returning false leaves every key to the dialog's default handling, so back can still
            // cancel the spinner while loading continues.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        mWaitDialog.show();
        
        // Runnableスレッド
        mThread = new Thread(this);
        // The request runs off the main thread; its result comes back only through handler.
        mThread.start();
        
    }
    @Override
    public void run() {
        // If the sleep is interrupted, mJsonRet keeps its earlier value (null on first load) and
        // the handler still gets its message.
        try {
            // ちょっとまって
            Thread.sleep(10);
            
            // その他メニュー取得
            mJsonRet = (new DBA()).getEtcMenu(mClinicId, mBranchId);
            
        } catch (InterruptedException e) {
        }
        // ハンドラに通知
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips the result when the activity is closing, so no dialog or adapter is attached
            // to a finished screen.
            if (isFinishing() || isDestroyed()) return;
            
            mWaitDialog.dismiss();
            mWaitDialog = null;
            
            // 値が設定できたので、メニューアイテムを設定
            try {
                
                // Null means no response was stored, reported as a connection error.
                if (mJsonRet == null) {
                    alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
                    return;
                }
                
                // A missing "ret" key throws JSONException and ends in the same error dialog from
                // the catch block.
                if (!"OK".equals(mJsonRet.getString("ret"))) {
                    alertDialog(res.getString(R.string.err_getinfo_title),
                            res.getString(R.string.err_getinfo));
                    return;
                }
                
                // メニューリストの値を設定
                mMenuList = new ArrayList<MenuData>();
                JSONArray array = mJsonRet.getJSONArray("data");
                // Each element must carry all five keys; one bad element aborts the loop and no
                // adapter is set, so the list stays empty.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    
                    MenuData menuData = new MenuData();
                    menuData.setClinic_id(jsonObject.getInt("clinic_id"));
                    menuData.setIdx(jsonObject.getInt("idx"));
                    menuData.setParam(jsonObject.getString("param"));
                    menuData.setTitle(jsonObject.getString("title"));
                    menuData.setType(jsonObject.getInt("type"));
                    
                    mMenuList.add(menuData);
                }
                
                // A fresh adapter replaces any earlier one, so repeated loads never mix old and
                // new rows.
                adapter = new MenuAdapter(EtcActivity.this, R.layout.shoplist_item, mMenuList);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
                
                
            } catch (JSONException e) {
                e.printStackTrace();
                alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
            }
        }
    };
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // アラートダイアログのビルダー
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Rows come from MenuAdapter, so each item is the MenuData built in the handler.
        MenuData data = (MenuData) l.getItemAtPosition(position);
        
        // タイプ
        switch (data.getType()) {
            // Types 1 and 20 both open the param value as a URI in whatever app handles
            // ACTION_VIEW; types with no case, such as 4, do nothing.
            case 1:
                Uri uri = Uri.parse(data.getParam());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case 2:
                // アカウント編集
                Intent myeditIntent = new Intent(EtcActivity.this, MyEditActivity.class);
                startActivity(myeditIntent);
                break;
            case 3:
                // クリニック変更
                Intent smIntent = new Intent(EtcActivity.this, SelectClinicActivity.class);
                startActivity(smIntent);
                break;
            // For param P, user 7, clinic 3 and branch 1 this opens
            // "P?user_id=7&clinic_id=3&branch_id=1&signature=S", where S comes from makeParam.
            case 5:
                // 署名付きパラメータを付けてURLを開く
                String url = data.getParam();
                url += "?" + makeParam(mUserId, mClinicId, mBranchId);
                uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case 20:
                uri = Uri.parse(data.getParam());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case 21:
                //決済アカウント
                startActivity(new Intent(getApplicationContext(), PaymentAccountHistActivity.class));
                break;
            case 99:
                builder.setTitle(res.getString(R.string.kakunin));
                builder.setMessage(res.getString(R.string.msg_logout));
                // Logout writes status 0 before opening MainActivity and finishing this screen, so
                // the stored state already reads logged out.
                builder.setPositiveButton("はい", (dialog, which) -> {
                    // 状態の保存
                    PreferencesAccess.writeInt(this, "status", 0);
                    
                    // ログイン画面に戻る
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                    this.finish();
                });
                
                // The "いいえ" button only closes the dialog; nothing is saved.
                builder.setNeutralButton("いいえ", (dialog, which) -> {
                });
                
                // 表示
                builder.setCancelable(true);
                builder.show();
                break;
        }
        
    }
    
    /**
     * パラメータ生成
     * 
     * @param userId
     * @param clinicId
     * @param branchId
     * @return
     */
    private String makeParam(int userId, int clinicId, int branchId) {
        // 署名生成用のパラメータ
        TreeMap<String, String> map = new TreeMap<String, String>();
        // TreeMap keeps keys sorted, so Util.makeSignature receives them as branch_id, clinic_id,
        // user_id whatever the insertion order.
        map.put("user_id", String.valueOf(userId));
        map.put("clinic_id", String.valueOf(clinicId));
        map.put("branch_id", String.valueOf(branchId));
        
        // パラメータ生成
        String param = "user_id=" + userId;
        // The query string lists the same three values in a fixed order, separate from the map
        // order; being ints they need no encoding.
        param += "&clinic_id=" + clinicId;
        param += "&branch_id=" + branchId;
        // The signature is appended last, after all the values it was computed from.
        param += "&signature=" + Util.makeSignature(map);
        
        return param;
    }
    
    /**
     * ボトムタブのクリック処理
     */
    @Override
    public void onClick(View view) {
        // Bottom tab handling is delegated to the base class along with this activity's class.
        clickBottomTab(view, this.getClass());
    }
    
    /**
     * アラートダイアログ表示
     */
    private void alertDialog(String title, String msg) {
        // The OK button only closes the dialog; callers return right after showing it.
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("OK", (dialog, which) -> {
        })
        .show();
        return;
    }
    
}
