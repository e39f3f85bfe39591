/*
 * Shows the message groups held in SmsState.groups as a list. Each row can be checked into the
 * pending selection, opened in DetailList or deleted. The screen can also save the current
 * selection as a new group, rebuild the phone contacts and share a group file. Nearly all state
 * lives in static SmsState fields, which GroupAdapter reads directly on every redraw; refreshList
 * and updateView redraw the title count, the save-button color and the rows. Slow work runs on
 * background threads or tasks that report back on the UI thread, and task completions arrive in
 * onResult under numeric codes.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.media.MessageGroup;
import app.media.MessageItem;
import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.io.File;

/**
 * While alive it registers itself in SmsState.contactsListView. Apart from its views, the two
 * group references below are the only state it keeps itself.
 */
public class ContactsList extends SmsGroupActivity {

    ListView listView;
    TextView titleView;
    TextView saveButton;
    TextView okButton;
    EditText searchEdit;
    TextView importButton;

    /**
     * Group that uploadGroupAndRefresh writes and uploads. saveEditedGroup sets it just before
     * that call, because the worker thread reads this field rather than taking a parameter.
     */
    public MessageGroup currentGroup;
    /**
     * Group whose delete button was pressed last. The confirm dialog, deleteSelectedGroup and
     * removeSelectedGroup all act on it, so it must be set before confirmDeleteSelected runs. It
     * is separate from SmsState.selectedGroup, which file sharing uses.
     */
    MessageGroup selectedGroup = null;

    /**
     * Both guards make repeat calls harmless. An old group A with time t below unlimitedValue
     * becomes A_서버 with time t + unlimitedValue; a second call leaves both unchanged, because the
     * name now contains the suffix and the time is no longer below the offset.
     */
    private void saveEditedGroup(MessageGroup group) {
        // Old groups get the server suffix and their time shifted by the unlimited offset.
        if (group.isOld() && !group.getGroupName().contains("_서버")) {
            group.setGroupName(group.getGroupName() + "_서버");
            if (group.time < SmsState.unlimitedValue) group.time += SmsState.unlimitedValue;
        }
        this.currentGroup = group;
        uploadGroupAndRefresh();
    }

    /**
     * Builds a group from the pending selection and saves it in memory and to its file. It then
     * clears the dirty flag, so the next updateView paints the save button blue again. Finally it
     * marks the group for upload and starts an upload task with code 1, which onResult routes to
     * onNewGroupUploaded.
     */
    private void createGroup(String groupName) {
        MessageGroup newGroup = new MessageGroup();
        newGroup.setGroupName(groupName);
        // Adding unlimitedValue puts the time in the same range that saveEditedGroup shifts old
        // times into, so that method never shifts this group again.
        newGroup.time = Utils.currentMillis() + SmsState.unlimitedValue;

        for (MessageItem item : SmsState.selectionState.pending) {
            // The account's own number is never added to the group; item.number must be non-null
            // because equals is called on it.
            if (item.number.equals(SmsState.accountInfo.phone))
                continue;

            newGroup.addNumber(item.name, item.number, true);
        }

        SmsState.addGroup(newGroup);
        SmsState.writeGroupFile(newGroup);
        SmsState.selectionState.isDirty = false;

        newGroup.needsUpload = true;
        new GroupUploadTask().startUpload(this, 1, true);
    }

    private String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Second step of deleting a group that is not old. It is reached through case 3 of onResult
     * and passes 5, the code that onResult maps to onGroupFilesDeleted.
     */
    private void onGroupRowDeleted() {
        deleteSelectedGroups(5);
    }

    /**
     * Last step for both kinds of group: the file and the list entry are removed only here.
     */
    private void onGroupFilesDeleted() {
        removeSelectedGroup();
    }

