/*
 * Downloads one URL on a background thread into the file outDir/filename and reports progress,
 * success or failure to a DownloadListener on the UI thread. doInBackground returns null for
 * success and error text otherwise. onPostExecute turns that into onDownload with the saved file
 * or into onFailDownload with the text, and progress values pass through publishProgress to
 * onProgressUpdate unchanged.
 */
package rs.core.ui.updater;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileAsync extends AsyncTask<String, Integer, String> {
    private DownloadListener listener;
    private Context context;
    private String outDir;
    private String filename;

    public DownloadFileAsync(Context context, DownloadListener onDownload, String dir, String file) {
        listener = onDownload;
        this.context = context;
        outDir = dir;
        filename = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        int count;
        InputStream input = null;
        HttpURLConnection connection = null;
        FileOutputStream output = null;

        try {
            // Only params[0] is read, so execute must be given the URL as its first argument.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This returns before the output file is opened, so a file already at that path is
                // left untouched.
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(outDir + File.separator + filename);
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // The partly written file stays on disk; AsyncTask then calls onCancelled
                    // instead of onPostExecute, so the listener gets no callback.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength), (int) total, fileLength);
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a write error, becomes its toString text for
            // onFailDownload.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgressDownload(values[0], values[1], values[2]);
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null)
            listener.onFailDownload(error);
        else {
            // Built from the same two fields as in doInBackground, so it names the file just
            // written.
            File file = new File(outDir + File.separator + filename);
            listener.onDownload(file);
        }
    }
}
