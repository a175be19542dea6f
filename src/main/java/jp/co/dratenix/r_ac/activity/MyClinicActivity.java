/*
 * Lists the user's registered clinics, loaded on a worker thread and shown through a ClinicAdapter
 * once the handler runs on the UI thread. initData shows a wait dialog, resets the cancel flag and
 * error code, and starts run, which fetches the list, flattens it with makeClinicData and posts a
 * message whatever the outcome. The handler dismisses the dialog, ignores a cancelled load,
 * reports network or other errors, and otherwise fills the list and clears the reload_flg
 * preference. A title menu offers add, delete, edit and logout; the first three return through
 * onActivityResult, which reloads the list on result code 1. Tapping a clinic stores its id, name
 * and badge in preferences and opens BarcodeActivity.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;
import jp.co.dratenix.r_ac.data.ClinicData;
import jp.co.dratenix.r_ac.data.ClinicSerializeData;
import jp.co.dratenix.r_ac.list.ClinicAdapter;
import jp.co.dratenix.r_ac.popup.ActionItem;
import jp.co.dratenix.r_ac.popup.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイクリニック画面
 */
public class MyClinicActivity extends ListActivityBase implements
        View.OnClickListener, Runnable {

    /**
     * Read once in onCreate and sent as the key for the clinic list request.
     */
    int mUserid;
    /**
     * Replaced in full by each successful load; also passed to the delete screen as the list to
     * choose from.
     */
    List<ClinicData> mClinicList;

    /**
     * Rebuilt every time the title menu button is pressed, and nulled in onDestroy.
     */
    QuickAction mQuickAction;
    ImageButton mMenuBtn;
    ActionItem mItemDel;
    ActionItem mItemAdd;
    ActionItem mItemEdit;
    ActionItem mItemLogout;

    private Thread mThread;
    /**
     * Each screen has its own. initData reuses it when present, and the handler nulls it after
     * dismissing.
     */
    private ProgressDialog mWaitDialog = null;

    ClinicAdapter adapter;

    // キャンセルフラグ
    private boolean mCancelFlg = false;

    // エラーコード
    private int mErrorCode = 0;
    /**
     * Values for mErrorCode, where 0 means the load succeeded.
     */
    private final int NETWORK_ERROR = 1;
    private final int NORMAL_ERROR = 2;
    /**
     * Request codes passed to startActivityForResult, used in onActivityResult to choose the
     * success message.
     */
    private final int REQUEST_ADD = 1;
    private final int REQUEST_DEL = 2;
    private final int REQUEST_EDIT = 3;

    /**
     * Badge total of the clinics from the latest load, saved to the "sum_badge" preference.
     */
    int mSumBadge = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView; the custom title layout is
        // applied after it.
        this.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_myclinic);
        setTitleId(R.string.myclinic);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_btn);

        this.mUserid = PreferencesAccess.readInt(getApplicationContext(),
                "userid");

        mMenuBtn = (ImageButton) this.findViewById(R.id.titleMenuBtn);
        mMenuBtn.setOnClickListener(this);

        // The popup items are built once here and added to a new QuickAction on each menu button
        // press.
        mItemAdd = new ActionItem();
        mItemAdd.setTitle(this.getResources().getString(R.string.add_myclinic));
        mItemAdd.setIcon(this.getResources().getDrawable(R.drawable.add));

        mItemAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The popup is closed first so it does not stay over the screen that is opened
                // next.
                if (mQuickAction != null) {
                    mQuickAction.dismiss();
                }

                Intent intent = new Intent(MyClinicActivity.this,
                        MyClinicAddActivity.class);
                startActivityForResult(intent, REQUEST_ADD);
            }
        });

        mItemDel = new ActionItem();
        mItemDel.setTitle(this.getResources().getString(R.string.del_myclinic));
        mItemDel.setIcon(this.getResources().getDrawable(R.drawable.delete));

        mItemDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mQuickAction != null) {
                    mQuickAction.dismiss();
                }

                Intent intent = new Intent(MyClinicActivity.this,
                        MyClinicDeleteActivity.class);

                // The current clinic list is wrapped in a serializable holder so the delete screen
                // gets it through the intent.
                ClinicSerializeData cds = new ClinicSerializeData();
                cds.setClinicDataList(mClinicList);
                intent.putExtra("clinic_list", cds);

                startActivityForResult(intent, REQUEST_DEL);
            }
        });

        mItemEdit = new ActionItem();
        mItemEdit.setTitle(this.getResources().getString(R.string.edit));
        mItemEdit.setIcon(this.getResources().getDrawable(R.drawable.edit));

        mItemEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mQuickAction != null) {
                    mQuickAction.dismiss();
                }

                Intent intent = new Intent(MyClinicActivity.this,
                        MyEditActivity.class);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });

        mItemLogout = new ActionItem();
        mItemLogout.setTitle(this.getResources().getString(R.string.logout));
        mItemLogout.setIcon(this.getResources().getDrawable(R.drawable.delete));

        mItemLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MyClinicActivity.this);

                builder.setTitle(getResources().getString(R.string.logout));
                builder.setMessage(getResources().getString(
                        R.string.msg_logout));
                builder.setPositiveButton(
                        getResources().getString(R.string.logout),
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Status 0 in preferences marks the user as logged out before
                                // MainActivity is opened and this screen finishes.
                                PreferencesAccess.writeInt(
                                        getApplicationContext(), "status", 0);

                                Intent intent = new Intent(
                                        MyClinicActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel), null);
                builder.setCancelable(true);
                builder.create().show();
            }
        });

        this.initData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A reload_flg of 1 triggers a refetch each time the screen becomes visible, unless the
        // load from onCreate is still running. The handler resets it to 0 only after a successful
        // load.
        int reLoad = PreferencesAccess
                .readInt(this, "reload_flg");
        if (reLoad == 1 && !mThread.isAlive()) {
            this.initData();
        }
    }

    /*
     * 初期処理
     */
    private void initData() {

        Resources r = getResources();

        // A new dialog is made only when none exists, for example after the handler nulled the
        // previous one.
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
        }

        mWaitDialog.setMessage(r.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {

                // Back or search pressed while waiting sets the cancel flag; returning false still
                // lets the dialog handle the key as usual.
                if (KeyEvent.KEYCODE_SEARCH == keyCode
                        || KeyEvent.KEYCODE_BACK == keyCode) {
                    mCancelFlg = true;
                }

                return false;
            }
        });
        mWaitDialog.show();
        // Cleared before the thread starts, so state from an earlier load cannot affect this one.
        mCancelFlg = false;
        mErrorCode = 0;
        // A new thread each time; onStart checks whether this thread is still alive before
        // starting another load.
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * スレッド処理
     */
    @Override
    public void run() {

        try {
            // A cancel before this point skips the fetch; the handler drops the result of any
            // cancelled load, and initData clears the flag for the next one.
            if (!mCancelFlg) {
                Thread.sleep(10);
                DBA dba = new DBA();

                JSONObject jsonRet = dba.getMyClinic(this.mUserid);

                // A null reply means the request failed at the network level, while a reply whose
                // ret is not "OK" counts as an ordinary error.
                if (jsonRet == null) {
                    mErrorCode = NETWORK_ERROR;
                } else if (!"OK".equals(jsonRet.getString("ret"))) {
                    mErrorCode = NORMAL_ERROR;
                } else {
                    // mClinicList is replaced only on success; after an error it keeps its
                    // previous value.
                    mClinicList = makeClinicData(jsonRet);
                }

            }
        } catch (InterruptedException e) {
            // Any interruption or missing "ret" key is reported to the user as a general fetch
            // error.
            mErrorCode = NORMAL_ERROR;
            e.printStackTrace();
        } catch (JSONException e) {
            mErrorCode = NORMAL_ERROR;
            e.printStackTrace();
        }

        // Sent on every path, including a cancelled load, so the handler always runs and the wait
        // dialog is always dismissed.
        handler.sendEmptyMessage(0);
    }

    /**
     * JSONをクリニックリストに変換.
     */
    private List<ClinicData> makeClinicData(JSONObject jsonRet) {

        // Any exception while parsing is caught below and the clinics read so far are returned, so
        // a bad entry truncates the list instead of failing the load.
        ArrayList<ClinicData> list = new ArrayList<ClinicData>();
        // The total is of this load only, not added to the previous one.
        mSumBadge = 0;

        try {
            JSONArray jsonArray = jsonRet.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {

                // "data" is an array of arrays whose entries are flattened in order; for example
                // [[A, B], [C]] gives the list A, B, C.
                JSONArray jsonArray2 = jsonArray.getJSONArray(i);

                for (int j = 0; j < jsonArray2.length(); j++) {

                    JSONObject jsonObject = jsonArray2.getJSONObject(j);

                    ClinicData clinicData = new ClinicData();
                    clinicData.setId(jsonObject.getInt("clinic_id"));
                    clinicData.setName(jsonObject.getString("name"));
                    clinicData.setNameKana(jsonObject.getString("name_kana"));
                    clinicData.setNameIdx(jsonObject.getInt("name_idx"));
                    clinicData.setNameIdxKana(jsonObject
                            .getString("name_idx_kana"));
                    clinicData.setUrl(jsonObject.getString("url"));

                    // With badges 2, 1 and 0 for A, B and C the running total goes 2, 3, 3, and
                    // that total is saved to preferences after each clinic.
                    int badge = jsonObject.getInt("badge");
                    clinicData.setBadge(badge);
                    mSumBadge = mSumBadge + badge;

                    String img = jsonObject.getString("img");
                    clinicData.setImgName(img);

                    if (img != null && !"".equals(img)) {
                        URL imgURL;
                        try {
                            imgURL = new URL("");

                            InputStream iconInput = imgURL.openStream();

                            byte[] bytes = Util.getBytes(iconInput);
                            clinicData.setIconImgDataByte(bytes);

                            iconInput.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Written inside the loop, so the preference holds the total of the clinics
                    // read so far; an empty "data" array leaves the stored value unchanged.
                    PreferencesAccess.writeInt(this, "sum_badge",
                            this.mSumBadge);

                    list.add(clinicData);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * ハンドラ.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips all UI work when the activity was closed while the load was running.
            if (isFinishing() || isDestroyed()) return;

            // The dialog may already be null, so dismiss is guarded.
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
            // A cancelled load shows neither an error nor a list, and the existing list stays as
            // it was.
            if (mCancelFlg) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MyClinicActivity.this);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setCancelable(true);

            Resources r = getResources();

            // ネットワークエラー
            if (NETWORK_ERROR == mErrorCode) {
                // A network failure shows the connection error and leaves the list and reload_flg
                // unchanged, so the next onStart with reload_flg 1 tries again.
                builder.setTitle(r.getString(R.string.error));
                builder.setMessage(r.getString(R.string.err_connect));
                builder.create().show();
                return;
            } else if (mErrorCode == 0) {
                // 通信は成功
            } else {
                // 異常終了チェック
                builder.setTitle(r.getString(R.string.err_getinfo_title));
                builder.setMessage(r.getString(R.string.err_getinfo));
                builder.create().show();
                return;
            }

            // A new adapter over the freshly loaded list replaces the previous one.
            adapter = new ClinicAdapter(MyClinicActivity.this,
                    R.layout.listview_item, mClinicList);
            setListAdapter(adapter);

            // reload_flg is cleared only here, after a successful load, so onStart does not reload
            // again.
            PreferencesAccess.writeInt(
                    getApplicationContext(), "reload_flg", 0);

            adapter.notifyDataSetChanged();

            // An empty but successful load still shows the empty list and then explains that no
            // clinics are registered.
            if (mClinicList.size() == 0) {
                builder.setTitle(r.getString(R.string.no_myclinic_title));
                builder.setMessage(r.getString(R.string.no_myclinic));
                builder.create().show();
            }
        }
    };

    @Override
    public void onClick(View v) {

        if (v == mMenuBtn) {

            // Rebuilt on each press with all four items in a fixed order.
            mQuickAction = new QuickAction(v);
            mQuickAction.addActionItem(mItemAdd);
            mQuickAction.addActionItem(mItemDel);
            mQuickAction.addActionItem(mItemEdit);
            mQuickAction.addActionItem(mItemLogout);

            // ポップアップのアニメーション
            mQuickAction.setAnimStyle(5);

            mQuickAction.show();
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // The adapter item at the tapped position is the ClinicData built in makeClinicData.
        ClinicData data = (ClinicData) l.getItemAtPosition(position);

        // These keys are what ExEtcActivity reads as its clinic id and badge count.
        PreferencesAccess.writeInt(this, "clinicid", data.getId());
        PreferencesAccess.writeStr(this, "clinicname", data.getName());
        PreferencesAccess.writeInt(this, "badge", data.getBadge());

        Intent intent = new Intent(this, BarcodeActivity.class);
        startActivity(intent);
    }

    /**
     * 追加・削除・編集画面が終了した場合の処理.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 1 reloads the list and shows a message chosen by the request code; any
        // other result leaves the screen unchanged.
        if (resultCode == 1) {

            // The reload starts before the message, so the success alert appears together with the
            // wait dialog.
            this.initData();

            if (requestCode == REQUEST_ADD) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_add_success)
                        .setPositiveButton("OK", null).show();

            } else if (requestCode == REQUEST_DEL) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_del_success)
                        .setPositiveButton("OK", null).show();

            } else if (requestCode == REQUEST_EDIT) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_edit_success)
                        .setPositiveButton("OK", null).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The thread reference is cleared only when it has finished; a running load keeps it, and
        // the handler's isFinishing check stops it from touching the UI.
        if (mThread != null && !mThread.isAlive()) {
            mThread = null;
        }

        // The list is emptied and dropped so the adapter no longer holds the loaded clinics after
        // the screen is destroyed.
        if (mClinicList != null) {
            mClinicList.clear();
            mClinicList = null;
        }

        if (mQuickAction != null) {
            mQuickAction = null;
        }
    }
}
