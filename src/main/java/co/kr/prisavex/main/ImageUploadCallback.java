/*
 * Runs on the UI thread once ImageUploadTask ends. It hides the progress indicator and marks the
 * screen finished. On status 0, an edited phrase closes the activity with RESULT_OK and a new
 * phrase clears the form for the next entry; any other status only shows a failure toast.
 */
package co.kr.prisavex.main;

import android.widget.Toast;

import co.kr.prisavex.plssend.R;

class ImageUploadCallback implements Runnable
{
    final ImageUploadTask task;

    ImageUploadCallback(ImageUploadTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.register.hideProgress();
        // This is set even on failure, so onBackPressed returns RESULT_OK afterwards without the
        // unsaved-changes prompt.
        task.register.finished = true;

        if (task.result[0] == 0)
        {
            if (task.register.editMode)
            {
                Toast.makeText(task.register, task.register.resString(R.string.phrase_modify_finish), Toast.LENGTH_SHORT).show();
                task.register.setResult(PhraseRegister.RESULT_OK);
                task.register.finish();
            }
            else
            {
                Toast.makeText(task.register, task.register.resString(R.string.phrase_register_finish), Toast.LENGTH_SHORT).show();
                task.register.resetAfterRegister();
            }

        }
        else
        {
            Toast.makeText(task.register, "이미지 업로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
        }
    }
};
