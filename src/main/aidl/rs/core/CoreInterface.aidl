package rs.core;

import rs.core.data.ScriptResult;

interface CoreInterface {
    ScriptResult executeScenario(String script);
    boolean isExtensionsLoaded();
    String getExtensions();
    void reloadExtensions();
}
