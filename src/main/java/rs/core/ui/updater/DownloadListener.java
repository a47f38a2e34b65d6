/*
 * Callbacks for one download: progress, the finished file, or error text.
 */
package rs.core.ui.updater;

import java.io.File;

public interface DownloadListener {
    void onProgressDownload(int percent, int downloadSize, int totalSize);

    void onDownload( File file);

    void onFailDownload(String e);
}
