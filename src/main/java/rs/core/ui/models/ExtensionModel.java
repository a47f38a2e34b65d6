/*
 * Holds display data for one extension: name, version, description, an icon byte stream and four
 * flags. An object is built either in one step through the full constructor or empty and then
 * filled through setters; nothing is checked, so any field stays null or false until it is set.
 */
package rs.core.ui.models;

import java.io.ByteArrayInputStream;

public class ExtensionModel {
    private String name;
    private String version;
    private String description;
    /**
     * Stored by reference, so reading the stream moves its position for every holder of this
     * model, and a second reader sees only the bytes left unless the stream is reset.
     */
    private ByteArrayInputStream icon;
    private boolean hasHelp;
    private boolean loaded;
    private boolean hasSettings;
    private boolean isSystem;

    public ExtensionModel() {
    }

    /**
     * The four trailing booleans share one type, so swapping two of them still compiles; the order
     * is help, loaded, settings, system.
     */
    public ExtensionModel(String name, String version, String description, ByteArrayInputStream icon, boolean hasHelp, boolean loaded, boolean hasSettings, boolean isSystem) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.icon = icon;
        this.hasHelp = hasHelp;
        this.loaded = loaded;
        this.hasSettings = hasSettings;
        this.isSystem = isSystem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ByteArrayInputStream getIcon() {
        return icon;
    }

    public void setIcon(ByteArrayInputStream icon) {
        this.icon = icon;
    }

    public boolean isHasHelp() {
        return hasHelp;
    }

    public void setHasHelp(boolean hasHelp) {
        this.hasHelp = hasHelp;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
    }

    public boolean isHasSettings() {
        return hasSettings;
    }

    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }
}
