/*
 * Fetches the update list by downloading a JSON file from the configured URL and parsing it into
 * application models for the receiver. getAllAppsForUpdate only starts the download and returns at
 * once; results arrive later through this object's DownloadListener callbacks.
 */
package rs.core.ui.updater;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.core.ui.models.ApplicationModel;
import rs.core.ui.updater.utils.JSONEncode;
import rs.core.ui.utils.RSCoreUILog;

public class HTTPRepository extends Repository implements DownloadListener {
    private final String url;
    private Context context;
    private String outDir;
    private String filename;
    private List<ApplicationModel> list = new ArrayList<>();
    private ReceivedDataApps receiver;

    public HTTPRepository(Context context, String url, String outDir, String filename, ReceivedDataApps receiver) {
        this.url = url;
        this.context = context;
        this.outDir = outDir;
        this.filename = filename;
        this.receiver = receiver;
    }

    @Override
    public void getAllAppsForUpdate() {
        new DownloadFileAsync(context,this, outDir, filename).execute(url);
    }

    /**
     * Progress is ignored here; only the final result is passed on.
     */
    @Override
    public void onProgressDownload(int percent, int downloadSize, int totalSize) {

    }

    @Override
    public void onDownload(File file) {
        try {
            // A parse failure goes to onReceivedException, the same path as a failed download.
            list = new JSONEncode().getAppsModel(file);
            receiver.onReceivedData(list);
        } catch (Exception e) {
            RSCoreUILog.e("Не удалось перекодировать файл! " + e.getMessage());
            receiver.onReceivedException(e.getMessage());
        }
    }

    @Override
    public void onFailDownload(String e) {
        receiver.onReceivedException(e);
    }
}
