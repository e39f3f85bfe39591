/*
 * Shows the phone entries of the shared active group in SmsState as rows with a checkbox, a name
 * and a number, and lets the user edit, add, delete and check them. UserListAdapter binds rows
 * straight from the group's visible items, and the two text watchers write edits back into those
 * same item objects. Changes outside the reject group set the group's sent flag, which decides
 * whether leaving through back reports RESULT_OK. Each bulk action changes SmsState first and then
 * calls refreshAll to redraw the title, the select-all box and the list. Confirming goes through
 * saveAndClose, which stores the selection and always returns RESULT_OK.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import app.media.MessageGroup;
import app.media.MessageItem;
import app.media.SmsState;
import app.media.Utils;

public class DetailList extends SmsGroupActivity {
	TextView okButton;
	TextView titleView;
	ListView listView;
	CheckBox selectAllBox;
	EditText startEdit;
	EditText endEdit;

	/**
	 * Local toggle state for the select-all box. It starts false on every create and is never
	 * derived from the items, so the box can show unchecked while every row is checked.
	 */
	boolean allSelected = false;
	
	/**
	 * Stores the typed bounds under keys built from the group name, which refreshAll reads back
	 * with getPrefInt to show them as hints. It then flips each visible row whose 1-based number
	 * falls in the range.
	 */
	private void selectRange(int first, int last) {
		SmsState.putAppInt(SmsState.activeGroup.getGroupName() + "_select1", first);
		SmsState.putAppInt(SmsState.activeGroup.getGroupName() + "_select2", last);

		for (int i = 0; i < SmsState.activeGroup.getVisibleItems().size(); i++) {
			// rows are numbered from 1
			int rowNum = i + 1;
			// The range is inclusive and toggles the check rather than setting it, so selecting the
			// same range twice restores it. For example, first=2 and last=4 flips the items at indices
			// 1 to 3.
			if (rowNum >= first && rowNum <= last)
				SmsState.activeGroup.getVisibleItems().get(i).checked = !SmsState.activeGroup.getVisibleItems().get(i).checked;
		}
	}

	private String resString(int id) {
		return getResources().getString(id);
	}

	/**
	 * Builds a dialog with name and number fields. A number that fails isValidPhone closes the
	 * dialog and nothing is added, with no message shown.
	 */
	public void add_pressed(View v) {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setMessage(resString(R.string.add_phone));

		LinearLayout dlgLayout = new LinearLayout(this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		builder.setView(dlgLayout);

		final EditText nameEdit = new EditText(this);
		dlgLayout.addView(nameEdit);
		nameEdit.setHint(resString(R.string.add_phone_name_hint));

		final EditText numberEdit = new EditText(this);
		dlgLayout.addView(numberEdit);
		numberEdit.setHint(resString(R.string.add_phone_num_hint));

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String name = nameEdit.getText().toString();
				// Dashes are stripped before validation, so "010-1234-5678" is checked and stored
				// as "01012345678".
				String number = numberEdit.getText().toString().replaceAll("-", "");
				if (Utils.isValidPhone(number)) {

					SmsState.activeGroup.addNumber(name, number, true);
					SmsState.updateRejectedFlag(number);

					// A reject-group entry is also passed to mainActivity with the user's seq,
					// while any other group is marked changed so back reports RESULT_OK.
					if (SmsState.activeGroup.isRejectGroup()) {
						SmsState.mainActivity.addRejectNumber(SmsState.accountInfo.userSeq, number);
					} else {
						SmsState.activeGroup.sent = true;
					}

					refreshAll();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Without a change the activity ends with the default result, RESULT_CANCELED. The view
	 * argument is unused, which lets onBackPressed pass null.
	 */
	public void btn_prev_pressed(View v) {
		if (SmsState.activeGroup.sent) {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	/**
	 * The message fills in the checked count and the group title. The dialog appears even when
	 * zero rows are checked, and deleting then removes nothing.
	 */
	public void delete_pressed(View v) {
		int checkedCount = SmsState.countCheckedInGroup(SmsState.activeGroup);

		String msg = String.format(resString(R.string.ask_delete_phone), "" + checkedCount, SmsState.activeGroup
				.getGroupTitle());

		(new androidx.appcompat.app.AlertDialog.Builder(this)).setMessage(msg).setCancelable(true).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteSelected();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

	}

	// OK button click event
	public void finish_select_pressed(View v) {
		v.setBackgroundColor(Color.CYAN);
		// Marks this close as confirmed, while select_pressed sets the same flag to true before
		// calling the same saveAndClose.
		SmsState.isCanceled = false;
		saveAndClose();
	}

	@Override
	protected void onResult(int code, String json) {
	}

	// set phone checked state.
	protected void setItemChecked(int row, boolean checked) {
		SmsState.setContactChecked(row, checked);
		listView.invalidateViews();
		updateTitle();
	}

	/**
	 * Walks all items of the group rather than only the visible ones, so checked entries that are
	 * not shown are deleted as well.
	 */
	public void deleteSelected() {
		MessageGroup group = SmsState.activeGroup;
		// Iterating backwards keeps unvisited indices stable as items are removed. With [A, B]
		// both checked, i=1 removes B and then i=0 removes A, whereas a forward loop would skip B
		// after A shifts down.
		for (int i = group.getItems().size() - 1; i >= 0; i--) {
			MessageItem item = group.getItems().get(i);
			if (item.checked) {
				// 거부자전화번호일때
				if (group.isRejectGroup()) {
					SmsState.rejectedNumbers.remove(item.number);
					// 거부자전화번호가 변화된 경우
					SmsState.mainActivity.removeRejectNumber(SmsState.accountInfo.userSeq, item.number);
				}
				// The number is also dropped from the group's seenNumbers, so the group no longer
				// records it once the item is gone.
				group.seenNumbers.remove(item.number);
				group.getItems().remove(i);
			}
		}
		if (!group.isRejectGroup()) {
			SmsState.activeGroup.sent = true;
		}
		refreshAll();
	}

	// save changes and close
	public void saveAndClose() {
		// Returns RESULT_OK whether or not anything changed, unlike btn_prev_pressed.
		SmsState.selectGroupPhones(SmsState.activeGroup);
		SmsState.selectionState.isDirty = true;

		setResult(Activity.RESULT_OK);
		finish();
	}

	protected void refreshAll() {
		int select1 = SmsState.getPrefInt(SmsState.activeGroup.getGroupName() + "_select1", 0);
		int select2 = SmsState.getPrefInt(SmsState.activeGroup.getGroupName() + "_select2", 0);
		// The stored bounds default to 0, so the hints are shown only after selectRange has stored
		// a range with both bounds positive.
		if (select1 > 0 && select2 > 0) {
			startEdit.setHint("" + select1);
			endEdit.setHint("" + select2);
		}
		updateTitle();
		// The box is set from the local flag, not from the items.
		selectAllBox.setChecked(allSelected);
		refreshList();
	}

	protected void refreshList() {
		listView.invalidateViews();
	}

	@Override
	// press phone back button
	public void onBackPressed() {
		btn_prev_pressed(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_list);

		// Registers this screen in shared state so other code can reach it. onDestroy clears it
		// again.
		SmsState.detailListView = this;

		UserListAdapter userAdapter = new UserListAdapter(this);

		selectAllBox = (CheckBox) this.findViewById(R.id.cb_all);
		startEdit = (EditText) findViewById(R.id.et_start);
		endEdit = (EditText) findViewById(R.id.et_end);

		listView = (ListView) this.findViewById(android.R.id.list);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(null); // clear row click listener

		titleView = (TextView) findViewById(R.id.tv_title);
		okButton = (TextView) this.findViewById(R.id.tv_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish_select_pressed(view);
			}
		});

		refreshAll();
	}

	@Override
	public void onDestroy() {
		SmsState.detailListView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.onForeground();

		// Each resume makes this activity the app context in SmsState and rebinds the rows, which
		// may have changed while paused.
		SmsState.setAppContext(this);

		refreshList();
	}

	/**
	 * Formats the group title into the resource string and appends the checked count, giving for
	 * example "...(3)" when three rows are checked.
	 */
	protected void updateTitle() {
		String title = String.format(getResources().getString(R.string.detail_list),
				 SmsState.activeGroup.getGroupTitle());
		
		title += "("+SmsState.countCheckedInActiveGroup()+")";
				
		titleView.setText(title);

	}

	public void select_all_pressed(View v) {
		// cb_all click event
		allSelected = !allSelected;
		SmsState.setSelectedGroupChecked(allSelected);
		refreshAll();
	}

	public void select_pressed(View v) {
		// select button click event
		String start = startEdit.getText().toString().trim();
		String end = endEdit.getText().toString().trim();

		if (start.isEmpty() || end.isEmpty()) {
			// start, end edit-text 에 수값을 넣어달라는 메세지 보여주기
			Toast.makeText(this, resString(R.string.ask_number_input), Toast.LENGTH_SHORT).show();
			return;
		}
		// Non-numeric input, or a number too long for an int, returns without closing, unlike an
		// out-of-order range, which still closes below.
		if (!Utils.isDigits(start) || start.length() > 9)
			return;
		int first = Integer.parseInt(start);
		if (!Utils.isDigits(end) || end.length() > 9)
			return;
		int last = Integer.parseInt(end);
		// The range is applied only when 1 <= first <= last. Otherwise nothing is toggled, but the
		// screen still saves and closes.
		if (last >= first && first > 0) {
			selectRange(first, last);
		}

		// Range selection closes with isCanceled set to true, unlike the OK button.
		SmsState.isCanceled = true;
		saveAndClose();
	}

	/**
	 * Cached row views plus the position the row currently shows. The holder is set as the tag of
	 * the row and of its controls, so their listeners can find the current position after the row
	 * is recycled.
	 */
	public static class ViewHolder {
		CheckBox checkBox;
		TextView numView;
		EditText userEdit;
		EditText phoneEdit;
		int position;
	}

	public class UserListAdapter extends BaseAdapter {

		private Context context;

		public UserListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return SmsState.activeGroup.getVisibleItems().size();
		}

		@Override
		public Object getItem(int position) {
			return SmsState.activeGroup.getVisibleItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View v = view;
			ViewHolder holder = null;

			if (view == null) {
                SmsState.logDebug("DetailList", "convertView = null");
				v = LayoutInflater.from(context).inflate(R.layout.detail_list_item, null);
				holder = new ViewHolder();
				holder.position = position;
				holder.checkBox = (CheckBox) v.findViewById(R.id.check_user);
				holder.numView = (TextView) v.findViewById(R.id.text_num);
				holder.userEdit = (EditText) v.findViewById(R.id.text_user);
				holder.userEdit.setTag(holder);
				holder.phoneEdit = (EditText) v.findViewById(R.id.text_phone);
				holder.phoneEdit.setTag(holder);
				holder.checkBox.setTag(holder);

				holder.userEdit.addTextChangedListener(new UserTextWatcher(holder.userEdit));
				holder.phoneEdit.addTextChangedListener(new PhoneTextWatcher(holder.phoneEdit));

				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder clickHolder = (ViewHolder) v.getTag();
						int position = clickHolder.position;
						boolean checked = clickHolder.checkBox.isChecked();
						setItemChecked(position, checked);
						updateTitle();
					}
				});

				v.setTag(holder);
				v.findViewById(R.id.select_user).setTag(holder);
				v.findViewById(R.id.select_user).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder tempHolder = (ViewHolder) view.getTag();
						int pos = tempHolder.position;
						CheckBox chkBox = tempHolder.checkBox;
						setItemChecked(pos, !chkBox.isChecked());
					}
				});
			} else {
				holder = (ViewHolder) view.getTag();
                SmsState.logDebug("DetailList", "convertView != null");
			}

			holder.position = position;
			MessageItem item = SmsState.activeGroup.getVisibleItems().get(position);
			if (item != null) {
				holder.checkBox = (CheckBox) v.findViewById(R.id.check_user);
				holder.checkBox.setChecked(item.checked);

				holder.numView = (TextView) v.findViewById(R.id.text_num);
				holder.numView.setText((position + 1) + ".");
				holder.userEdit = (EditText) v.findViewById(R.id.text_user);
				// setText fires the text watchers, but they write back only while the field has
				// focus, so binding a row does not edit the item or mark the group changed.
				holder.userEdit.setText(item.name);
				holder.phoneEdit = (EditText) v.findViewById(R.id.text_phone);
				holder.phoneEdit.setText(item.number);

				int color;

				// Excluded takes precedence over forced when both flags are set.
				if(item.excluded) color = R.color.colorAccent;
				else if(item.forced) color = R.color.colorBlue;
				else color = R.color.colorBlack1;
				holder.phoneEdit.setTextColor(getResources().getColor(color));
				holder.userEdit.setTextColor(getResources().getColor(color));
			}
            SmsState.logDebug("DetailList", "getViewRow=" + position);
			return v;
		}
	}

	private class UserTextWatcher implements TextWatcher {
		EditText userField;

		public UserTextWatcher(EditText field) {
			userField = field;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each change to a focused name field stores the trimmed text on the visible item at
			// the holder's position. An equal name leaves the sent flag untouched.
			if (userField.getTag() != null) {
				final ViewHolder uHolder = (ViewHolder) userField.getTag();
				int position = uHolder.position;

				if (userField.hasFocus()) {
					String newName = userField.getText().toString().trim();
					MessageItem item = SmsState.activeGroup.getVisibleItems().get(position);
					if (!newName.equals(item.name)) {
						item.name = newName;
						SmsState.activeGroup.sent = true;
					}
				}
			}
		}
	}

	private class PhoneTextWatcher implements TextWatcher {
		EditText phoneField;

		public PhoneTextWatcher(EditText field) {
			phoneField = field;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (phoneField.getTag() != null) {
				final ViewHolder uHolder = (ViewHolder) phoneField.getTag();
				int position = uHolder.position;

				if (phoneField.hasFocus()) {
					String newNumber = phoneField.getText().toString().trim();
					newNumber = Utils.normalizePhone(newNumber);
					if (!Utils.isValidPhone(newNumber)) {
						return;
					}

					MessageItem item = SmsState.activeGroup.getVisibleItems().get(position);
					// Only a real change updates the item and sets the sent flag, so retyping the
					// same number leaves the group unchanged.
					if (!newNumber.equals(item.number)) {
						item.number = newNumber;
						SmsState.activeGroup.sent = true;
					}
				}
			}
		}
	}
}
