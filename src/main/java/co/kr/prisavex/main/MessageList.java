/*
 * Shows a list of saved phrases kept in the shared SmsState.messageList and lets the user pick one
 * to send or open one for editing. With no phrase category set, the list is filled locally by
 * SmsState.smsSender.loadMessages(). Otherwise queryPhrases sends a SELECT through ServerRequest,
 * and onResult with code 1 passes the JSON to parseResponse, which fills the shared list and
 * redraws it through refresh(false). Picking an item stores it in SmsState.currentMessage and ends
 * the screen with RESULT_OK, downloading the full image first when needed. Child screens started
 * with request codes 10, 20 and 30 cause a full reload when they return OK.
 */
package co.kr.prisavex.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.media.Attachment;
import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.common.ImageViewEx;
import co.kr.prisavex.plssend.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import com.squareup.picasso.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 ***************************************************************
 * @file MessageList
 * @brief 저장된 구문 목록
 ***************************************************************
 */
public class MessageList extends BaseActivity {

    /**
     ***************************************************************
     * @file MessageList
     * @brief PhraseAdapter 에서 문자인 View의 아이템뷰들에 대한 홀더 개념
     ***************************************************************
     */
    public static class ViewHolder {
        /**
         * Rewritten on every getView call, because the click listeners are attached only once per
         * row view and read the row's current position from here.
         */
        int position;

        ImageViewEx imageView;
        TextView titleView;
        LinearLayout layout;
        TextView editView;
    }

    /**
     ***************************************************************
     * @file MessageList
     * @brief 저장된 구문 목록 어답터 종속클래스 (내부 클래스)
     ***************************************************************
     */
    public class PhraseAdapter extends BaseAdapter {
        private Context context;
        public PhraseAdapter(Context c) {
            context = c;
        }
        @Override
        public int getCount() {
            // The list is null until refresh has run, so an empty adapter is reported instead of
            // failing.
            if( SmsState.messageList == null ) return 0;
            return SmsState.messageList.size();
        }

