/*
 * Runs on the UI thread after ImageDownloadTask ends. It closes the progress dialog, then shows
 * the downloaded file and appends its path to the phrase on status 0, or shows the placeholder
 * image on any other status.
 */
package co.kr.prisavex.main;

import co.kr.prisavex.plssend.R;

class ImageDownloadCallback implements Runnable
{
    final ImageDownloadTask task;

    ImageDownloadCallback(ImageDownloadTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.register.dismissProgressDialog();
        int status = task.result[0];

        if (status == 0)
        {
            task.register.loadImageFile(task.register.imagePath);
            task.register.phrase.append(task.register.imagePath);
        }
        else
        {
            PhraseRegister regView = task.register;
            regView.phraseImage.setImageDrawable(regView.getResources().getDrawable(R.drawable.noimage));
        }
    }
}
