/*
 * Holds one repository entry: the name, package, integer version, size, preview and link list are
 * fixed at construction. The installed and update flags are set later by UpdaterFragment after it
 * checks the installed package. The preview field changes type over its life, so readers of
 * getImgPreview must check what they get.
 */
package rs.core.ui.models;

import org.json.simple.JSONArray;

public class ApplicationModel {
    private String appName;
    private String packageName;
    /**
     * UpdaterFragment compares this with the installed versionCode to set the update flag.
     */
    private long intVersion;
    private long size;
    // Ссылка на превью, пока приложение не найдено установленным, затем его иконка (Drawable)
    private Object imgPreview;
    /**
     * A json-simple JSONArray, not the org.json type used by MainActivity.
     */
    private JSONArray linkList;
    /**
     * installed, update and installing all start false; only installed and update have setters
     * here.
     */
    private boolean installed;
    private boolean update;
    private boolean installing;

    public ApplicationModel(String appName, String packageName, long intVersion, long size, String imgPreview, JSONArray linkList) {
        this.appName = appName;
        this.packageName = packageName;
        this.intVersion = intVersion;
        this.size = size;
        this.imgPreview = imgPreview;
        this.linkList = linkList;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getIntVersion() {
        return intVersion;
    }

    public long getSize() {
        return size;
    }

    public Object getImgPreview() {
        return imgPreview;
    }

    public void setImgPreview(Object imgPreview) {
        this.imgPreview = imgPreview;
    }

    public JSONArray getLinkList() {
        return linkList;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isInstalling() {
        return installing;
    }
}
