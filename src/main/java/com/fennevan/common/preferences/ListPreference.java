/*
 * A single-choice list preference whose dialog saves and closes as soon as an entry is tapped,
 * with no confirm button. onPrepareDialogBuilder records the index of the stored value and removes
 * the positive button. onCreateDialogView inflates a layout found by name and checks the stored
 * entry. onItemClick stores the tapped position, reports a positive click and dismisses the
 * dialog. onDialogClosed turns that position into an entry value and saves it if the change
 * listener agrees, and suppressDialog stops showDialog from opening anything.
 */
package com.fennevan.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ListPreference extends android.preference.ListPreference
        implements AdapterView.OnItemClickListener {
	/**
	 * Position of the pending choice in getEntryValues(). It is -1 when the stored value matches
	 * no entry, and onDialogClosed treats that as no choice.
	 */
	private int selectedIndex;
	public boolean suppressDialog = false; /* prevents the dialogue from being displayed */

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected View onCreateDialogView() {
		// Layouts and ids are found by name in the app's own package at runtime, so each named
		// resource must exist there.
		View layoutView = View.inflate(
				getContext(),
				getContext().getResources().getIdentifier("list_preference_dialog", "layout",
                        getContext().getPackageName()),
				null);
		CharSequence message = getDialogMessage();
		if(message != null) {
			layoutView.findViewById(getContext().getResources().getIdentifier(
					"dialog_message_template", "id", getContext().getPackageName())).setVisibility(View.VISIBLE);
			((TextView)layoutView.findViewById(getContext().getResources().getIdentifier(
					"dialog_message", "id", getContext().getPackageName())))
                    .setText(message);
		}
		ListView listView = layoutView.findViewById(android.R.id.list);
		listView.setAdapter(new ArrayAdapter(
				getContext(),
				getContext().getResources().getIdentifier("list_preference_single_choice_item", "layout",
                        getContext().getPackageName()),
				getEntries()));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(findIndexOfValue(getValue()), true);
		listView.setOnItemClickListener(this);
		return layoutView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
			String value = getEntryValues()[selectedIndex].toString();
			if(callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		try {
			// Marking a positive click before dismissing makes onDialogClosed receive true. Any
			// exception, such as when no dialog is showing, is ignored, and selectedIndex stays
			// updated.
			onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			getDialog().dismiss();
		}
		catch (Exception ignored) {}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		if(getEntries() == null || getEntryValues() == null) {

			super.onPrepareDialogBuilder(builder);
			return;
		}
		selectedIndex = findIndexOfValue(getValue());
		builder.setTitle(getDialogTitle());
		// With the positive button gone, tapping an entry is the only way to a positive result.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void showDialog(Bundle state) {
		if(suppressDialog)
			return;

		super.showDialog(state);
	}
}