        @Override
        public Object getItem(int i) { return SmsState.messageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Only a fresh row view gets a new holder and listeners; recycled views reuse the
            // holder stored in their tag.
            if (convertView == null) {
                SmsState.logDebug( "MessageList", "convertView = null" );
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.message_item, null);
                holder = new ViewHolder();
                holder.position = position;

                // 보내기 누르면 구문 선택하고 화면으로 이동
                holder.layout = (LinearLayout)convertView.findViewById(R.id.ll_message);
                // The holder is tagged on the clickable view itself, so the listener can reach the
                // holder through v.getTag() without capturing a particular position.
                holder.layout.setTag(holder);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cyan marks the tapped row; getView resets it to transparent the next
                        // time the row is bound.
                        v.setBackgroundColor(Color.CYAN);
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        int position = viewHolder.position;
                        selectItem(position);
                    }
                });

                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.titleView.setTag(holder);

                // 수정 버튼 -> 이미지 수정이나 글내용 수정을 가능하게 함.
                holder.editView = (TextView) convertView.findViewById(R.id.tv_view);
                holder.editView.setTag(holder);
                holder.editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(Color.CYAN);
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        int position = viewHolder.position;
                        editItem(position);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                SmsState.logDebug("DetailList", "convertView != null");
            }

            // A recycled view may now show a different row, so the position must be updated before
            // any click reads it.
            holder.position = position;
            Attachment smsMessage = SmsState.messageList.get(position);
            if (smsMessage != null) {

                holder.layout = (LinearLayout)convertView.findViewById(R.id.ll_message);
                holder.layout.setBackgroundColor( Color.TRANSPARENT);
                holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
                // With no title, the content is used instead. Content longer than 30 characters is
                // cut to 27 characters plus "...", giving 30 in total; a 40-character text shows
                // its first 27 characters, while a 30-character one is shown whole.
                if( !smsMessage.title.isEmpty() ) {
                    holder.titleView.setText(smsMessage.title);
                } else {
                    String substring;
                    if( smsMessage.content.length() > 30 ) {
                        substring = smsMessage.content.substring(0, 27) + "...";
                    }
                    else {
                        substring = smsMessage.content;
                    }
                    holder.titleView.setText(substring);
                }
                holder.imageView = (ImageViewEx)convertView.findViewById(R.id.iv_image);

                // A set category means the phrases came from the server, so a thumbnail is fetched
                // by seq with Picasso. Otherwise the first attached local path is decoded as a
                // bitmap.
                if( !SmsState.isPhraseCategoryEmpty() ) {
                    String thumbnailUrl = Utils.getSmsUrl() + "/" + Utils.getImageFileName(smsMessage.seq, true);
                    Picasso.get()
                            .load(thumbnailUrl)
                            .into(holder.imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            });
                } else {
                    // A null or empty path clears the image so a recycled row does not keep the
                    // previous row's picture.
                    String path = smsMessage.getValue(0);
                    if (path != null && !path.equals("")) {
                        holder.imageView.setImageBitmap(Utils.loadBitmapSized(path, true));
                    } else {
                        holder.imageView.setImageBitmap(null);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * 어답터 데이터 셋 변경 발생 시 콜백 메소드 - 오버라이딩시 사용
     */
    protected void onListChanged() {

    }

    /**
     * 선택된 구문 카테고리로 구문 불러옴.
     */
    private void loadList() {
        // The local branch fills the list synchronously and redraws at once; the server branch
        // redraws later, when the response arrives.
        if (SmsState.isPhraseCategoryEmpty()) {
            SmsState.smsSender.loadMessages();
            refresh(false);
        } else {
            queryPhrases();
        }
    }

    /**
     * 다운로드
     */
    private void downloadImage() {
        // A one-element array lets the worker thread pass its outcome to the UI runnable: 0 means
        // downloaded, 1 means downloadFile reported failure, and 99 means an exception.
        final int[] result = {0};
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Attachment smsMessage = SmsState.currentMessage;
                    String src = Utils.getSmsUrl() + "/" + Utils.getImageFileName( smsMessage.seq, false );
                    String dest = Utils.getImagePath( smsMessage.category, smsMessage.seq, false );
                    // Any existing file at the destination is removed before the full-size image
                    // is written there.
                    Utils.deleteFile( dest );
                    if( Utils.downloadFile( src, dest ) ) result[0] = 0;
                    else result[0] =1;
                } catch (Exception e) {
                    e.printStackTrace();
                    result[0] = 99;
                }
                // The dialog and finish() must be handled on the main thread, so the result is
                // posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // The downloaded path is appended to the current message only on success,
                        // but the screen still closes with RESULT_OK in every case.
                        if (result[0] == 0) {
                            Attachment smsMessage = SmsState.currentMessage;
                            smsMessage.append( Utils.getImagePath( smsMessage.category, smsMessage.seq, false ));
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }

    ListView listView;

    /**
     * 데이터셋을 새로 갱신한다
     * @param renew true 이면 데이터를 새로 읽는다.
     */
    private void refresh(boolean renew) {
        // With renew, the list is dropped, so the null check below creates an empty list and
        // reloads it; without renew, only the visible rows are redrawn from the existing list.
        if (renew) SmsState.messageList = null;

        if (SmsState.messageList == null) {
            SmsState.messageList = new ArrayList<>();
            loadList();
        } else {
            listView.invalidateViews();
        }
        // Subclasses are notified after every refresh, whether it reloaded or only redrew.
        onListChanged();
    }

    /**
     * 선택된 카테고리의 구문 목록을 웹서버로부터 조회함.
     */
    private void queryPhrases() {
        // The old list is replaced before the query, so the rows added by parseResponse never mix
        // with earlier ones.
        SmsState.messageList = new ArrayList<>();

        String query;
        ServerRequest sr = new ServerRequest();
        query = "SELECT seq,title,content,user_seq,showYn ";
        query += "FROM phrase WHERE category = ?";
        // Accounts that are not test accounts only see phrases marked 'Y' or phrases they
        // registered themselves.
        if (!SmsState.isTestAccount()) {
            query += " AND (showYn = 'Y' OR user_seq =" + SmsState.accountInfo.userSeq + ")" ;
        }

        // Newest phrases come first because of the descending seq order, and at most 100 rows are
        // returned.
        query += " ORDER BY seq desc LIMIT 0,100";    // 최근 100개만 제한해서 보여준다.
        // The category is bound to the ? placeholder, and request code 1 is the one that onResult
        // routes to parseResponse.
        sr.executeSelect(this, 1, query, false, String.valueOf(SmsState.phraseCategory));
    }

    private void parseResponse(String response) {
        try {
            JSONObject joResult = new JSONObject(response);
            JSONArray ja = joResult.getJSONArray("data");
            // Each row becomes an Attachment tagged with the current category. If parsing fails
            // partway, rows already added are kept, a toast is shown, and the list is still
            // redrawn below.
            if (ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    int seq = Utils.getJsonInt(jo, "seq");
                    String title = Utils.getJsonString(jo, "title");
                    String content = Utils.getJsonString(jo, "content");
                    int userSeq = Utils.getJsonInt(jo, "user_seq");
                    String showYn = Utils.getJsonString(jo, "showYn");

                    Attachment smsMessage = new Attachment(SmsState.phraseCategory, seq, title, content, showYn, userSeq );
                    SmsState.messageList.add(smsMessage);
                }
            }
        } catch ( JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "구문 목록을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
        }

        refresh(false);
    }

    protected ProgressDialog progressDialog = null;

    /**
     * progress dialog 닫기
     */
    public void dismissProgressDialog() {
        // The dialog is set to null after closing, so showProgress builds a new one next time.
        if (progressDialog != null && progressDialog.isShowing() ) {
            try {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * progress dialog 표시
     */
    public void showProgress() {
        try {
            // An existing dialog is reused rather than creating a second one.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * 항목 선택 또는 조회 시도 (descendant 에서 오버라이딩하여 특화된 동작을 구현할 수 있다)
     * @param position 선택된 항목 위치
     */
    protected void selectItem(int position) {
        Attachment smsMessage = SmsState.messageList.get(position);
        SmsState.currentMessage = smsMessage;

        // A server phrase whose first attachment is not a valid local file is downloaded first;
        // downloadImage then sets the result and finishes the screen on its own.
        if( !SmsState.isPhraseCategoryEmpty() && !Utils.isValidFile( smsMessage.getValue(0) ) ) {
            downloadImage();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * '구문' 등록 클릭 : 구문 등록 화면으로 이동
     */
    public void register_pressed(View v) {
        // Clearing the current message makes PhraseRegister start as a new entry, while editItem
        // sets it to the chosen phrase before opening the same screen.
        SmsState.currentMessage = null;
        Intent intent = new Intent(this, PhraseRegister.class);
        startActivityForResult(intent, 20);
    }

    /**
     * 구문 카테고리 선택 : 구문 카테고리 선택 화면으로 이동
     */
    public void qt_pressed(View v) {
        openCategorySelect();
    }

    /**
     * 내 구문조회 하는 곳
     */
    public void my_pressed(View v) {
        // An empty category switches the list to the locally loaded messages.
        SmsState.phraseCategory = "";
        refresh(true);
    }

    public void btn_prev_pressed( View v ) {
        finish();
    }

    private void openCategorySelect() {
        Intent intent = new Intent(this, PhraseCategorySelect.class);
        startActivityForResult(intent, 10);
    }

    /**
     * 카테고리 선택, 구문 등록, 구문 수정이 끝나면 목록을 새로 읽는다
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        // Cancelled or failed child screens leave the list as it is.
        if( resultCode != RESULT_OK ) return;

        if( requestCode == 10 || requestCode == 20 || requestCode == 30 ) {    // 구문 카테고리 선택, 구문 등록, 구문 수정 완료
            refresh(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen registers itself in the shared state and is removed again in onDestroy.
        SmsState.messageListView = this;

        setContentView(R.layout.message_list);

        onListChanged();

        PhraseAdapter adapter = new PhraseAdapter(this);

        listView = (ListView) findViewById(R.id.lv_message);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // Every fresh start begins with no category, so the first list shown is the local one.
        SmsState.phraseCategory = "";
        refresh(true);
    }

    @Override
    public void onDestroy() {
        SmsState.messageListView = null;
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

    /**
     * 해당 '구문' 내용 수정을 위한 설정 (다른사람에게 보일것인지, 컨텐츠변경, 관심사선택)
     */
    public void editItem( int position ) {
        Attachment smsMessage = SmsState.messageList.get(position);
        // The chosen phrase is shared through SmsState.currentMessage; PhraseRegister is started
        // with request code 30, and an OK result reloads the list.
        SmsState.currentMessage = smsMessage;

        Intent intent = new Intent(this, PhraseRegister.class);
        startActivityForResult(intent, 30);
    }

    /**
     * 서버에서 응답받은 결과 처리
     * @param  code  처리 구분자 ( 1  이면 해당 '구분'에 등록된 컨텐츠들 가져옴 )
     */
    @Override
    public void onResult( int code, String response ) {
        // Only the phrase query uses code 1; other codes are ignored here.
        if (code == 1) {
            parseResponse(response);
        }
    }
}
