/*
 * A single-choice list dialog on JFBAlertDialog that shows a map's values and puts a check mark
 * beside the entry whose key equals the current key. The constructor copies the map into one list
 * of key/value pairs, which both the adapter and onItemClick use, so row positions match pair
 * indices. Tapping a row reports that pair to the listener and dismisses the dialog.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldatec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectCityDialog extends JFBAlertDialog implements AdapterView.OnItemClickListener {

	private String currentKey;
	private OnCitySelectedListener listener;
	private List<Pair<String, String>> data;

	private static class InternalAdapter extends BaseAdapter{

		private Context context;
		private Drawable checked;
		private String currentKey;
		private List<Pair<String, String>> data;

		public InternalAdapter(Context context, String currentKey, List<Pair<String, String>> data) {
			this.context = context;
			this.currentKey = currentKey;
			this.data = data;
			this.checked = context.getResources().getDrawable(R.drawable.dialog_item_checked);
		}

		@Override
		public int getCount() {
			return data == null? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the pair; the pair comes from data by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and the compound drawable is set on every bind so a check
			// mark never carries over to another row.
			View view = convertView == null ? View.inflate(context, R.layout.alert_dialog_item, null) : convertView;
			Pair<String, String> pair = data.get(position);
			TextView city = (TextView) view;
			city.setText(pair.second);
			// An entry with a null key is never marked as current.
			boolean isCurrent = pair.first != null && pair.first.equals(currentKey);
			city.setCompoundDrawablesWithIntrinsicBounds(null, null, isCurrent? checked : null, null);
			return city;
		}
	}

	public SelectCityDialog(Context context, String title, Map<String, String> data, String currentKey) {
		this(context, title, data, "不填写", currentKey);
	}

	public SelectCityDialog(Context context, String title, Map<String, String> data, String firstString, String currentKey) {
		super(context, title);
		// A null or empty key becomes "-1", so only an entry keyed "-1" can be checked in that
		// case.
		this.currentKey = TextUtils.isEmpty(currentKey)? "-1" : currentKey;
		this.data = new ArrayList<Pair<String,String>>();
		// Row order follows the map's iteration order, so pass an ordered map such as
		// LinkedHashMap to control it.
		for (Map.Entry<String, String> e : data.entrySet()) {
			this.data.add(Pair.create(e.getKey(), e.getValue()));
		}
		setItemAdapter(new InternalAdapter(getContext(), this.currentKey, this.data), null);
	}

	public interface OnCitySelectedListener {

		public void onCitySelected(String cityKey, String cityValue);

	}

	public SelectCityDialog setOnCitySelectedListener(OnCitySelectedListener listener) {
		this.listener = listener;
		// Item clicks reach onItemClick only once this has been called.
		setOnItemClickListener(this);
		return this;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			Pair<String, String> pair = data.get(position);
			listener.onCitySelected(pair.first, pair.second);
		}
		// Dismisses on any tap, whether or not a listener is set.
		dismiss();
	}
}
