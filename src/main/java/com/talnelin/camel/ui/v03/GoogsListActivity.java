/*
 * Shows the goods bills of a waybill, passed in as a serializable list under the extra "list",
 * with the total fee from the extra "fee" in a footer row. The adapter and footer are set only
 * when the list has entries; with none the list stays empty and no fee is shown. Each row is bound
 * through a view holder kept in the row's tag.
 */
package com.talnelin.camel.ui.v03;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.ui.common.BaseActivity;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.goods_list_activity)
public class GoogsListActivity extends BaseActivity {
	public static final String TAG = GoogsListActivity.class.getSimpleName();
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.list)
	private ListView listview;
	private MyAdapter myAdapter;
	private View footView;
	private TextView tv_fee;
	List<WaybillDetail.Response.Data.Bills> mList;
	String totalFee = "";

	@Override
	protected void initPages() {
		title.setText("查看货物清单");
		footView = getLayoutInflater().inflate(R.layout.footer_goods_list, null);
		tv_fee = (TextView) footView.findViewById(R.id.tv_fee);
		totalFee = getIntent().getStringExtra("fee");
		// Unchecked cast: the extra is taken to hold Bills objects.
		mList = (List<WaybillDetail.Response.Data.Bills>) getIntent().getSerializableExtra("list");
		if (mList != null && mList.size() > 0) {
			myAdapter = new MyAdapter(mList);
			listview.setAdapter(myAdapter);
			// The footer sits below the last bill and carries the fee line.
			listview.addFooterView(footView);
			// An empty or missing fee reads as unknown; otherwise the amount is wrapped with the
			// yuan sign, so a fee of "120" gives "费用：120元".
			tv_fee.setText(TextUtils.isEmpty(totalFee) ? "费用：未知"
					: "费用：" + totalFee + "元");
		}
	}

	@Event(value = { R.id.back })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<WaybillDetail.Response.Data.Bills> list;

		public MyAdapter(List<WaybillDetail.Response.Data.Bills> list) {
			this.list = list;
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
			// The position doubles as the row id; rows have no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is none to reuse; a reused row already carries its
			// holder in its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.goods_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			WaybillDetail.Response.Data.Bills item = list.get(position);
			holder.waybill_no.setText("订单：" + item.bill_number);
			holder.goods_info.setText("货物信息：" + item.delivery_type);
			holder.weight.setText("货物重量" + item.at_segment_type);
			holder.vehicle_demand.setText("车辆要求：" + item.note);
			holder.remark.setText("备注：" + item.note);

			/**
			 * 设置回单信息。
			 */
			holder.has_return_bill.setText("正本回单：有");
			holder.return_bill_num.setText("回单份数：" + item.hdf_account);
			holder.return_bill_no.setText("正本回单单号：" + item.fk_trans_number);
			return convertView;
		}

	}

	/**
	 * ListView缓存类
	 */
	private static class ViewHolder {
		public TextView waybill_no;
		public TextView goods_info;
		public TextView weight;
		public TextView vehicle_demand;
		public TextView remark;
		public TextView has_return_bill;
		public TextView return_bill_num;
		public TextView return_bill_no;

		/**
		 * Looks up the eight text views once per inflated row, tv1 to tv8 in the order getView
		 * fills them.
		 */
		ViewHolder(View view) {
			this.waybill_no = (TextView) view.findViewById(R.id.tv1);
			this.goods_info = (TextView) view.findViewById(R.id.tv2);
			this.weight = (TextView) view.findViewById(R.id.tv3);
			this.vehicle_demand = (TextView) view.findViewById(R.id.tv4);
			this.remark = (TextView) view.findViewById(R.id.tv5);
			this.has_return_bill = (TextView) view.findViewById(R.id.tv6);
			this.return_bill_num = (TextView) view.findViewById(R.id.tv7);
			this.return_bill_no = (TextView) view.findViewById(R.id.tv8);
		}
	}
}
