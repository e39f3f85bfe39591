/*
 * Drives the picker through one shared int, selectedTab. The title views change it, restyle both
 * titles and call refreshList, and every adapter method reads it at call time to pick which
 * SmsState list to show, so a tab switch rebuilds nothing. The adapter builds rows lazily, and a
 * tap on either cell of a row reaches selectItem, the only place that sets RESULT_OK and finishes.
 * SmsState.selectList2View points at this activity between onCreate and onDestroy.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

/**
 * Picker that shows phone entries two per row and has two tabs: tab 0 lists SmsState.phoneNumbers
 * and tab 1 lists SmsState.selectedPhones. The chosen entry is reported back through
 * SmsState.pickedIndex.
 */
public class SelectList2 extends SmsGroupActivity {
    /**
     * Set in onCreate. refreshList casts its adapter, so it relies on onCreate having run
     * setAdapter first.
     */
    ListView listView;
    /**
     * Clickable tab headers: the left one selects tab 0 and the right one tab 1. Their text comes
     * from SmsState.lastGroupName and lastPhone.
     */
    TextView leftTitle, rightTitle;

    /**
     * Holds 0 or 1 and is read by updateTabStyles, selectItem and every adapter method. Changing
     * it without calling refreshList leaves the rows showing the other list.
     */
    int selectedTab = 0;

    /**
     * The active tab gets dark text on list_box_title and the other gets the gray pair. Both views
     * are set every time, so the result never depends on the earlier state.
     */
    private void updateTabStyles() {
        if(selectedTab == 0) {
            leftTitle.setTextColor(getResources().getColor(R.color.colorBlack1));
            leftTitle.setBackground(getResources().getDrawable(R.drawable.list_box_title));
            rightTitle.setTextColor(getResources().getColor(R.color.colorDark));
            rightTitle.setBackground(getResources().getDrawable(R.drawable.list_box_title_gray));
        } else {
            rightTitle.setTextColor(getResources().getColor(R.color.colorBlack1));
            rightTitle.setBackground(getResources().getDrawable(R.drawable.list_box_title));
            leftTitle.setTextColor(getResources().getColor(R.color.colorDark));
            leftTitle.setBackground(getResources().getDrawable(R.drawable.list_box_title_gray));
        }
    }

    /**
     * Order matters: selectedTab is set before refreshList, so the rebind reads the new list.
     */
    private void selectFirstTab() {
        selectedTab = 0;
        updateTabStyles();
        refreshList();
    }

    private void selectSecondTab() {
        selectedTab = 1;
        updateTabStyles();
        refreshList();
    }

    @Override
    protected void onResult(int rCode, String data) {
    }

    /**
     * notifyDataSetChanged tells the list its new row count and rebinds the rows, so after a tab
     * switch the rows show the other list.
     */
    public void refreshList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Row and column map to a flat index: row 2, column 1 gives index 5. pickedIndex holds that
     * index plus one ("6"), and "0" means nothing was picked.
     */
    protected void selectItem(int position, int column) {
        if(selectedTab == 0) {
            // The empty right cell on the last row of an odd-sized list lands here. The activity
            // stays open and pickedIndex stays "0".
            if (position * 2 + column >= SmsState.phoneNumbers.size()) {
                SmsState.pickedIndex = "0";
                return;
            }
        } else {
            // Same bound for tab 1. With 3 selected phones, row 1 column 1 gives index 3, which is
            // out of range.
            if (position * 2 + column >= SmsState.selectedPhones.size()) {
                SmsState.pickedIndex = "0";
                return;
            }
        }
        // pickedTab records which list the index refers to.
        SmsState.pickedTab = selectedTab;
        SmsState.pickedIndex = "" + (position*2 + column + 1);
        // RESULT_OK is set only here. A back press finishes with the default result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Clears any earlier pick, so a caller reading SmsState after a back press sees that
        // nothing was chosen.
        SmsState.pickedIndex = "0";
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.select_list2);
        // Static handle, cleared again in onDestroy.
        SmsState.selectList2View = this;

