/*
 * A list preference that lets several entries be checked and stores them in its single string
 * value, joined with "|". checkedStates mirrors that string with one flag per entry value.
 * syncCheckedStates rebuilds it whenever the entries, entry values or value change, and taps on
 * items toggle the flags. Closing the dialog joins the checked entry values and saves them if the
 * change listener agrees. The dialog uses the same named layout as the single-choice version, with
 * multiple-choice rows, and suppressDialog stops it from opening.
 */
package com.fennevan.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectListPreference extends android.preference.ListPreference
	implements
		android.widget.AdapterView.OnItemClickListener {
	/**
	 * Null or empty input gives no values; otherwise the string is split on a literal "|". So
	 * "a|b" gives ["a","b"], while "a|" gives just ["a"] because split drops trailing empty
	 * strings. An entry value that contains "|" comes back as two values after a round trip
	 * through joinValues.
	 */
	public static String[] parseValues(String encodedValues) {
		if(TextUtils.isEmpty(encodedValues)) {
			return new String[0];
		}
		return encodedValues.split("\\|");
	}
	/**
	 * Puts "|" only between values, so ("a","b","c") gives "a|b|c", one value gives itself, and no
	 * values give the empty string.
	 */
	public static String joinValues(CharSequence... values) {
		StringBuilder encodedValues = new StringBuilder();
		for(int index = 0; index < values.length; ++index) {
			encodedValues.append(values[index]);
			if(index < (values.length - 1)) {
				encodedValues.append("|");
			}
		}
		return encodedValues.toString();
	}
	/**
	 * One flag per entry value, in the same order. It stays null until entry values are set.
	 */
	private boolean[] checkedStates;
	public boolean suppressDialog = false; /* prevents the dialogue from being displayed */
	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Rebuilds checkedStates with one slot per entry value, all false when no value is stored.
	 * Before entry values are set (setEntries or setValue first), it waits for setEntryValues.
	 */
	private void syncCheckedStates() {
		CharSequence[] entryValues = getEntryValues();
		if(entryValues == null) {
			return;
		}
		// A fresh array is made each time, so toggles that were not yet saved are dropped.
		checkedStates = new boolean[entryValues.length];
		String value = getValue();
		if(value != null) {
			Set<String> checkedValues = new HashSet<>(
				Arrays.asList(parseValues(value)));
			for(int index = 0; index < entryValues.length; ++index) {
				checkedStates[index] = checkedValues.contains(entryValues[index]);
			}
		}
	}

	/**
	 * Walks the entries by index against checkedStates. This needs entry values to be set already
	 * and entries to be no longer than the entry values.
	 */
	public CharSequence[] getSelectedEntries() {
		CharSequence[] entries = getEntries();
		List<CharSequence> list = new ArrayList<>();
		for(int index = 0; index < entries.length; ++index) {
			if(checkedStates[index]) {
				list.add(entries[index]);
			}
		}
		return list.toArray(new CharSequence[list.size()]);
	}

	@Override
	protected View onCreateDialogView() {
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
				getContext().getResources().getIdentifier("list_preference_multiple_choice_item", "layout",
						getContext().getPackageName()),
				getEntries()));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// Re-derived from the stored value, so the list opens showing what is saved.
		syncCheckedStates();
		CharSequence[] entryValues = getEntryValues();
		for(int index = 0; index < entryValues.length; ++index) {
			if(checkedStates[index])  listView.setItemChecked(index, true);
		}
		listView.setOnItemClickListener(this);
		return layoutView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		List<CharSequence> values = new ArrayList<>();
		// With entry values ["x","y","z"] and flags [true,false,true], this collects x and z,
		// which encode as "x|z".
		for(int index = 0; index < entryValues.length; ++index) {
			if(checkedStates[index])  values.add(entryValues[index]);
		}
		String encodedValues = joinValues(values.toArray(new CharSequence[values.size()]));
		// This runs on every close, whatever positiveResult is. setValue then re-syncs
		// checkedStates from the saved string.
		if(callChangeListener(encodedValues)) {
			setValue(encodedValues);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on list positions matching entry-value indices, since the adapter rows come from
		// getEntries in the same order.
		checkedStates[position] = !checkedStates[position];
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		if(getEntries() == null || getEntryValues() == null) {

			super.onPrepareDialogBuilder(builder);
			return;
		}
		builder.setTitle(getDialogTitle());
		builder.setPositiveButton(null, null);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		syncCheckedStates();
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
		syncCheckedStates();
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		syncCheckedStates();
	}

	@Override
	protected void showDialog(Bundle state) {
		if(suppressDialog)
			return;

		super.showDialog(state);
	}
}
