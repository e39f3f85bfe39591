/*
 * Screen for creating, editing, deleting and approving a phrase that has a title, content and an
 * optional image. When SmsState reports the phrase category empty, phrases are kept locally
 * through SmsState.smsSender, and the image path is stored on the Attachment. Otherwise each
 * change goes to the server through ServerRequest, and onResult routes each reply by request id.
 * Registering on the server is a chain: insert, then select the max seq, then save and upload the
 * images. The download and upload workers post callbacks that read and write this activity's
 * fields directly.
 */
package co.kr.prisavex.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.media.Attachment;
import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhraseRegister extends BaseActivity
{
	TextView titleView, categoryView;
	/**
	 * Index 0 holds the title and index 1 holds the content, as read by collectInput and
	 * hasChanges.
	 */
	EditText editTexts[] =  new EditText[] {null , null};
	ImageView phraseImage;
	LinearLayout approveLayout, registerLayout, modifyLayout, deleteLayout;
	RadioButton approveButton, rejectButton;
	/**
	 * finished is set once any save has completed, so back returns RESULT_OK and skips the discard
	 * prompt. editMode is true when onCreate found SmsState.currentMessage; it selects the
	 * modify/delete buttons instead of register.
	 */
	boolean finished = false, editMode;
	/**
	 * The picked image's content URI in string form; saveImage decodes it again at two sizes.
	 */
	String imageUri = null;
	/**
	 * imagePath is also written by ImageDownloadTask on its worker thread before
	 * ImageDownloadCallback reads it.
	 */
	String thumbnailPath = null, imagePath = null;
	protected ProgressDialog progressDialog = null;
	/**
	 * Set only after a picked image decodes and is shown; it lets register and modify proceed when
	 * the text is unchanged.
	 */
	boolean imageChanged = false;
	/**
	 * After onCreate this is either SmsState.currentMessage or a fresh Attachment for the current
	 * category.
	 */
	Attachment phrase = null;
	/**
	 * Records the last approve/reject choice; it is copied into phrase.showYn only when the server
	 * answers request 4.
	 */
	boolean approved = false;

	/**
	 * Any showYn other than "Y" highlights reject in the accent colour.
	 */
	private void updateRadioColors()
	{
		if(phrase.showYn.equals("Y"))
		{
			rejectButton.setTextColor(getResources().getColor(R.color.colorBlack2));
			approveButton.setTextColor(getResources().getColor(R.color.colorAccent));
		}
		else
		{
			approveButton.setTextColor(getResources().getColor(R.color.colorBlack2));
			rejectButton.setTextColor(getResources().getColor(R.color.colorAccent));
		}
	}

	/**
	 * A showYn that is neither "Y" nor "N" leaves both buttons unchecked. Non-test accounts reach
	 * this from approve/reject, which undoes their click.
	 */
	private void updateRadioChecks()
	{
		approveButton.setChecked(phrase.showYn.equals("Y"));
		rejectButton.setChecked(phrase.showYn.equals("N"));
		updateRadioColors();
	}

	private void showFinishToast()
	{
		Toast.makeText(PhraseRegister.this, resString(R.string.phrase_register_finish), Toast.LENGTH_SHORT).show();
	}

	/**
	 * An empty trimmed field gets focus and the method returns false without touching phrase.
	 * Otherwise both values are copied in, creating an Attachment for the current category if
	 * phrase is null. Callers must stop on false.
	 */
	private boolean collectInput() {
		String strPrefix = editTexts[0].getText().toString().trim();
		String strSuffix = editTexts[1].getText().toString().trim();

		if (strPrefix.equals("")) {
			editTexts[0].requestFocus();
			return false;
		}
		if (strSuffix.equals("")) {
			editTexts[1].requestFocus();
			return false;
		}

		Attachment message = phrase;
		if (message == null) {
			message = new Attachment();
			phrase = message;
			message.title = strPrefix;
			message.category = SmsState.phraseCategory;
		} else {
			message.title = strPrefix;
		}
		message.content = strSuffix;
		return true;
	}

	private void insertPhrase() {
		BaseActivity.ServerRequest serverRequest = new BaseActivity.ServerRequest();

		// user_seq and showYn are concatenated into the SQL. Test accounts insert the phrase
		// visible ('Y'), and all others insert 'N'.
		String sql = "insert into phrase (category, title, content, user_seq, showYn) values ( ?, ?, ?, "
				+ "'" + SmsState.accountInfo.userSeq + "',"
				+ "'" + (SmsState.isTestAccount() ? "Y" : "N") + "'" + ")";
		// This is request 1. Its reply is ignored, and onInsertResponse follows with fetchMaxSeq
		// to learn the new seq.
		serverRequest.executeSql(this, 1, sql, false, SmsState.phraseCategory, phrase.title, phrase.content);
	}

	/**
	 * Sends request 4 without changing phrase.showYn; onShowYnResponse later applies approved to
	 * it.
	 */
	private void updateShowYn(boolean show) {
		BaseActivity.ServerRequest serverRequest = new BaseActivity.ServerRequest();
		String sql = show
			? "UPDATE phrase SET showYn =" + "'Y'"
			: "UPDATE phrase SET showYn =" + "'N'";

		sql +=  " WHERE seq = " + phrase.seq;

		serverRequest.executeSql(this, 4, sql, false);
	}

	/**
	 * Local image files are removed first in both modes.
	 */
	private void deletePhrase() {// 삭제요청
		deleteImageFiles();

		// In local mode, the entry is removed from smsSender and messageList through
		// SmsState.currentMessage, and the screen closes at once.
		if (SmsState.isPhraseCategoryEmpty()) {
			Attachment message = SmsState.currentMessage;
			SmsState.smsSender.remove(message.seq);
			SmsState.messageList.remove(message);
			SmsState.currentMessage = null;
			setResult(RESULT_OK);
			finish();
		} else {
			// Request 3 starts a chain: onDeleteResponse asks the server to delete the image
			// (request 5), and that reply finishes the activity.
			String strQuery = "DELETE FROM phrase where seq = " + phrase.seq;

			ServerRequest serverRequest = new ServerRequest();
			serverRequest.executeSql(this, 3, strQuery, false);
		}
	}

	/**
	 * The toast shows immediately in both modes, before a server update (request 6) has answered.
	 */
	private void modifyPhrase() {
		if (SmsState.isPhraseCategoryEmpty()) {
			SmsState.smsSender.update(phrase);
		} else {
			updatePhrase();
		}

		showModifyFinishToast();
	}

	private void showModifyFinishToast()
	{
		Toast.makeText(PhraseRegister.this, resString(R.string.phrase_modify_finish), Toast.LENGTH_SHORT).show();
	}

	/**
	 * The reply to request 6 re-enters modify_pressed. The fields now equal phrase, so that pass
	 * acts only if imageChanged is still set.
	 */
	private void updatePhrase() {
		BaseActivity.ServerRequest serverRequest = new BaseActivity.ServerRequest();
		String sql = "update phrase set title = ?, content = ? "
				+ "where seq = " + phrase.seq;
		serverRequest.executeSql(this, 6, sql, false, phrase.title, phrase.content);
	}

	/**
	 * Request 2 takes the highest seq among this user's phrases as the row just inserted.
	 */
	private void fetchMaxSeq() {
		new BaseActivity.ServerRequest().executeSelect(this, 2,
				"select max(seq) as seq from phrase where user_seq = " + SmsState.accountInfo.userSeq, false);
	}

	/**
	 * Runs only in server mode and needs imageUri and phrase.seq set. It saves a decode of at most
	 * 1024 to the full-size path, appends that path to phrase, then saves a 256 decode to the
	 * thumbnail path. Any exception ends the step silently.
	 */
	private void saveImage() {
		if (!SmsState.isPhraseCategoryEmpty())
		{
			try
			{
				Bitmap bitmap = Utils.decodeSampledBitmap(this, Uri.parse(imageUri), 1024);
				imagePath = Utils.getImagePath(SmsState.phraseCategory, this.phrase.seq, false);
				Utils.saveBitmap(bitmap, imagePath);

				final Attachment message = phrase;
				if(message != null)
					message.append(imagePath);

				if(!SmsState.isPhraseCategoryEmpty())
				{
					bitmap = Utils.decodeSampledBitmap(this, Uri.parse(imageUri), 256);
					thumbnailPath = Utils.getImagePath(message.category, message.seq, true);
					Utils.saveBitmap(bitmap, thumbnailPath);
				}
			}
			catch(Exception e)
			{

			}
		}
	}

	/**
	 * A cancelled or empty pick is ignored. The image is compressed under the 2999999 byte cap at
	 * size 1024 into a file whose path is set on phrase. imageChanged is set only if that file
	 * then decodes.
	 */
	private void handlePickedImage(Intent resultIntent) {
		if ((resultIntent == null) || (resultIntent.getData() == null))
			return;

		imageUri = resultIntent.getData().toString();
		String path = Utils.compressImageToSize(this, resultIntent.getData(), 2999999L, 1024);
		phrase.setImagePaths(path);
		try {
			Bitmap bm = Utils.decodeBitmap(path);
			phraseImage.setImageBitmap(bm);
			imageChanged = true;
		} catch (Exception e) {
		}
	}


	final String resString(int id)
	{
		return getResources().getString(id);
	}

	/**
	 * finished makes back report RESULT_OK. The radios then reflect the confirmed value.
	 */
	private void onShowYnResponse(final String response)
	{
		finished = true;
		phrase.showYn = approved ? "Y" : "N";
		updateRadioChecks();
	}

	private void onImageDeletedResponse(final String response)
	{
		setResult(RESULT_OK);
		finish();
	}

	private void onDeleteResponse(final String response)
	{
		new ServerRequest().deleteImage(this, 5, phrase.seq);
	}

	/**
	 * Chains: 1 (insert) → 2 (max seq) → images; 3 (delete row) → 5 (delete image) → finish; 4
	 * sets the show flag; 6 follows an update. Unknown ids are ignored.
	 */
	@Override
	public void onResult(int requestId, String response)
	{
		switch (requestId)
		{
			case 6:
				onUpdateResponse(response);
				break;

			case 5:
				onImageDeletedResponse(response);
				break;

			case 4:
				onShowYnResponse(response);
				break;

			case 3:
				onDeleteResponse(response);
				break;

			case 2:
				onSeqResponse(response);
				break;

			case 1:
				onInsertResponse(response);
				break;
		}
	}

	private void onUpdateResponse(final String response)
	{
		modify_pressed(null);
	}

	private void onSeqResponse(String response)
	{
		try
		{
			finished = true;

			// Expects {"data":[{"seq":...}]} and uses the first row. For example,
			// {"data":[{"seq":42}]} sets phrase.seq to 42, and the images are then saved and
			// uploaded under 42.
			JSONObject obj = new JSONObject(response);
			JSONArray arr = obj.getJSONArray("data");
			JSONObject row = arr.getJSONObject(0);
			phrase.seq = Utils.getJsonInt(row, "seq");

			// Without a new image the form resets now. With one, ImageUploadCallback resets it
			// after the upload.
			if(!imageChanged)
				resetAfterRegister();
			else
			{
				saveImage();
				uploadImages();
			}

			showFinishToast();
		}

		catch (JSONException e)
		{
			Log.d("treatDailyOrderSeq", "Error ", e);
		}
	}

	private void onInsertResponse(String response)
	{
		fetchMaxSeq();
	}

	private void uploadImages()
	{
		startUploadThread();
	}

	/**
	 * Each upload gets its own one-slot result array. The progress shown here is hidden by
	 * ImageUploadCallback through hideProgress.
	 */
	private void startUploadThread()
	{
		final int[] result = {0};
		showProgressFrom(this, "업로드중 ...");
		new Thread(new ImageUploadTask(this, result)).start();
	}

	/**
	 * The fresh Attachment has no seq from a previous insert, so the next register creates a new
	 * row.
	 */
	private void clearFields()
	{
		phrase = new Attachment(); // as onCreate leaves it: a picked image is set on it
		phrase.category = SmsState.phraseCategory;
		imageChanged = false;

		for(int i = 0; i < 2; ++i)
			editTexts[i].setText("");
	}

	/**
	 * Shared by local registration, onSeqResponse and ImageUploadCallback. It also marks the
	 * screen finished so back returns RESULT_OK.
	 */
	final void resetAfterRegister()
	{
		finished = true;
		Toast.makeText(this, resString(R.string.phrase_register_finish), Toast.LENGTH_SHORT).show();
		clearFields();
		phraseImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
		editTexts[0].requestFocus();
	}

	/**
	 * In local mode, the file named by value 0 of phrase is deleted. In server mode, the full-size
	 * and thumbnail paths derived from category and seq are deleted, and the path fields are
	 * updated to them.
	 */
	private void deleteImageFiles()
	{
		String imgPath = null;

		if (SmsState.isPhraseCategoryEmpty())
			imgPath = phrase.getValue(0);
		else
		{
			Attachment om = phrase;
			imagePath = Utils.getImagePath(om.category, om.seq, false);
			Utils.deleteFile(imagePath);

			imgPath = Utils.getImagePath(om.category, om.seq, true);
			thumbnailPath = imgPath;
		}

		Utils.deleteFile(imgPath);
	}

	/**
	 * Shows the generic register title unless phrase has a non-empty title.
	 */
	protected void updateTitle()
	{
		titleView.setText(R.string.phrase_register);
		if((phrase != null) && !phrase.title.isEmpty())
			titleView.setText(phrase.title);
	}

	public void refreshView() 
	{
		if(phrase != null)
		{
			updateTitle();

			editTexts[0].setText(phrase.title);
			editTexts[1].setText(phrase.content);

			updateRadioChecks();
		}
		else
		{
			editTexts[0].setText("");
			editTexts[1].setText("");
		}

		categoryView.setText(SmsState.phraseCategory);
	}
	
	/**
	 * On IOException the previous drawable stays in place.
	 */
	public void loadImageFile(String filename) 
	{
		try 
		{
		    File f = new File(filename);
		    InputStream is = new FileInputStream(f);
		    Drawable d = Drawable.createFromStream(is, null);
		    phraseImage.setImageDrawable(d);
		    is.close();
		}
		
		catch (IOException e)
		{}
	}

	/**
	 * Only test accounts may change visibility, and a request is sent only when the flag actually
	 * changes. Other accounts get the radios reset to the stored value.
	 */
	public void approve_pressed(View v)
	{
		if(SmsState.isTestAccount())
		{
			approved = true;

			if(!phrase.showYn.equals("Y"))
				updateShowYn(true);
		}
		else
			updateRadioChecks();
	}

	public void delete_pressed(View v)
	{
		showDeleteDialog();
	}

	public void image_pressed(View v) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 10 is the one onActivityResult checks for.
		startActivityForResult(i, 10/* 갤러리 선택 */);
	}

	/**
	 * ImageDownloadTask shows the progress dialog itself and posts ImageDownloadCallback when
	 * done.
	 */
	public void startDownloadThread()
	{
		final int[] result = {0};
		new Thread(new ImageDownloadTask(this, result)).start();
	}
	
	public void modify_pressed(View v) 
	{
		if (!hasChanges() && !imageChanged)
			return;

		// Text changes win. If both text and image changed, only the confirm dialog runs now. In
		// server mode, the request 6 reply calls back here with equal text, so the image branch
		// runs on that second pass.
		if (hasChanges())
		{
			if (collectInput())
				showModifyDialog();
		}
		else if(imageChanged)
		{
			// imageChanged is cleared afterwards so the image is saved and sent only once.
			saveImage();

			if (!SmsState.isPhraseCategoryEmpty())
				uploadImages();
			else
				SmsState.smsSender.update(phrase);

			imageChanged = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (resultCode != RESULT_OK)
			return;

		if (requestCode == 10) {
			handlePickedImage(resultIntent);
		}
	}

	/**
	 * Unsaved text opens the discard dialog. An unsaved image alone does not, because hasChanges
	 * compares only the two texts.
	 */
	@Override
	public void onBackPressed() {
		if (finished || !hasChanges())
			setResult(finished ? RESULT_OK : RESULT_CANCELED);
		else{
			showFinishDialog();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Wires views, registers this activity in SmsState, then chooses edit mode if a current
	 * message exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phrase_register);

		SmsState.phraseRegisterView = this;

		titleView = (TextView) findViewById(R.id.tv_title);
		categoryView = (TextView) findViewById(R.id.tv_category);
		editTexts[0] = (EditText) findViewById(R.id.et_str1);
		editTexts[1] = (EditText) findViewById(R.id.et_str2);

		phraseImage = (ImageView) findViewById(R.id.iv_phrase);

		approveLayout = (LinearLayout)findViewById(R.id.ll_approve);
		registerLayout = (LinearLayout)findViewById(R.id.ll_register);
		modifyLayout = (LinearLayout)findViewById(R.id.ll_modify);
		deleteLayout = (LinearLayout)findViewById(R.id.ll_delete);
		approveButton = (RadioButton)findViewById(R.id.rb_approve);
		rejectButton = (RadioButton)findViewById(R.id.rb_reject);

		// In edit mode, a local phrase loads the image path stored in value 0. A server phrase
		// loads the cached full-size file, or downloads it when none is present.
		phrase = SmsState.currentMessage;
		editMode = (phrase != null);
		if(editMode)
		{
			if (SmsState.isPhraseCategoryEmpty())
			{
				if (Utils.isValidFile(phrase.getValue(0)))
					loadImageFile(phrase.getValue(0));
			}
			else
			{
				imagePath = Utils.getImagePath(SmsState.phraseCategory, phrase.seq, false);
				thumbnailPath = Utils.getImagePath(SmsState.phraseCategory, phrase.seq, true);
				if(!Utils.isValidFile(imagePath))
					startDownloadThread();
				else
					loadImageFile(imagePath);
			}

		}
		else
		{
			phrase = new Attachment();
			phrase.category = SmsState.phraseCategory;
		}

		updateTitle();
		updateButtonVisibility();

		refreshView();
	}

	/**
	 * Clears the SmsState reference so it is not held after destroy.
	 */
	@Override
	public void onDestroy() {
		SmsState.phraseRegisterView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		Global.onBackground();	
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Global.onForeground();
	}

	/**
	 * The message formats ask_delete with the title. Only the positive button deletes.
	 */
	public void showDeleteDialog() {
		String strFormat = getResources().getString(R.string.ask_delete);
		String strMessage = String.format(strFormat, phrase.title);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.reply_delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deletePhrase();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	public void prev_pressed(View view) {
		onBackPressed();
	}

	public void showFinishDialog() {
		String strMessage = getResources().getString(R.string.ask_finish);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setResult(RESULT_CANCELED);
								finish();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Confirming runs modifyPhrase; collectInput has already copied the fields into phrase.
	 */
	public void showModifyDialog() {
		String strFormat = getResources().getString(R.string.ask_modify);
		String strMessage = String.format(strFormat, phrase
				.title);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.reply_modify,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								modifyPhrase();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Needs a text or image change and both fields filled.
	 */
	public void register_pressed(View v) {
		if ((!hasChanges()) && !imageChanged)
			return;
		if (!collectInput())
			return;

		// Local mode inserts with id 0, the current millis and the image path in value 0, then
		// resets at once. Server mode starts the insert chain.
		if (SmsState.isPhraseCategoryEmpty()) {
			SmsState.smsSender.insert(0, Utils
					.currentMillis(), phrase.title, phrase.content,
					phrase.getValue(0));
			resetAfterRegister();
			showFinishToast();
		} else
			insertPhrase();
	}

	public void reject_pressed(View v)
	{
		if(SmsState.isTestAccount())
		{
			approved = false;

			if(phrase.showYn.equals("Y"))
				updateShowYn(false);
		}
		else
			updateRadioChecks();
	}

	/**
	 * With phrase null, this is true only when both fields are non-empty. Otherwise it compares
	 * trimmed fields to the stored values; for example, " Hi " equals title "Hi". A null stored
	 * value counts as changed.
	 */
	public boolean hasChanges()
	{
		String s1 = "", s2 = "";
		if (phrase == null)
		{
			s1 = editTexts[0].getText().toString().trim();
			s2 = editTexts[1].getText().toString().trim();
			return (!s1.isEmpty() && !s2.isEmpty());
		}

		// phrase.changed is rewritten on every call as a side effect.
		phrase.changed = false;
		for(int i = 0; i < 2; ++i)
		{
			if(i == 0) 
			{
				s1 = phrase.title;
				s2 = editTexts[0].getText().toString().trim();
			}
			
			else if(i == 1) 
			{
				s1 = phrase.content;
				s2 = editTexts[1].getText().toString().trim();
			}
		
			if(!s2.equals(s1))
				phrase.changed = true;
		}

		return phrase.changed;
	}
	
	/**
	 * The reference is cleared only when a showing dialog is closed, so the next showProgress
	 * builds a new one.
	 */
	public void dismissProgressDialog() 
	{
		if (progressDialog != null && progressDialog.isShowing()) 
		{
			try 
			{
				progressDialog.cancel();
				progressDialog.dismiss();
				progressDialog = null;
			} 
			
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Reuses an existing dialog, and any exception is swallowed.
	 */
	public void showProgress() 
	{
		try 
		{
			if (progressDialog == null)
				progressDialog = new ProgressDialog(PhraseRegister.this);

			progressDialog.show();				
		} 
		
		catch (Exception e)
		{

		}
	}

	/**
	 * INVISIBLE keeps each row's layout space. New phrases show only register.
	 */
	protected void updateButtonVisibility()
	{
		if (!editMode)
		{
			registerLayout.setVisibility(View.VISIBLE);
			modifyLayout.setVisibility(View.INVISIBLE);
			deleteLayout.setVisibility(View.INVISIBLE);
			approveLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			// The approve row appears only for server-mode edits by test accounts.
			if(!SmsState.isPhraseCategoryEmpty() && SmsState.isTestAccount())
				approveLayout.setVisibility(View.VISIBLE);
			else
				approveLayout.setVisibility(View.INVISIBLE);

			registerLayout.setVisibility(View.INVISIBLE);
			modifyLayout.setVisibility(View.VISIBLE);
			deleteLayout.setVisibility(View.VISIBLE);
		}
	}
}
