/*
 * Stand-in for the separate core service app (package rs.core, bound through
 * Utils.CORE_SERVICE_INTENT), which commands the device and is not part of this project. It runs
 * no scenario: it keeps every script it is sent, in order, and answers each with one successful
 * MethodResult per call in the script, named as written before its "(". Its extension list is the
 * one it was created with (stubs/extensions.json is a sample).
 */
package rs.core;

import java.util.ArrayList;
import java.util.List;

import rs.core.data.MethodResult;
import rs.core.data.ScriptResult;

public class CoreService extends CoreInterface.Stub {
    public final List<String> scripts = new ArrayList<>();
    private final String extensions;

    public CoreService(String extensions) {
        this.extensions = extensions;
    }

    @Override
    public ScriptResult executeScenario(String script) {
        scripts.add(script);
        ScriptResult result = new ScriptResult();
        for (String call : script.split(";")) {
            if (call.contains("(")) {
                result.add(new MethodResult(call.substring(0, call.indexOf('(')).trim(), null));
            }
        }
        return result;
    }

    @Override
    public boolean isExtensionsLoaded() {
        return true;
    }

    @Override
    public String getExtensions() {
        return extensions;
    }

    @Override
    public void reloadExtensions() {
    }
}