    /**
     * Rebuilds contacts off the UI thread; mode "1" requests a full rebuild. The proc state goes
     * back to 0 and the progress is hidden whether makePhoneContacts succeeds or throws, because
     * that step runs after the try/catch; a throw is also reported with a message.
     */
    private void reloadContacts(final String mode) {
        // Single-element array so the worker thread can hand its outcome to the UI runnable. 1
        // means success; 99 means makePhoneContacts or the logging after it threw.
        final int[] result = new int[1];

        showProgressFrom(this, getString(R.string.reloading));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 2 marks a reload in progress. The changed flag is raised here and again when the
                // state returns to 0.
                SmsState.setProcState(2);
                SmsState.isProcStateChanged = true;

                try {
                    // While this flag is set, the adapter reports zero rows and reloadFromPhone
                    // ignores new requests. It is cleared once the reload has ended, below.
                    SmsState.isSearching = true;
                    long startTime = Utils.currentMillis();
                    // Mode "1" becomes true, a full rebuild. Any other string, including the "0"
                    // sent by reloadFromPhone, becomes false.
                    SmsState.smsSender.makePhoneContacts(mode.equals("1"));

                    long time = Utils.currentMillis() - startTime;
                    // A reload longer than ten seconds also logs the duration in whole seconds.
                    // For example, 12345 ms logs time=12secs, followed by the time=12345msecs line
                    // that is logged every time.
                    if (time > 10000) {
                        String msg = "time=" + time / 1000 + "secs";
                        SmsState.logDebug("makePhoneContacts", msg);
                    }

                    String msg = "time=" + time + "msecs";
                    SmsState.logDebug("makePhoneContacts", msg);

                    result[0] = 1;
                } catch (Exception e) {
                    result[0] = 99;
                }

                // Toasts and view changes are posted back to the main thread, as Android requires.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread before onContactsReloaded, so getCount returns
                        // the real group count from here on and reloadFromPhone accepts requests
                        // again.
                        SmsState.isSearching = false;
                        if (result[0] != 1)
                            Toast.makeText(ContactsList.this, "주소록을 다시 읽지 못했습니다.", Toast.LENGTH_SHORT).show();
                        SmsState.mainActivity.onContactsReloaded();

                        SmsState.setProcState(0);
                        SmsState.isProcStateChanged = true;

                        hideProgress();
                    }
                });
            }
        }).start();
    }

    /**
     * The message is formatted with selectedGroup's title. No does nothing and leaves
     * selectedGroup as it was.
     */
    private void confirmDeleteGroup() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);

        String message = String.format(getResources().getString(R.string.ask_delete_group), selectedGroup.getGroupTitle());

        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedGroup();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Yes starts a partial reload with mode "0". No stores MAKE_CONTACTS_NO as 1 through
     * putAppInt; onCreate asks only while getPrefInt returns 0 for that key.
     */
    private void askMakeContacts() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);

        String message = getResources().getString(R.string.ask_make_contacts);

        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reloadFromPhone(false);
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmsState.putAppInt("MAKE_CONTACTS_NO", 1);
            }
        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes discards the pending selection,
     * clears the SMS screen's selection if it has one and closes this screen; No keeps the screen
     * and the unsaved selection.
     */
    private void askResetSelection() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.ask_reset_select)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SmsState.resetSelectionState();
                        if (SmsState.smsActivity.hasSelection()) SmsState.smsActivity.clearSelection();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The trimmed name is used both for the existence check and for the new group, so " A " is
     * looked up and stored as "A". A name that already exists only shows a toast and creates
     * nothing.
     */
    private void saveGroupNamed(String groupName) {
        groupName = groupName.trim();

        if (SmsState.groupNameExists(groupName)) {
            Toast.makeText(this, getStringRes(R.string.group_exist_already), Toast.LENGTH_SHORT).show();
        } else {
            createGroup(groupName);
        }
    }

    /**
     * A group that is not old is first deleted as a row through SqlTask with code 3, and local
     * removal waits for onResult. An old group is removed locally at once.
     */
    private void deleteSelectedGroup() {
        if (!selectedGroup.isOld()) {
            selectedGroup.ready = true;
            new SqlTask().deleteSmsGroup(this, 3, selectedGroup.getRawKey());
        } else {
            removeSelectedGroup();
        }
    }

    /**
     * Deletes the group's file via getFilePath(false), then drops the group from SmsState.groups
     * and redraws. selectedGroup must still be the group chosen for deletion, because nothing here
     * re-reads it.
     */
    private void removeSelectedGroup() {
        Utils.deleteFile(selectedGroup.getFilePath(false));
        SmsState.groups.remove(selectedGroup);
        refreshList();
    }

    private void confirmDeleteSelected() {
        confirmDeleteGroup();
    }

    /**
     * Row positions are indices into SmsState.groups; the adapter keeps no filtered copy, so rows
     * and groups share one order.
     */
    private MessageGroup getGroup(int position) {
        return SmsState.groups.get(position);
    }

    private int getGroupCount() {
        return SmsState.groups.size();
    }

    public void refreshList() {
        updateView(false);
    }

    /**
     * The save button turns red while the selection has unsaved changes.
     */
    public void updateView(boolean doIt) {
        hideProgress();
        // invalidateViews below rebinds every visible row through GroupAdapter.getView without
        // replacing the adapter.
        setTitleCount(SmsState.selectionState.pending.size());
        saveButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, SmsState.selectionState.isDirty ? R.color.red2 : R.color.blue_dark));
        listView.invalidateViews();
    }

    /**
     * Requests are dropped while a reload runs, because isSearching stays true until the reload
     * ends on the UI thread. The search keyword is cleared so rows count whole groups afterwards,
     * but the text in the search box is left as it was.
     */
    public void reloadFromPhone(boolean askFull) {
        if (SmsState.isSearching) {
            return;
        }

        SmsState.searchKeyword = "";
        reloadContacts(askFull ? "1" : "0");
    }

    public void showSaveDialog(final boolean isGroup) {

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);

        // isGroup picks only the title, description and hint strings; in both cases the OK button
        // goes through saveGroupNamed.
        String strTitle = getStringRes(isGroup ? R.string.save_phones : R.string.save_phones_file);
        String strDesc = getStringRes(isGroup ? R.string.save_phones_desc : R.string.save_phones_desc_file);

        dialog.setTitle(strTitle);
        dialog.setMessage(strDesc);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        dialog.setView(linearLayout);

        final EditText editText = new EditText(this);
        linearLayout.addView(editText);

        editText.setHint(getStringRes(isGroup ? R.string.group_name_hint : R.string.file_name_hint));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed before saveGroupNamed, which trims it again.
                String groupName = editText.getText().toString().trim();

                saveGroupNamed(groupName);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showLoadingMessage(String groupName) {
        try {
            // The group name is appended straight after the reloading text. Any exception from
            // setting the text is swallowed.
            setProgressText(getString(R.string.reloading) + groupName);
        } catch (Exception e) {
        }
    }

    public void setTitleCount(int count) {
        // For a count of 3 this shows the contacts_list string followed by (3).
        String title = getResources().getString(R.string.contacts_list) + "(" + count + ")";
        titleView.setText(title);
    }

    public void onGroupsRegistered() {
        refreshList();
    }

    public void onNewGroupUploaded() {
        // When hasUploadedGroup(false) is true, insertGroups runs with code 2, which onResult
        // routes to onGroupsRegistered and so to refreshList. Otherwise the list is refreshed at
        // once.
        if (SmsState.hasUploadedGroup(false)) {
            insertGroups(2, false);
        } else {
            refreshList();
        }
    }

    public void onEditedGroupUploaded(String answer) {
        // Follows the same path as onNewGroupUploaded.
        if (SmsState.hasUploadedGroup(false)) {
            insertGroups(2, false);
        } else {
            refreshList();
        }
    }

    public void btn_prev_pressed(View view) {
        // Unsaved selection changes must be confirmed or discarded before leaving.
        if (SmsState.selectionState.isDirty) {
            askResetSelection();
            return;
        }

        finish();
    }

    public void btn_reload_pressed(View view) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.ask_reload)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reloadFromPhone(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Shares the file of SmsState.selectedGroup, not this screen's selectedGroup field, as a
     * FileProvider content URI. The authority string must match the provider declared for the app,
     * and the file must lie under its configured paths, or getUriForFile throws.
     */
    public void file_share_pressed(View view) {
        MessageGroup group = SmsState.selectedGroup;
        if (group == null) {
            Toast.makeText(this, "공유할 주소록을 선택하십시오.", Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = Utils.getContactPath(group.getRawKey());
        File file = new File(fileName);
        Uri contentUri = FileProvider.getUriForFile(getBaseContext(), "co.kr.prisavex.plssend.provider", file);

        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("application/*");
        it.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(it, "주소록 파일 공유"));
    }

    /**
     * Calls selectGroupPhones with null and clears the dirty flag, so leaving no longer asks for
     * confirmation. It then flashes the button cyan and returns RESULT_OK to the caller.
     */
    public void finish_select_pressed(View view) {
        SmsState.selectGroupPhones(null);
        SmsState.selectionState.isDirty = false;
        view.setBackgroundColor(Color.CYAN);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResult(int what, String data) {
        // Each case matches a code passed here: 1 and 6 to GroupUploadTask, 3 to SqlTask, 2 to
        // insertGroups and 5 to deleteSelectedGroups. Any other code is ignored.
        switch (what) {
            case 1:
                onNewGroupUploaded();
                break;
            case 2:
                onGroupsRegistered();
                break;
            case 3:
                onGroupRowDeleted();
                break;
            case 5:
                onGroupFilesDeleted();
                break;
            case 6:
                onEditedGroupUploaded(data);
                break;
        }
    }

    public void import_pressed(View view) {
        // Request code 10; onActivityResult in this class acts only on 20, the code used by
        // openGroupDetail.
        Intent intent = new Intent(this, PhoneImport.class);
        startActivityForResult(intent, 10);
    }

    /**
     * On a worker thread, writes currentGroup to its file and flags it for upload. Back on the UI
     * thread, success starts an upload with code 6 if any group awaits upload, or otherwise just
     * refreshes. If the write throws, progress is hidden and the list is not refreshed.
     */
    void uploadGroupAndRefresh() {
        final int[] result = new int[1];
        showProgressFrom(this, getString(R.string.uploading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmsState.writeGroupFile(currentGroup);

                    // Set only after the write succeeds, so a failed write leaves the group
                    // unmarked.
                    currentGroup.needsUpload = true;
                    result[0] = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    result[0] = 0;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (result[0] == 1) {
                            if (SmsState.hasGroupToUpload()) {
                                new GroupUploadTask().startUpload(ContactsList.this, 6, true);
                            } else {
                                refreshList();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from DetailList counts. The group is saved only when its sent
        // flag is true, and the flag is reset first, so a later return with no new change does not
        // save again.
        if ((requestCode == 20) && (resultCode == RESULT_OK)) {
            MessageGroup activeGroup = SmsState.activeGroup;
            if (activeGroup != null && activeGroup.sent) {
                activeGroup.sent = false;
                saveEditedGroup(activeGroup);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Passing null works because btn_prev_pressed never reads its view.
        btn_prev_pressed(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy.
        SmsState.contactsListView = this;

        setContentView(R.layout.contacts_list);
        listView = (ListView) findViewById(R.id.ll_view);
        titleView = (TextView) findViewById(R.id.tv_title);
        saveButton = (TextView) findViewById(R.id.tv_save);
        searchEdit = (EditText) findViewById(R.id.et_search);
        okButton = (TextView) findViewById(R.id.tv_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish_select_pressed(v);
            }
        });
        importButton = (TextView) findViewById(R.id.tv_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                import_pressed(v);
            }
        });

        GroupAdapter adapter = new GroupAdapter(this);
        listView.setAdapter(adapter);

        // The question is shown only when no reload runs, there are zero or one groups, and the
        // key is still 0. For example, with one group it shows; with two groups it does not.
        if (!SmsState.isSearching && (SmsState.groups.isEmpty() || SmsState.groups.size() == 1) && SmsState.getPrefInt("MAKE_CONTACTS_NO", 0) == 0) {
            askMakeContacts();
        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only a non-empty keyword refreshes group names; the list is refreshed either way, so
            // clearing the field shows whole groups again.
            @Override
            public void afterTextChanged(Editable s) {
                SmsState.searchKeyword = searchEdit.getText().toString().trim();
                if (!SmsState.searchKeyword.isEmpty()) {
                    SmsState.refreshGroupNames();
                }
                refreshList();
            }
        });
        searchEdit.clearFocus();

        // Draws the title count and rows once at creation; onResume calls updateView again.
        refreshList();
    }

    @Override
    public void onDestroy() {
        SmsState.contactsListView = null;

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
        // A reached daily limit is announced through the main activity each time this screen
        // resumes.
        if (SmsState.accountInfo != null && SmsState.accountInfo.dailyLimitReached) {
            SmsState.mainActivity.showLimitNotice();
        }
        SmsState.setAppContext(this);

        updateView(true);
    }

    public void save_pressed(View view) {
        showSaveDialog(true);
    }

    protected void openGroupDetail(int position) {
        // The group is handed over through SmsState rather than Intent extras; DetailList's result
        // comes back under request code 20.
        SmsState.selectedGroupIndex = position;
        SmsState.activeGroup = getGroup(position);
        Intent intent = new Intent(this, DetailList.class);
        startActivityForResult(intent, 20);
    }

    /**
     * One holder per inflated row, set as the tag of the row, its checkbox, its delete button and
     * its select_group layout, so every listener reads the current position from it.
     */
    public static class ViewHolder {
        int position;
        LinearLayout layout;
        CheckBox checkBox;
        Button deleteButton;

        TextView nameView;
        TextView countView;
    }

    /**
     * Reads SmsState.groups directly instead of keeping its own list, so changes there appear
     * after invalidateViews.
     */
    public class GroupAdapter extends BaseAdapter {
        private Context context;

        public GroupAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The list shows empty while contacts are rebuilt.
            if (SmsState.isSearching) {
                return 0;
            }
            return getGroupCount();
        }

        @Override
        public Object getItem(int position) {
            return SmsState.groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Listeners are attached only when a row is first inflated. They take the position
            // from the tag instead of capturing it, because the view is later reused for other
            // positions.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.contacts_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.position = position;

                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.select_group);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_group);
                viewHolder.checkBox.setTag(viewHolder);
                viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
                viewHolder.deleteButton.setTag(viewHolder);

                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same isGroupsLoaded guard stops all three row listeners.
                        if (SmsState.isGroupsLoaded) return;

                        ViewHolder viewHolder =  (ViewHolder) v.getTag();
                        int position = viewHolder.position;
                        boolean isChecked = viewHolder.checkBox.isChecked();
                        MessageGroup group = getGroup(position);

                        SmsState.setGroupSelected(group, isChecked);
                        refreshList();
                        setTitleCount(SmsState.selectionState.pending.size());
                    }
                });
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SmsState.isGroupsLoaded) return;

                        ViewHolder viewHolder =  (ViewHolder) v.getTag();
                        int position = viewHolder.position;
                        // Stored in the activity field that the confirm dialog and the delete
                        // steps read.
                        selectedGroup = getGroup(position);
                        confirmDeleteSelected();
                    }
                });

                convertView.setTag(viewHolder);
                convertView.findViewById(R.id.select_group).setTag(viewHolder);
                convertView.findViewById(R.id.select_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SmsState.isGroupsLoaded) return;
                        // Cyan marks the pressed row until the next bind resets the background.
                        v.setBackgroundColor(Color.CYAN);

                        ViewHolder viewHolder =  (ViewHolder) v.getTag();
                        openGroupDetail(viewHolder.position);
                    }
                });
            } else {
                viewHolder =  (ViewHolder) convertView.getTag();
            }

            // Rewritten on every bind, new or recycled, so the tag-based listeners act on the
            // group now shown.
            viewHolder.position = position;

            MessageGroup group = getGroup(position);
            if (group != null) {

                // The checkbox state comes from the group on each bind and is not kept in the
                // view.
                viewHolder.checkBox.setChecked(group.hasCheckedItem());
                viewHolder.deleteButton.setVisibility(View.VISIBLE);

                viewHolder.nameView = (TextView) convertView.findViewById(R.id.text1);

                String groupName =  group.getGroupTitle();
                // A group that is not old is shown as a server group unless its title already
                // contains 서버. For example, Friends shows as Friends(서버), while Friends_서버 is left
                // as it is.
                if (!group.isOld() && !groupName.contains("서버")) {
                    groupName += "(서버)";
                }
                viewHolder.nameView.setText(groupName);

                Resources resources = getResources();
                // Colors take precedence in order: reject-notice names first, then groups that are
                // not old in blue, then old groups in black. The check uses the title after any
                // suffix was added.
                if (SmsState.isRejectNotice(groupName)) {
                    viewHolder.nameView.setTextColor(resources.getColor(R.color.colorAccent));
                } else if (!group.isOld()) {
                    viewHolder.nameView.setTextColor(resources.getColor(R.color.colorBlue));
                } else {
                    viewHolder.nameView.setTextColor(resources.getColor(R.color.colorBlack1));
                }

                viewHolder.countView = (TextView) convertView.findViewById(R.id.text2);
                String count;
                if (!SmsState.searchKeyword.equals("")) {
                    count = "" + group.getVisibleItems().size();
                } else {
                    int total = group.getVisibleItems().size();
                    if (total < 0) {
                        count = "-";
                    } else {
                        count = "" + group.getVisibleItems().size();
                    }
                }
                // Shows checked items against visible items. For example, 2 checked out of 5
                // visible shows 2/5.
                viewHolder.countView.setText(SmsState.countCheckedInGroup(group) + "/" + count);

                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.select_group);
                // Highlight groups that contain search matches.
                if (!SmsState.searchKeyword.equals("") && group.getVisibleItems().size() > 0) {
                    viewHolder.layout.setBackgroundColor(0xFFFE961B);
                } else {
                    // 0 clears the background to transparent, so a recycled row loses an earlier
                    // highlight or the cyan pressed color.
                    viewHolder.layout.setBackgroundColor(0);
                }
            }

            return convertView;
        }
    }
}
