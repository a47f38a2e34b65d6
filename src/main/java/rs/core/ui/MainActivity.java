/*
 * Main screen that lists the core's extensions. onCreate builds an empty recycler list, then
 * starts the core service and binds to it through ConnectionServiceHelper. The list is filled when
 * onLoadExtension receives a JSON array of extension descriptions, either pushed to this listener
 * or pulled again by onReloadExtension. onDestroy releases the binding before the activity goes
 * away.
 */
package rs.core.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import rs.core.CoreInterface;
import rs.core.Utils;
import rs.core.ui.adapters.ExtensionRecyclerAdapter;
import rs.core.ui.models.ExtensionModel;
import rs.core.ui.utils.RSCoreUILog;

/**
 * Главный экран: расширения ядра и обновление приложений
 */
public class MainActivity extends AppCompatActivity implements CoreConnector.CoreListener {
    /**
     * Created once in onCreate; each onLoadExtension swaps its items rather than building a new
     * adapter.
     */
    private ExtensionRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        RecyclerView extensions = findViewById(R.id.extensions);
        extensions.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExtensionRecyclerAdapter(new ArrayList<ExtensionModel>());
        extensions.setAdapter(adapter);

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy until something stops it.
        startService(Utils.CORE_SERVICE_INTENT);
        // setParam runs before getInstance().bindService() and hands the helper this activity for
        // both of its parameters.
        ConnectionServiceHelper.setParam(this, this);
        ConnectionServiceHelper.getInstance().bindService();
    }

    @Override
    protected void onDestroy() {
        ConnectionServiceHelper.getInstance().unbindService();
        super.onDestroy();
    }

    @Override
    public void onConnected(CoreInterface core) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onLoadExtension(String list) {
        List<ExtensionModel> models = new ArrayList<>();
        try {
            // Each element needs string fields name, version, description and a Base64 icon;
            // getString throws JSONException when one is missing, while the four flags use
            // optBoolean and default to false.
            JSONArray array = new JSONArray(list);
            for (int i = 0; i < array.length(); i++) {
                JSONObject ext = array.getJSONObject(i);
                models.add(new ExtensionModel(ext.getString("name"), ext.getString("version"), ext.getString("description"),
                        new ByteArrayInputStream(Base64.decode(ext.getString("icon"), Base64.DEFAULT)),
                        ext.optBoolean("hasHelp"), ext.optBoolean("loaded"), ext.optBoolean("hasSettings"), ext.optBoolean("system")));
            }
        } catch (JSONException e) {
            // The catch ends the loop, but models parsed before the bad element are still shown by
            // setItems below; a bad third element leaves two items.
            RSCoreUILog.e("Не удалось прочитать список расширений! " + e.getMessage());
        }
        adapter.setItems(models);
    }

    @Override
    public void onReloadExtension() {
        try {
            // Pulls the current list from the CoreConnector singleton and reuses the same parsing
            // path.
            onLoadExtension(CoreConnector.getInstance().getExtensions());
        } catch (RemoteException e) {
            RSCoreUILog.e("Не удалось получить список расширений! " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload_extensions) {
            // Asks the core to reload its scripts through a new CoreConnector built with this
            // activity; returning true marks the item handled.
            new CoreConnector(this).reloadScripts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
