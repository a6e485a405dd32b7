package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.contact.ContactAccess.ContactField;

import java.util.ArrayList;

/**
 * Lists contact fields (phones, emails) and keeps the one the user picks, as MethodsListDialog
 * does for method fields.
 */
public class ContactFieldListDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final CharSequence mTitle;
	private final ArrayList<ContactField> mFields;
	/** -1 means no row has been chosen */
	private int mSelectedPos = -1;

	public ContactFieldListDialog(Activity a_Activity, CharSequence a_Title, ArrayList<ContactField> a_Fields) {
		super(a_Activity);
		setOwnerActivity(a_Activity);
		mTitle = a_Title;
		mFields = a_Fields;
	}

	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);

		setContentView(R.layout.methods_list_dlg);

		if (mTitle != null) {
			TextView textView = (TextView) findViewById(android.R.id.title);
			textView.setText(mTitle);
			textView.setTextSize(22);
			textView.setTextColor(Color.WHITE);
		}

		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<ContactField>(getContext(), R.layout.methods_list_item, R.id.text, mFields) {
			@Override
			public View getView(int a_Pos, View a_ConvertView, ViewGroup a_Parent) {
				final View view = super.getView(a_Pos, a_ConvertView, a_Parent);
				((TextView) view.findViewById(R.id.text)).setText(getItem(a_Pos).Data1);
				return view;
			}
		});
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
		// stored before dismissing, so the dismiss listener can read it
		mSelectedPos = a_Position;
		dismiss();
	}

	/** The chosen field, null when the dialog closed without a pick */
	public ContactField getSelectedContactField() {
		return mSelectedPos >= 0 && mFields != null ? mFields.get(mSelectedPos) : null;
	}
}
