/*
 * Shows details of one installed package named by an intent extra and lets the user start or stop
 * it, enable or disable it, or delete it. onCreate starts and binds the core service, then fills
 * the views from PackageManager and reads the running flag from the intent. The buttons send
 * scenario strings through the CoreInterface that onConnected stores. isAppEnabled and isOpenApp
 * hold the toggle state: they are seeded from the package state and the extra, and each click
 * flips them after its scenario call returns. The core package and system packages get their
 * action cards disabled and greyed out.
 */
package rs.core.ui;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import rs.core.CoreInterface;
import rs.core.Utils;

public class ApplicationActivity extends AppCompatActivity implements View.OnClickListener, CoreConnector.CoreListener {
    private CoreInterface _core;
    private ConnectionServiceHelper _helper;
    private AlertDialog _dialog;
    /**
     * Keys of the extras the caller sets: the package name to show, and whether that package is
     * running.
     */
    public static final String EXTRA_MESSAGE_APP = "rs.core.ui.ApplicationInfo.getApplication";
    public static final String EXTRA_MESSAGE_RUNNING = "rs.core.ui.ApplicationInfo.isRunning";
    private TextView name, pack, verInt, verString, dateInstall, dateUpdate, minSDK, targetSDK, stopTv, disableTv;
    private ImageView icon, stopApp, disableApp, deleteApp;
    private LinearLayout permissionContainer;
    /**
     * Replaced in onCreate by the extra, which is null when the caller did not set it.
     */
    private String appPackage = "";
    /**
     * Toggle states that onClick flips; they start as enabled and not running until
     * inflateApplicationInfo reads the real values.
     */
    private boolean isAppEnabled = true;
    private boolean isOpenApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_activity);

        // Each screen starts the service and binds it for itself, and _core stays null until
        // onConnected runs.
        startService(Utils.CORE_SERVICE_INTENT);
        // The constructor takes the listener first and the context second; this activity is both.
        _helper = new ConnectionServiceHelper(this, this);
        // Binds with flags 0, which does not create the service, so the startService call above
        // has to come first.
        _helper.bindService();

        initViews();
        // A missing extra gives null here; equals then throws, the catch swallows it, and the
        // screen keeps its layout defaults.
        appPackage = getIntent().getStringExtra(EXTRA_MESSAGE_APP);
        try {
            if (!appPackage.equals("")) {
                inflateApplicationInfo();
            }
        } catch (Exception ignored) {}
    }

    private void initViews() {
        name = findViewById(R.id.app_name);
        pack = findViewById(R.id.package_name);
        verInt = findViewById(R.id.app_version_int);
        verString = findViewById(R.id.app_version_string);
        dateInstall = findViewById(R.id.app_date_install);
        dateUpdate = findViewById(R.id.app_date_update);
        minSDK = findViewById(R.id.min_sdk);
        targetSDK = findViewById(R.id.target_sdk);
        icon = findViewById(R.id.icon_app);
        permissionContainer = findViewById(R.id.permissions_container);
        findViewById(R.id.exit_card).setOnClickListener(this);
        findViewById(R.id.delete_card).setOnClickListener(this);
        findViewById(R.id.force_stop_app_card).setOnClickListener(this);
        findViewById(R.id.disable_app_card).setOnClickListener(this);
        stopApp = findViewById(R.id.enabled_app);
        disableApp = findViewById(R.id.disable_app);
        deleteApp = findViewById(R.id.delete_app);
        disableTv = findViewById(R.id.disable_tv);
        stopTv = findViewById(R.id.stop_tv);
    }

    private void inflateApplicationInfo() {
        try {
            // Flags 0 return only the basic fields used below. An unknown package throws before
            // any view is filled, and the catch at the end swallows it.
            PackageInfo info = getPackageManager().getPackageInfo(appPackage, 0);
            icon.setImageDrawable(info.applicationInfo.loadIcon(getPackageManager()));
            name.setText(info.applicationInfo.loadLabel(getPackageManager()));
            pack.setText(info.packageName);
            verInt.setText(String.valueOf(info.versionCode));
            verString.setText(info.versionName);
            dateInstall.setText(convertTime(info.firstInstallTime));
            dateUpdate.setText(convertTime(info.lastUpdateTime));
            minSDK.setText(String.valueOf(info.applicationInfo.minSdkVersion));
            targetSDK.setText(String.valueOf(info.applicationInfo.targetSdkVersion));
            // Defaults to false, so a caller that omits the extra gets the not-running state,
            // where the button offers to open the app.
            isOpenApp = getIntent().getBooleanExtra(EXTRA_MESSAGE_RUNNING, false);

            // Actions are offered only for a package that is neither the core package nor flagged
            // as a system app. For example, a package with FLAG_SYSTEM set goes to the else
            // branch.
            if (!isCorePackage(info.packageName) && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (isOpenApp) {
                    stopApp.setImageDrawable(getDrawable(R.drawable.stop));
                    stopTv.setText(getResources().getString(R.string.stop));
                } else {
                    stopApp.setImageDrawable(getDrawable(R.drawable.stop_disable));
                    stopTv.setText(getResources().getString(R.string.open));
                }
                // Only the explicit enabled and disabled states change the icon; the default state
                // and the other states leave the layout's icon, with isAppEnabled still true.
                int state = getPackageManager().getApplicationEnabledSetting(pack.getText().toString());
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    disableApp.setImageDrawable(getDrawable(R.drawable.disable_enable));
                    isAppEnabled = true;
                    disableTv.setText(getResources().getString(R.string.on));
                } else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    disableApp.setImageDrawable(getDrawable(R.drawable.disable));
                    isAppEnabled = false;
                    disableTv.setText(getResources().getString(R.string.off));
                }
            } else {
                // Disabled cards no longer deliver clicks, so onClick never toggles anything for
                // these packages.
                findViewById(R.id.disable_app_card).setEnabled(false);
                findViewById(R.id.force_stop_app_card).setEnabled(false);
                findViewById(R.id.delete_card).setEnabled(false);
                findViewById(R.id.disable_box).setBackgroundColor(getResources().getColor(R.color.backgroundDisable));
                findViewById(R.id.delete_box).setBackgroundColor(getResources().getColor(R.color.backgroundDisable));
                findViewById(R.id.stop_box).setBackgroundColor(getResources().getColor(R.color.backgroundDisable));

                disableApp.setImageDrawable(getResources().getDrawable(R.drawable.disable_off));
                stopApp.setImageDrawable(getResources().getDrawable(R.drawable.stop_disable));
                deleteApp.setImageDrawable(getResources().getDrawable(R.drawable.delete_disable));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds as a long-style date in the Russian locale and the device's
     * default time zone, with no time of day. It is used for both the install time and the update
     * time.
     */
    public String convertTime(long timeInMilliseconds) {
        Date date = new Date(timeInMilliseconds);
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, new Locale("ru"));
        return formatter.format(date);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes this screen, then asks the core to kill the UI package's own process. If
            // _core is still null, the call throws and only finish takes effect.
            case R.id.exit_card:
                finish();
                try {
                    _core.executeScenario("UROVOService.killApplication(\"rs.core.ui\");");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.delete_card:
                try {
                    // The core package is never offered for deletion. This only shows the
                    // confirmation; the delete itself runs in the dialog's OK handler.
                    if (!pack.getText().toString().equals("rs.core")) {
                        dialogHelper("Удаление приложения", "Вы уверены, что хотите удалить приложение " + name.getText().toString() + " ?");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.disable_app_card:
                try {
                    // Each branch calls the core first. If that call throws, including while _core
                    // is still null, the flag, icon and label keep their old state. The flag is
                    // flipped here and not re-read from PackageManager.
                    if (isAppEnabled) {
                        // The package name is quoted inside the scenario string; false is passed
                        // here and true in the else branch, matching the icon and label set after
                        // each call.
                        _core.executeScenario("UROVOService.enableApplication(\"" + pack.getText().toString() + "\", false);");
                        disableApp.setImageDrawable(getResources().getDrawable(R.drawable.disable));
                        isAppEnabled = false;
                        disableTv.setText(getResources().getString(R.string.off));
                    } else {
                        _core.executeScenario("UROVOService.enableApplication(\"" + pack.getText().toString() + "\", true);");
                        isAppEnabled = true;
                        disableApp.setImageDrawable(getResources().getDrawable(R.drawable.disable_enable));
                        disableTv.setText(getResources().getString(R.string.on));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.force_stop_app_card:
                try {
                    // isOpenApp reflects only the launch extra and these clicks, not the real
                    // process state. A kill leaves the button offering open, and a start leaves it
                    // offering stop.
                    if (isOpenApp) {
                        _core.executeScenario("UROVOService.killApplication(\"" + pack.getText().toString() + "\");");
                        isOpenApp = false;
                        stopTv.setText(getResources().getString(R.string.open));
                        stopApp.setImageDrawable(getResources().getDrawable(R.drawable.stop_disable));
                    } else {
                        _core.executeScenario("UROVOService.startApplication(\"" + pack.getText().toString() + "\");");
                        isOpenApp = true;
                        stopTv.setText(getResources().getString(R.string.stop));
                        stopApp.setImageDrawable(getResources().getDrawable(R.drawable.stop));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Only this screen's own binding is released.
        _helper.unbindService();
        super.onDestroy();
    }

    @Override
    public void onConnected(CoreInterface core) {
        _core = core;
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLoadExtension(String list) {

    }

    @Override
    public void onReloadExtension() {

    }

    private void dialogHelper(String title, String message, boolean negativeButton, boolean toggleTitle) {
        if (_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (!toggleTitle) {
                builder.setTitle(title);
                builder.setMessage(message);
            }
            builder.setView(getLayoutInflater().inflate(R.layout.dialog_load, null));

            if (negativeButton) {
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _dialog.dismiss();
                    }
                });
            }
            _dialog = builder.create();
            _dialog.show();
        } else {
            if (!_dialog.isShowing()) {
                _dialog.show();
                if (!toggleTitle)
                    _dialog.setTitle(title);
                _dialog.setMessage(message);
            } else {
                _dialog.dismiss();
            }
        }
    }

    /**
     * Each call ends with a newly built dialog that is shown and stored in _dialog, so the title
     * and message passed in are current. For example, the first call builds and shows one, finds
     * it showing, dismisses it and recurses to build another.
     */
    private void dialogHelper(String title, String message) {
        if (_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setView(getLayoutInflater().inflate(R.layout.dialog_load, null));
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _dialog.dismiss();
                }
            });
            // Confirming sends the delete scenario for the shown package, shows a toast, closes
            // this screen and kills the UI process. An exception from the first call skips all of
            // these.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        _core.executeScenario("UROVOService.deletePackage(\"" + pack.getText().toString() + "\");");
                        Toast.makeText(ApplicationActivity.this, name.getText().toString() + " " + getResources().getString(R.string.deleting_app), Toast.LENGTH_LONG).show();
                        finish();
                        _core.executeScenario("UROVOService.killApplication(\"rs.core.ui\");");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            _dialog = builder.create();
            _dialog.show();
        }

        // A showing dialog is dismissed and rebuilt through a recursive call
        if (!_dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _dialog.dismiss();
                }
            });
            // Same handler as the OK button in the first block.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        _core.executeScenario("UROVOService.deletePackage(\"" + pack.getText().toString() + "\");");
                        Toast.makeText(ApplicationActivity.this, name.getText().toString() + " " + getResources().getString(R.string.deleting_app), Toast.LENGTH_LONG).show();
                        finish();
                        _core.executeScenario("UROVOService.killApplication(\"rs.core.ui\");");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            _dialog = builder.create();
            _dialog.show();
        } else {
            _dialog.dismiss();
            dialogHelper(title, message);
        }
    }

    /**
     * Exact, case-sensitive match: "rs.core" counts, while the UI's own "rs.core.ui" does not.
     */
    private boolean isCorePackage(String packageName) {
        return packageName.equals("rs.core");
    }
}
