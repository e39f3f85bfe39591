/*
 * Lets the user pick phone address-book groups and copies their numbers into the app's groups.
 * onCreate has SmsState.smsSender load the phone groups into SmsState.pendingList and lists their
 * names in the same order, so a checked position indexes pendingList. import_pressed merges each
 * checked group into an existing group of the same name or a new one and adds its numbers. Only
 * then does it write the files and return RESULT_OK.
 */
package co.kr.prisavex.main;

import android.os.Bundle;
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

// 휴대폰 주소록의 그룹(SmsState.pendingList)을 골라 주소록 그룹 목록으로 가져온다
public class PhoneImport extends BaseActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsState.phoneImport = this;
		setContentView(R.layout.phone_import);

		SmsState.smsSender.loadPhoneGroups();
		ArrayList<String> names = new ArrayList<String>();
		for (PhoneGroupEntry entry : SmsState.pendingList) {
			names.add(entry.groupName);
		}
		listView = findViewById(R.id.lv_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	// 같은 이름의 그룹이 있으면 그 그룹에 번호를 더한다
	private MessageGroup findOrAddGroup(PhoneGroupEntry entry, int order) {
		MessageGroup group = SmsState.findGroupByName(entry.groupName);
		if (group == null) {
			group = new MessageGroup();
			group.setGroupName(entry.groupName);
			// Adding the list position to the current time gives groups created in one import
			// distinct times: positions 0 and 2 get now and now+2.
			group.time = Utils.currentMillis() + order;
			SmsState.addGroup(group);
		}
		return group;
	}

	public void import_pressed(View v) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ArrayList<MessageGroup> chosen = new ArrayList<MessageGroup>();
		for (int i = 0; i < SmsState.pendingList.size(); i++) {
			if (checked.get(i)) {
				MessageGroup group = findOrAddGroup(SmsState.pendingList.get(i), i);
				// 번호는 MessageSender 가 주소록에서 읽어 둔 그룹별 번호
				SmsState.smsSender.addNumbers(group, SmsState.pendingList.get(i).groupId);
				chosen.add(group);
			}
		}
		// With nothing checked the screen stays open and no file is written.
		if (chosen.isEmpty()) {
			Toast.makeText(this, "가져올 그룹을 선택하십시오.", Toast.LENGTH_SHORT).show();
			return;
		}
		for (MessageGroup group : chosen) {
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
		// Cleared before the activity goes away, so SmsState does not keep pointing at a destroyed
		// screen.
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
