package co.kr.prisavex.main;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.media.MessageGroup;
import app.media.SmsState;
import app.media.Utils;

import app.msgdb.PhoneGroupEntry;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.ArrayList;
import java.util.HashMap;

// 휴대폰 주소록의 그룹(SmsState.pendingList)을 골라 주소록 그룹 목록으로 가져온다
public class PhoneImport extends BaseActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsState.phoneImport = this;
		setContentView(R.layout.phone_import);

		loadPhoneGroups();
		ArrayList<String> names = new ArrayList<String>();
		for (PhoneGroupEntry entry : SmsState.pendingList) {
			names.add(entry.groupName);
		}
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	private void loadPhoneGroups() {
		SmsState.pendingList = new ArrayList<PhoneGroupEntry>();
		Cursor c = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
				ContactsContract.Groups.DELETED + "=0", null, ContactsContract.Groups.TITLE);
		if (c == null)
			return;
		while (c.moveToNext()) {
			PhoneGroupEntry entry = new PhoneGroupEntry();
			entry.groupId = c.getInt(0);
			entry.groupName = c.getString(1) == null ? "" : c.getString(1);
			SmsState.pendingList.add(entry);
		}
		c.close();
	}

	// 같은 이름의 그룹이 있으면 그 그룹에 번호를 더한다
	private MessageGroup findOrAddGroup(PhoneGroupEntry entry, int order) {
		MessageGroup group = SmsState.findGroupByName(entry.groupName);
		if (group == null) {
			group = new MessageGroup();
			group.setGroupName(entry.groupName);
			group.time = Utils.currentMillis() + order;
			SmsState.addGroup(group);
		}
		return group;
	}

	public void import_pressed(View v) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		HashMap<Long, MessageGroup> chosen = new HashMap<Long, MessageGroup>();
		for (int i = 0; i < SmsState.pendingList.size(); i++) {
			if (checked.get(i))
				chosen.put((long) SmsState.pendingList.get(i).groupId, findOrAddGroup(SmsState.pendingList.get(i), i));
		}
		if (chosen.isEmpty()) {
			Toast.makeText(this, "가져올 그룹을 선택하십시오.", Toast.LENGTH_SHORT).show();
			return;
		}
		// 연락처별로 고른 그룹을 모은 뒤 그 연락처의 번호를 그룹에 넣는다
		HashMap<Long, ArrayList<MessageGroup>> members = new HashMap<Long, ArrayList<MessageGroup>>();
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{GroupMembership.CONTACT_ID, GroupMembership.GROUP_ROW_ID},
				ContactsContract.Data.MIMETYPE + " = ?", new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null);
		while (c != null && c.moveToNext()) {
			MessageGroup group = chosen.get(c.getLong(1));
			if (group != null) {
				if (!members.containsKey(c.getLong(0)))
					members.put(c.getLong(0), new ArrayList<MessageGroup>());
				members.get(c.getLong(0)).add(group);
			}
		}
		if (c != null)
			c.close();
		c = getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
		while (c != null && c.moveToNext()) {
			ArrayList<MessageGroup> groups = members.get(c.getLong(0));
			for (int i = 0; groups != null && i < groups.size(); i++) {
				groups.get(i).addNumber(c.getString(1) == null ? "" : c.getString(1), c.getString(2), false);
			}
		}
		if (c != null)
			c.close();
		for (MessageGroup group : chosen.values()) {
			SmsState.writeGroupFile(group);
		}
		setResult(RESULT_OK);
		finish();
	}

	public void prev_pressed(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		SmsState.phoneImport = null;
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
	}
}
