/*
 * Lists the transactions of a single date, one row per element of the vector passed in, where a
 * row position is the vector index. getView fills a recycled or newly inflated row with the
 * transaction note, the grand total plus the currency symbol, and the time of day. It also picks
 * the text colour and icon from the transaction type. Because rows are reused, both branches of
 * the type test set all three text colours and the icon container's visibility, so nothing from a
 * previous row carries over. The vector is held by reference, not copied here.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class LogsListChildAdapter extends BaseAdapter {

	protected Context mContext;
	protected Vector<LogsListItem> datedLogs;

	public LogsListChildAdapter(Context context, Vector<LogsListItem> value) {
		mContext = context;
		this.datedLogs = value;
	}

	@Override
	public int getCount() {
		return datedLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return datedLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout viewItem = null;
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			viewItem = (RelativeLayout) factory.inflate(
					R.layout.setpay_log_listitem_layout, null);
		} else
			viewItem = (RelativeLayout) convertView;

		Transaction trans = datedLogs.get(position).getmTransaction();

		ImageView tranIcon = (ImageView) viewItem
				.findViewById(R.id.transactionTypeIcon);
		TextView total = (TextView) viewItem.findViewById(R.id.totals);
		TextView setpay_note = (TextView) viewItem.findViewById(R.id.concepto);
		TextView transactioTime = (TextView) viewItem
				.findViewById(R.id.transTime);
		setpay_note.setText(trans.getTransactionNote());
		// Marquee ellipsizing only scrolls a TextView that is selected, so the long note scrolls
		// instead of being cut off.
		setpay_note.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setpay_note.setSelected(true);

		Resources mRes = mContext.getResources();

		String currencySymbol = mRes.getString(R.string.set_pay_currency_symbol);

		total.setText(Utils.formatCurrency(trans.getGrandTotal())
				+ currencySymbol);
		try {

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sFormatter;

			// The stored timestamp is parsed as month/day/year and a 24-hour time, then
			// reformatted to hours and minutes with an "h" suffix; a value whose time part is
			// 17:05:09 shows as "17:05h".
			sFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

			cal.setTime(sFormatter.parse(trans.getDateAndTime()));
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
			String mFormattedTime = timeFormatter.format(cal.getTime());

			transactioTime.setText(mFormattedTime + "h");

		} catch (ParseException e) {

			// An unparseable timestamp still yields a row, showing "--" in place of the time.
			e.printStackTrace();
			transactioTime.setText("--");
		}

		LinearLayout layout = (LinearLayout) viewItem
				.findViewById(R.id.transactionViewLinearLayout);

		// Refunds, returns and voids are shown in red with a type icon
		if (trans.getTransactionType().equals("Refund")
				|| trans.getTransactionType().equals("Return")
				|| trans.getTransactionType().equals("Void")) {
			total.setTextColor(Color.parseColor("#ffc23634"));
			setpay_note.setTextColor(Color.parseColor("#ffc23634"));
			transactioTime.setTextColor(Color.parseColor("#ffc23634"));

			// Refund and Return share the return arrow icon, while the remaining red case, Void,
			// gets the circle icon.
			if (trans.getTransactionType().equals("Refund")
					|| trans.getTransactionType().equals("Return")) {
				tranIcon.setImageDrawable(mRes
						.getDrawable(R.drawable.red_return_arrow));

				((View) tranIcon.getParent()).setVisibility(android.view.View.VISIBLE);
			} else {
				tranIcon.setImageDrawable(mRes
						.getDrawable(R.drawable.red_void_circle));
				((View) tranIcon.getParent()).setVisibility(android.view.View.VISIBLE);
			}

		} else {
			// Any other type resets the colours to black and hides the icon's container with
			// INVISIBLE, which keeps its layout space so the row's alignment does not shift
			// between types.
			total.setTextColor(Color.BLACK);
			setpay_note.setTextColor(Color.BLACK);
			transactioTime.setTextColor(Color.BLACK);
			((View) tranIcon.getParent()).setVisibility(android.view.View.INVISIBLE);
		}

		return viewItem;
	}

}
