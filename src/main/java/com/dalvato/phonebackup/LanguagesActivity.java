/*
 * Lists the languages named in langaugeList. On a tap it saves the chosen name under the
 * ApplicationLanguage preference and closes with RESULT_OK.
 */
package com.dalvato.phonebackup;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallevel.phonebackup.R;
import com.dalvato.tools.PreferencesManager;

public class LanguagesActivity extends ListActivity{
	
	int[] langaugeList = {R.string.language_english,
						  R.string.language_french};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.language_selection);

	    // List positions follow the order of langaugeList, so onListItemClick can index back into
	    // it by position.
	    String[] a_languageListString = new String[langaugeList.length];
	    
	    for (int i = 0; i< a_languageListString.length; i++){
	        a_languageListString[i] = getResources().getString(langaugeList[i]);
	    }
	    
	    
	    ArrayAdapter<String> mSelectLanguageArrayAdapter = new ArrayAdapter<String>(this, R.layout.select_language_list_item, R.id.item_text, a_languageListString);
	    setListAdapter(mSelectLanguageArrayAdapter);

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The saved value is the label as shown in the current locale, for example the text of
		// language_french, not a language code.
		super.onListItemClick(l, v, position, id);
		
		// store language
		PreferencesManager.setString(this.getApplicationContext(), PreferencesManager.PREFS_NAME, "ApplicationLanguage", getResources().getString(langaugeList[position]));
		// The caller learns of a change only through RESULT_OK. Back leaves the preference
		// unchanged and returns RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

}
