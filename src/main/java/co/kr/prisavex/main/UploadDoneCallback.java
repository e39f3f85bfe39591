package co.kr.prisavex.main;

class UploadDoneCallback implements Runnable {

    final UploadTask task;
    
    UploadDoneCallback(UploadTask task) {
        this.task = task;
    }
    public void run() {
        if (this.task.result[0] == 0)
        {
            this.task.sendState.setSendPending();
        }
    }
}
