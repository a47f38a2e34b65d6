/*
 * Shows the applications listed by an update repository and marks which are installed or outdated.
 * onCreateView sets the download folder, attaches the list and its adapter, and asks an
 * HTTPRepository for "apps.json". The answer comes back to this fragment through onReceivedData or
 * onReceivedException. onReceivedData checks each entry against the installed package and then
 * swaps the list. Long clicks index that list by position to open ApplicationActivity for
 * installed apps.
 */
package rs.core.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.core.ui.ApplicationActivity;
import rs.core.ui.R;
import rs.core.ui.adapters.ApplicationRecyclerAdapter;
import rs.core.ui.adapters.RecyclerItemClickListener;
import rs.core.ui.models.ApplicationModel;
import rs.core.ui.updater.HTTPRepository;
import rs.core.ui.updater.Repository;
import rs.core.ui.utils.RSCoreUILog;

/**
 * Список приложений репозитория с установкой и обновлением
 */
public class UpdaterFragment extends Fragment implements Repository.ReceivedDataApps, RecyclerItemClickListener.OnItemClickListener {
    // Папка, в которую скачиваются файлы
    public static String outDir;
    /**
     * Starts empty and is replaced whole in onReceivedData; onLongItemClick reads it by adapter
     * position, so it must hold the same list the adapter shows.
     */
    private List<ApplicationModel> apps = new ArrayList<>();
    private ApplicationRecyclerAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updater_fragment, container, false);
        Context context = requireContext();
        // Set on every view creation to the app's private files folder; being static, it is shared
        // by all instances.
        outDir = context.getFilesDir().getAbsolutePath();
        RecyclerView list = view.findViewById(R.id.apps_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ApplicationRecyclerAdapter(apps, context);
        list.setAdapter(adapter);
        list.addOnItemTouchListener(new RecyclerItemClickListener(context, list, this));
        // The repository gets outDir and the file name "apps.json" and reports back to this
        // fragment, which implements Repository.ReceivedDataApps.
        new HTTPRepository(context, getString(R.string.updater_url), outDir, "apps.json", this).getAllAppsForUpdate();
        return view;
    }

    @Override
    public void onReceivedData(List<ApplicationModel> apps) {
        PackageManager pm = requireContext().getPackageManager();
        for (ApplicationModel app : apps) {
            try {
                // Flag 0 asks only for basic PackageInfo; a package that is not installed throws
                // NameNotFoundException, and its installed and update flags stay false.
                PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
                app.setInstalled(true);
                app.setImgPreview(info.applicationInfo.loadIcon(pm));
                // versionCode is widened to long for the comparison; installed 41 against
                // repository 42 marks an update, while 42 against 42 does not.
                app.setUpdate(info.versionCode < app.getIntVersion());
            } catch (PackageManager.NameNotFoundException ignored) {
                // Не установлено
            }
        }
        // The field is replaced before the adapter, so clicks after the refresh index the new
        // list.
        this.apps = apps;
        adapter.setData(apps);
    }

    @Override
    public void onReceivedException(String e) {
        RSCoreUILog.e("Не удалось получить список приложений! " + e);
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onLongItemClick(View view, int position) {
        ApplicationModel app = apps.get(position);
        if (app.isInstalled()) {
            Intent intent = new Intent(requireContext(), ApplicationActivity.class);
            intent.putExtra(ApplicationActivity.EXTRA_MESSAGE_APP, app.getPackageName());
            // Whether the app is running is checked at click time and passed as an extra.
            intent.putExtra(ApplicationActivity.EXTRA_MESSAGE_RUNNING, isRunning(app.getPackageName()));
            startActivity(intent);
        }
    }

    private boolean isRunning(String packageName) {
        ActivityManager am = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the app then counts as not running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only an exact process name equal to the package name counts.
                if (process.processName.equals(packageName)) return true;
            }
        }
        return false;
    }
}
