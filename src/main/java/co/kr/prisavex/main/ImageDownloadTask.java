/*
 * Downloads the current phrase's full-size image on a worker thread. The URL is built from the
 * server base and a file name derived from the phrase seq. Any local file at the target path is
 * deleted before the download writes there. A status code goes into slot 0 of the result array
 * shared with ImageDownloadCallback, which is then posted to the UI thread.
 */
package co.kr.prisavex.main;

import app.media.Attachment;
import app.media.Utils;

class ImageDownloadTask implements Runnable
{
    final PhraseRegister register;
    // 0 = downloaded, 1 = download failed, 99 = error
    final int[] result;

    ImageDownloadTask(PhraseRegister view, int[] result)
    {
        register = view;
        this.result = result;
    }

    public void run()
    {
        try
        {
            register.showProgress();
            String url = Utils.getSmsUrl() + "/" + Utils.getImageFileName(register.phrase.seq, false);
            Attachment phrase = register.phrase;
            register.imagePath = Utils.getImagePath(phrase.category, phrase.seq, false);

            Utils.deleteFile(register.imagePath);
            boolean success = Utils.downloadFile(url, register.imagePath);

            result[0] = success ? 0 : 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result[0] = 99;
        }

        // This is posted even after an exception, so the progress dialog is always dismissed and
        // the status is acted on.
        register.runOnUiThread(new ImageDownloadCallback(this));
    }
}