        SelectListAdapter adapter = new SelectListAdapter(this);
        listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        leftTitle = findViewById(R.id.tv_title1);
        leftTitle.setText(SmsState.lastGroupName);

        rightTitle = findViewById(R.id.tv_title2);
        rightTitle.setText(SmsState.lastPhone);

        leftTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectFirstTab();
            }
        });

        rightTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectSecondTab();
            }
        });

        // Styles the headers for the initial tab 0 without touching the list.
        updateTabStyles();
    }

    @Override
    public void onDestroy() {
        // Dropped so SmsState keeps no reference to the destroyed activity.
        SmsState.selectList2View = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds in case the SmsState lists changed while another screen was in front.
        refreshList();
    }

    /**
     * Per-row state. It is stored as the tag on the row, its layout and both text views, so a
     * click listener can find the row it belongs to.
     */
    private static class ViewHolder {
        TextView text1, text2;
        LinearLayout layout;
        /**
         * Row index last bound. It is rewritten on every getView, so recycled rows report their
         * current row.
         */
        int position;
    }

    public class SelectListAdapter extends BaseAdapter {
        private Context context;

        public SelectListAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            int cnt;
            // Entries are paired with the count rounded up. 5 entries give (5+1)/2 = 3 rows, and
            // the last row has an empty right cell. 4 entries give 2 rows and an empty list gives
            // 0.
            if(selectedTab == 0)
                cnt = (SmsState.phoneNumbers.size() + 1) / 2;
            else
                cnt = (SmsState.selectedPhones.size() + 1) / 2;
            return cnt;
        }

        @Override
        public Object getItem(int index) {
            // Returns the left entry of the row: with entries a, b, c, row 1 gives c.
            return (selectedTab == 0 ? SmsState.phoneNumbers : SmsState.selectedPhones).get(index*2);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflation and listener setup happen only for new views. Recycled views keep their
            // listeners, which read the row from the holder tag at click time.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.select_list_item, null);

                holder = new ViewHolder();
                holder.position = index;

                holder.layout = convertView.findViewById(R.id.ll_list);
                holder.layout.setTag(holder);

                holder.text1 = convertView.findViewById(R.id.tv_str1);
                holder.text1.setTag(holder);
                holder.text2 = convertView.findViewById(R.id.tv_str2);
                holder.text2.setTag(holder);

                convertView.setTag(holder);

                holder.text1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reads the tag rather than the captured index, because this listener
                        // stays attached when the view is reused for other rows.
                        ViewHolder holder1 = (ViewHolder) v.getTag();
                        int rowNum = holder1.position;
                        selectItem(rowNum, 0);
                    }
                });

                holder.text2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder2 = (ViewHolder) v.getTag();
                        int rowNum = holder2.position;
                        selectItem(rowNum, 1);
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
                SmsState.logDebug("MemberlList", "convertView != null");
            }
            // Runs on both branches, because a recycled view would otherwise keep the row it
            // showed before.
            holder.position = index;

            // Cells past the end stay empty strings. With 3 entries, row 1 shows c on the left and
            // nothing on the right, and selectItem rejects a tap on that empty cell.
            String left = "";
            String right = "";
            if(selectedTab == 0) {
                if ((index * 2) < SmsState.phoneNumbers.size())
                    left = SmsState.phoneNumbers.get(index * 2);
                if ((index * 2 + 1) < SmsState.phoneNumbers.size())
                    right = SmsState.phoneNumbers.get(index * 2 + 1);
            } else {
                if ((index * 2) < SmsState.selectedPhones.size())
                    left = SmsState.selectedPhones.get(index * 2);
                if ((index * 2 + 1) < SmsState.selectedPhones.size())
                    right = SmsState.selectedPhones.get(index * 2 + 1);
            }

            holder.text1 = convertView.findViewById(R.id.tv_str1);
            holder.text1.setText(left);
            holder.text2 = convertView.findViewById(R.id.tv_str2);
            holder.text2.setText(right);

            return convertView;
        }
    }
}
