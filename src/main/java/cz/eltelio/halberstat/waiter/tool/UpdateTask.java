/*
 * Downloads an update APK from Constants.UPDATE_URL to a fixed path on external storage in the
 * background, then opens the system package installer on it. doInBackground streams the bytes into
 * the file and reports percent progress; any exception sets the shared failed flag and calls the
 * listener's error. onPostExecute runs on the main thread after the download. It returns at once
 * when failed is set; otherwise it calls complete and starts the install activity for the same
 * path.
 */
package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cz.eltelio.halberstat.waiter.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateTask extends AsyncTask<Void, Void, Void> {

    /**
     * The download and the install intent both use this path, so they always refer to the same
     * file.
     */
    private final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/update/WirelessWaiter.apk";


    Context context;
    UpdateListener listener;
    // set when the download failed; the installer is then not opened
    boolean failed = false;

    public UpdateTask(Context context, UpdateListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        InputStream input = null;
        OutputStream output = null;

        try {
            File file = new File(path);
            // mkdirs creates every segment, including the file name itself as an empty directory;
            // the delete below removes that directory and keeps its parents, so createNewFile can
            // then make a plain file.
            file.mkdirs();
            if(file.exists())
                file.delete();
            file.createNewFile();

            URL url = new URL(Constants.UPDATE_URL);

            URLConnection connection = url.openConnection();
            // This connection is only used to read the content length; the bytes themselves come
            // from url.openStream below.
            connection.connect();
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(path);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                if(listener != null && fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow an int; e.g. 51200 of 102400
                    // bytes gives 50.
                    listener.progress((int) (total * 100 / fileLength));
                }

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();


        } catch (Exception e) {
            Log.e(Constants.TAG, "Update failed!", e);
            // onPostExecute reads this flag after this method returns, so a failed download never
            // opens the installer.
            failed = true;
            if(listener != null)
                listener.error();
        } finally {
            try {
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (failed)
            return;
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        Log.d(Constants.TAG, "About to install new .apk");
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity; the
        // read-grant flag added below gives the installer access to the file URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(listener != null)
            listener.complete();
        context.startActivity(intent);
    }

    /**
     * error and progress are called from the background thread and complete from the main thread,
     * so an implementation that touches views must switch threads for the first two.
     */
    public interface UpdateListener {
        void error();
        void progress(int percent);
        void complete();
    }
}
