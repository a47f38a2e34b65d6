/*
 * Sources of updatable apps start a fetch in getAllAppsForUpdate and answer through
 * ReceivedDataApps.
 */
package rs.core.ui.updater;

import java.util.List;

import rs.core.ui.models.ApplicationModel;

public abstract class Repository {

    public abstract void getAllAppsForUpdate();

    public interface ReceivedDataApps {
        void onReceivedData(List<ApplicationModel> apps);
        void onReceivedException(String e);
    }
}
