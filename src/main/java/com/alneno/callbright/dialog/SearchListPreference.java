/*
 * Presents a list preference's entries in a dialog with a search box that filters the rows, and
 * saves the tapped entry when OK is pressed. onPrepareDialogBuilder builds the list. A row tap
 * records mSelected and enables OK, while typing clears the choice, filters the rows and disables
 * OK. onDialogClosed then persists mSelected, the one value shared by those listeners and the
 * close handler.
 */
package com.alneno.callbright.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alneno.callbright.R;
import com.alneno.callbright.adapter.SelectAccountAdapter;

public class SearchListPreference extends ListPreference {
	
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Entry text to persist on OK. It is set from the stored value or a row tap, and emptied by
	 * any edit to the search box.
	 */
	private String mSelected;

	public SearchListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SearchListPreference(Context context) {
		super(context);
	}
	
	/**
	 * Opens the dialog from code, with no tap on the preference row.
	 */
	public void show() {
		showDialog(null);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rescue_account, null);
		
		mListView = (ListView) view.findViewById(R.id.ListAccounts);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Entries are copied to strings because the adapter and its getPosition work on String,
		// which lets the stored value be matched to a row.
		String[] entries = new String[getEntries().length];
		int i = 0;
		for (CharSequence entry : getEntries())
			entries[i++] = entry.toString();
		
		mAdapter = new SelectAccountAdapter(getContext(), R.layout.select_dialog_singlechoice, entries);
		mListView.setAdapter(mAdapter);	
		// getPosition returns -1 when the stored value is not among the entries, such as an empty
		// string when nothing is saved yet, and then no row is checked.
		int index = mAdapter.getPosition(getPersistedString(""));
		if (index != -1)
			mListView.setItemChecked(index, true);
		// OK without a tap keeps the stored value, not a row tapped in an earlier, cancelled dialog.
		mSelected = getPersistedString(null);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelected = mListView.getItemAtPosition(position).toString();
				((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		
		EditText edit = (EditText) view.findViewById(R.id.EditSearch);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering renumbers the visible rows, so the old choice is dropped and OK stays
				// disabled until a row in the filtered list is tapped.
				mSelected = "";
				mListView.clearChoices();
				mAdapter.getFilter().filter(s);
				((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		builder.setView(view);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
	     return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			if (defaultValue == null)
				mSelected = getPersistedString("");
			else
				mSelected = getPersistedString(defaultValue.toString());
		}
		else
			mSelected = defaultValue.toString();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The change listener can veto the new value, and then nothing is written.
			if (callChangeListener(mSelected))
				persistString(mSelected);
		}
	}
}
