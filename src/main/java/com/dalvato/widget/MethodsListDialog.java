package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.tools.TMethodsField;

public class MethodsListDialog extends Dialog implements AdapterView.OnItemClickListener {

	private PhoneNumberAdapter _adapter;
	private Context _context;
	private CharSequence _title;
	private TMethodsField[] _phoneNumbers;
	/**
	 * -1 means no row has been chosen.
	 */
	private int _selectedPos;
	
	public MethodsListDialog(Context a_Context, CharSequence a_Title, TMethodsField[] a_PhoneNumbers) {
		super(a_Context);
		this._context = a_Context;
		this._title = a_Title;
		this._phoneNumbers = a_PhoneNumbers;
		this._selectedPos = -1;
	}

	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);
		
		this.setContentView(R.layout.methods_list_dlg);

		// The title view is styled only when a title was given.
		if (this._title != null) {
			TextView textView = (TextView)findViewById(android.R.id.title);
			textView.setText(this._title);
			textView.setTextSize(22);
			textView.setTextColor(Color.WHITE);
		}

		this._adapter = new PhoneNumberAdapter(this._context, this._phoneNumbers);
		final ListView list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(this._adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
		// The position is stored before dismissing, so code reacting to the dismiss can read it
		// through getSelectedPhoneNumber.
		this._selectedPos = a_Position;
		this.dismiss();
	}

	public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers) {
		this._phoneNumbers = a_PhoneNumbers;
		// A new array makes the old position meaningless, so the selection is reset.
		this._selectedPos = -1;
		if (this._adapter != null) {
			this._adapter.setPhoneNumbers(a_PhoneNumbers);
		}
	}

	public TMethodsField getSelectedPhoneNumber() {
		// Returns null when the dialog closed without a pick or when no array is set.
		if (this._selectedPos >= 0 && this._phoneNumbers != null) {
			return this._phoneNumbers[this._selectedPos];
		}
		return null;
	}
	
	public static class PhoneNumberAdapter extends BaseAdapter {

		private TMethodsField[] _phoneNumbers;
		private LayoutInflater _inflater;

		public PhoneNumberAdapter(Context a_Context, TMethodsField[] a_PhoneNumbers) {
			this._phoneNumbers = a_PhoneNumbers;
			// Cache the LayoutInflate to avoid asking for a new one each time.
			this._inflater = LayoutInflater.from(a_Context);
		}

		public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers) {
			this._phoneNumbers = a_PhoneNumbers;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null array is shown as an empty list.
			return (this._phoneNumbers == null ? 0 : this._phoneNumbers.length);
		}

		@Override
		public Object getItem(int a_Pos) {
			return a_Pos;
		}

		@Override
		public long getItemId(int a_Pos) {
			return a_Pos;
		}

		@Override
		public View getView(int a_Pos, View a_ConvertView, ViewGroup a_Parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it.
			if (a_ConvertView == null) {
				// Rows are inflated only when no recycled view is offered. Later they are reused
				// through convertView, with the ViewHolder kept in the tag.
				a_ConvertView = this._inflater.inflate(R.layout.methods_list_item, null);

				// Creates a ViewHolder and store references to the two
				// children views we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView)a_ConvertView.findViewById(R.id.text);
				holder.icon = (ImageView)a_ConvertView.findViewById(R.id.icon);

				a_ConvertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder)a_ConvertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text.setText(this._phoneNumbers[a_Pos].Value);
			holder.icon.setImageResource(this._phoneNumbers[a_Pos].IconId);

			return a_ConvertView;
		}

		static class ViewHolder {
			ImageView icon;
			TextView text;
		}
	}
}
