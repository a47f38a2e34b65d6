/*
 * Reads a JSON file and turns each entry of its apps array into an ApplicationModel. readFile
 * loads the whole text, then getAppsModel parses it with json-simple and copies each entry's
 * fields into a model, keeping the array order.
 */
package rs.core.ui.updater.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import rs.core.ui.models.ApplicationModel;

public class JSONEncode {

    private String readFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        // If the FileReader cannot open the file, br stays null; the close in finally then throws,
        // and that is swallowed so the original IOException still propagates.
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
                content.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                br.close();
            }catch (Exception ignored){}
        }
        return content.toString();
    }

    public List<ApplicationModel> getAppsModel(File file) throws Exception {
        List<ApplicationModel> list = new ArrayList<>();
        String jsonFile = readFile(file);
        JSONObject jsonObj = (JSONObject) new JSONParser().parse(jsonFile);
        // loop array
        JSONArray jsonListApp = (JSONArray) jsonObj.get("apps");
        // A missing or empty apps array yields an empty list, not an error.
        if(jsonListApp != null && jsonListApp.size() > 0){
            for (int i = 0; i < jsonListApp.size(); i++) {
                JSONObject app = (JSONObject) jsonListApp.get(i);
                String applicationName = (String) app.get("app");
                String packageApp = (String) app.get("package");
                String previewLink = (String) app.get("preview");
                // json-simple parses whole numbers as Long, so a value like 3 unboxes here, but a
                // missing key throws NullPointerException and a value like 3.5 throws
                // ClassCastException, which fails the whole file.
                long versionInt = (long) app.get("versionInt");
                long sizeApp = (long) app.get("size");
                JSONArray array = (JSONArray) app.get("link");
                ApplicationModel model = new ApplicationModel(applicationName, packageApp, versionInt, sizeApp, previewLink, array);
                list.add(model);
            }
        }
        return list;
    }
}
