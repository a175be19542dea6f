/*
 * Lists a user's reservations and lets the user cancel one from its row. The constructor copies
 * the given reservations into the adapter's own list and keeps the caller's list. getView binds
 * each row and, for a cancellable reservation, wires a button that asks for a reason in a dialog.
 * On confirmation a worker thread sends the cancel through DBA, stores the JSON reply in a field
 * and messages the handler, which closes the wait dialog, reports the result and on success drops
 * the reservation from both lists. The cancel id, reason and reply live in fields, so they hold
 * one request at a time.
 */
package jp.co.dratenix.r_ac.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.data.ReserveData;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveAdapter extends ArrayAdapter<ReserveData>
        implements SectionIndexer, TextWatcher {
    private String[] sections;
    private LayoutInflater layoutInflater_;
    private HashMap<String, Integer> indexer = new HashMap<String, Integer>();

	private List<ReserveData> mReserveList;
	private Context mContext;

	private int mUserId;
	private int mClinicId;
	private int mbranchId;
	/**
	 * Set by the cancel button and the confirm dialog, then read by the worker thread; the handler
	 * also reads the id to find the row to remove.
	 */
	private String mCancelReserveId;
	private String mCancelRiyu;
	private Boolean mCancelRiyuFlg;
	/**
	 * handler clears it after dismissing it.
	 */
	private ProgressDialog mWaitDialog;

	/**
	 * Reply of the last cancel request, written on the worker thread; the handler treats null as a
	 * connection failure.
	 */
	private JSONObject mJsonObj;

	/**
	 * 予約リストのコンストラクタ
	 *
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public ReserveAdapter(Context context, int textViewResourceId,
			List<ReserveData> objects, int mUserId, int mClinicId, int mbranchId) {

		// The superclass gets its own empty list, so the adds below fill the adapter without
		// touching the caller's list, which mReserveList keeps.
		super(context, textViewResourceId, new ArrayList<ReserveData>());
		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		this.mClinicId = mClinicId;
		this.mbranchId = mbranchId;
		this.mUserId = mUserId;
		mReserveList = objects;

		int count = objects.size();
		for (int i = 0; i < count; i++) {
			add(objects.get(i));
		}

		ArrayList<String> sectionList = new ArrayList<String>(
				indexer.keySet());
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	/**
	 * Caches a row's views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView textView_reserve;
		TextView textView_date;
		Button cancelBtn;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	Resources res = mContext.getResources();
    	final ReserveData reserve = getItem(position);
    	ViewHolder holder;

    	//convertViewのnullチェックを行う
		if (convertView == null || convertView.getId() != R.layout.activity_reserve_list) {
			convertView = layoutInflater_.inflate(R.layout.reservelist_item, null);

			//findViewById()等で reservelist_item.xml から各Viewオブジェクトを取得
			holder = new ViewHolder();
			holder.textView_reserve = (TextView) convertView
			        .findViewById(R.id.reseve_text);
			holder.textView_date = (TextView) convertView
					.findViewById(R.id.reserveDateText);
			holder.cancelBtn = (Button) convertView
					.findViewById(R.id.cancelBtn);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView_reserve.setText(reserve.getTreatment());
		holder.textView_date.setText(reserve.getReserveDate());
		// The reservation id travels on the button as a string, so id 42 becomes "42"; the handler
		// later parses it back with Integer.valueOf.
		holder.cancelBtn.setTag(String.valueOf(reserve.getReserveId()));

		if (reserve.isCancelFlg() == false) {
			// INVISIBLE rather than GONE keeps rows the same size whether or not cancelling is
			// allowed.
			holder.cancelBtn.setVisibility(View.INVISIBLE);
		} else {
			holder.cancelBtn.setVisibility(View.VISIBLE);
			//キャンセルボタン押下
			holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//予約IDを取得
					mCancelReserveId = (String) v.getTag();
					mCancelRiyuFlg = reserve.getCancelRiyuFlg();
					String riyu = reserve.getCancelRiyu();

					final EditText editView = new EditText(mContext);

					editView.setHint("キャンセル理由");

					new AlertDialog.Builder(mContext)
							.setTitle("確認")
							.setView(editView)
							.setTitle(res.getString(R.string.kakunin))
							.setMessage(res.getString(R.string.cancel_riyu_kakunin))
							.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//テキストを取得
									SpannableStringBuilder ssb = (SpannableStringBuilder) editView.getText();
									//テキストを文字列に変換
									mCancelRiyu = ssb.toString();

									//キャンセルフラグがtrueの場合、理由を必須とする
									if (mCancelRiyuFlg == true && "".equals(mCancelRiyu)) {
										alertDialog(res.getString(R.string.error), res.getString(R.string.cancel_riyu_err_blank));
										return;
									}

									//待機ダイアログを表示
										mWaitDialog = new ProgressDialog(mContext);
										mWaitDialog.setMessage(mContext.getResources().getString(R.string.msg_wait));
										mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										mWaitDialog.show();

									// The server call runs off the UI thread and returns its
									// result only through mJsonObj and the handler message.
									new Thread(new Runnable() {
										@Override
										public void run() {
											DBA dba = new DBA();
											mJsonObj = dba.reserveCancel(mClinicId, mbranchId, mUserId, mCancelReserveId, mCancelRiyu, reserve.getReserveDate(), reserve.getReserveTime(), reserve.getRoomCode());
											Log.w("log-check", String.valueOf(mJsonObj));

											// The message carries no data; the handler reads
											// mJsonObj instead.
											handler.sendEmptyMessage(0);
										}
									}).start();
								}
							})
							.show();



				}
			});
        }

		return convertView;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void inputCancelRiyu(EditText editView, String cancelRiyu) {

		editView.setText(cancelRiyu);
	}

	/**
	 * Handler
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The cast requires the context to be an Activity; once that Activity is finishing or
			// destroyed, nothing is shown.
			if (((Activity) mContext).isFinishing() || ((Activity) mContext).isDestroyed()) return;
			// 待機ダイアログを閉じる
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			try {
				Resources res = mContext.getResources();
				if (mJsonObj == null) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}

				//キャンセル結果取得
				String resultStr = mJsonObj.getString("ret");
				if (!"OK".equals(resultStr)) {
					alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
					return;
				}

				//キャンセル完了を通知
				alertDialog(res.getString(R.string.kakunin), res.getString(R.string.cancel_success));

				//リストから該当予約を削除して画面をリロード
				for (int i = 0; i < mReserveList.size(); i++) {
					ReserveData rsvData = mReserveList.get(i);
					if (Integer.valueOf(mCancelReserveId).intValue() == rsvData.getReserveId()) {
						mReserveList.remove(i);
						remove(rsvData);
						break;
					}
				}
				notifyDataSetChanged();


			} catch (JSONException je) {
				je.printStackTrace();
			}

		};
	};

	/**
	 * Shows a message with a single OK button that only closes it.
	 */
	private void alertDialog(String title, String msg) {
		new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).show();
	}

	@Override
	public int getPositionForSection(int section) {
		return this.indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * 該当項目が可能かどうかの判定
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

}
