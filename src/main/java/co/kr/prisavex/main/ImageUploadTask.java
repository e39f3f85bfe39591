/*
 * Uploads both local image files of the current phrase on a worker thread. The path built with
 * flag true, which PhraseRegister stores as its thumbnail, is sent first, then the full-size one.
 * Both go to the same upload endpoint, each named from the phrase seq. Slot 0 of the shared result
 * array becomes 0 only if both uploads return without throwing, and 99 otherwise.
 * ImageUploadCallback is always posted back to the UI thread afterwards.
 */
package co.kr.prisavex.main;

import app.media.Attachment;
import app.media.Utils;

class ImageUploadTask implements Runnable
{
    final PhraseRegister register;
    final int[] result;

    ImageUploadTask(PhraseRegister view, int[] result)
    {
        register = view;
        this.result = result;
    }

    public void run()
    {
        try
        {
            String fileName = Utils.getImageFileName(register.phrase.seq, true);
            Attachment phrase = register.phrase;
            String filePath = Utils.getImagePath(phrase.category, phrase.seq, true);
            String uploadUrl = Utils.getServerUrl() + "/upload_sms_img.jsp";
            Utils.uploadFile(uploadUrl, filePath, fileName);

            fileName = Utils.getImageFileName(register.phrase.seq, false);
            phrase = register.phrase;
            filePath = Utils.getImagePath(phrase.category, phrase.seq, false);
            Utils.uploadFile(uploadUrl, filePath, fileName);

            result[0] = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result[0] = 99;
        }

        register.runOnUiThread(new ImageUploadCallback(this));
    }
}
