/*
 * Fetches page text for a list of URLs on AsyncTask's background thread after an optional delay.
 * It then passes the text on the main thread to one of three OnMainTask callbacks, chosen by the
 * type given at construction.
 */
package chiu.hyatt.diningofferstw.model;

import android.os.AsyncTask;
import android.util.Log;

import chiu.hyatt.diningofferstw.face.OnMainTask;

import java.net.UnknownHostException;

public class GetHtmlTask extends AsyncTask<String, Void, String> {
    private int type;
    private OnMainTask mainTask;
    private int delayTime;

    /**
     * Without a callback, onPostExecute drops the result.
     */
    public GetHtmlTask() {
        type = 0;
        delayTime = 0;
    }

    public GetHtmlTask(OnMainTask task, int type, int delay) {
        mainTask = task;
        this.type = type;
        this.delayTime = delay;
    }

    @Override
    protected String doInBackground(String... urls) {

        try {
            // delayTime is in seconds. An interrupt only prints its stack trace, and loading goes
            // on.
            Thread.sleep(delayTime * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String html = "";

        // Each URL overwrites html, so the result is the last one that loads. A URL that fails
        // keeps the earlier text, and if all fail the result is the empty string.
        for (String urlLink : urls) {
            try {
                urlLink = C.getSSLFixUrl(urlLink);
                html = C.loadHtmlData(urlLink);
            } catch (UnknownHostException e) {
                Log.e("Task", "UnknowHostException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return html;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mainTask != null) {
            if (type == 0) {
                getNew(result);
            }
            else if (type == 1){
                getVersion(result);
            }
            else
                getHtml(result);
        }
    }

    private void getNew(String result) {
        mainTask.onNew(result);
    }

    private void getHtml(String result) {
        mainTask.onHtml(result);
    }

    private void getVersion(String result) {
        mainTask.onVersion(result);
    }
}
