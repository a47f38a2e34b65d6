/*
 * Lists application entries as rows with name, size in megabytes, version and an install/update
 * button, and lets each row download and install its own package. Tapping the button hides it,
 * shows the download area and starts a DownloadFileAsync whose URL is picked from the entry's link
 * list by package name and device model. The row's ViewHolder receives the download progress,
 * completion and failure callbacks, then the install callbacks from ApplicationHelper, and
 * switches its views between the installed and downloading states. Install results are posted to
 * the main looper before any view is touched.
 */
package rs.core.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import rs.core.ui.R;
import rs.core.ui.fragments.UpdaterFragment;
import rs.core.ui.models.ApplicationModel;
import rs.core.ui.updater.ApplicationHelper;
import rs.core.ui.updater.DownloadFileAsync;
import rs.core.ui.updater.DownloadListener;
import rs.core.ui.utils.RSCoreUILog;

public class ApplicationRecyclerAdapter extends RecyclerView.Adapter<ApplicationRecyclerAdapter.ViewHolder> {
    /**
     * May be null, which getItemCount treats as an empty list, but removeItem and onBindViewHolder
     * call it directly and need it non-null.
     */
    private List<ApplicationModel> appsList;
    /**
     * Used for string resources and handed to every ViewHolder in place of the parent's context.
     */
    private final Context context;

    public ApplicationRecyclerAdapter(List<ApplicationModel> appsList, Context context) {
        this.appsList = appsList;
        this.context = context;
    }

    /**
     * Replaces the list reference and redraws every row; passing null shows an empty list.
     */
    public void setData(List<ApplicationModel> appsList) {
        this.appsList = appsList;
        notifyDataSetChanged();
    }

    /**
     * List.remove(Object) uses equals, so only the first matching entry goes; with no match the
     * list is unchanged but all rows are still redrawn.
     */
    public void removeItem(ApplicationModel appModel) {
        appsList.remove(appModel);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list, parent, false);
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Stored so onClick knows which entry to download; binding a recycled holder replaces it.
        holder.selectedApp = appsList.get(position);
        holder.appName.setText(appsList.get(position).getAppName());
        // Integer division truncates, so 2,900,000 bytes gives 2 and the row shows "2МБ".
        long val = appsList.get(position).getSize() / 1000000;
        val = Math.round(val);
        holder.appSize.setText(val + "МБ");
        holder.appVer.setText(String.valueOf(appsList.get(position).getIntVersion()));
        // Установка кнопки
        if (!appsList.get(position).isInstalling()) {
            holder.updateApp.setVisibility(View.VISIBLE);
            holder.updateApp.setEnabled(true);
        }

        // The preview is a URL string loaded by Picasso when the app is absent, and a Drawable set
        // as the background when it is installed; each branch clears the other image slot so a
        // recycled row shows no stale picture, and the cast throws if the preview has the other
        // type.
        if (!appsList.get(position).isInstalled()) {
            // Если приложение не установлено
            holder.updateApp.setText(context.getResources().getString(R.string.install_btn));
            holder.appImage.setBackgroundDrawable(null);
            Picasso.get().load((String) appsList.get(position).getImgPreview()).into(holder.appImage);
        } else {
            // Если приложение установлено
            if (appsList.get(position).isUpdate()) {
                // Если нужно обновление
                holder.updateApp.setText(context.getResources().getString(R.string.update_btn));
            } else {
                holder.updateApp.setText(context.getResources().getString(R.string.installed_btn));
                holder.updateApp.setEnabled(false);
            }
            holder.appImage.setImageDrawable(null);
            holder.appImage.setBackgroundDrawable((Drawable) appsList.get(position).getImgPreview());
        }
    }

    @Override
    public int getItemCount() {
        return appsList == null ? 0 : appsList.size();
    }

    /**
     * One instance per row; it is the button's click listener, the download listener and the
     * install callback, so all progress for a download started from a row lands back on that row's
     * views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadListener, ApplicationHelper.InstallApplication {

        private ImageView appImage;
        private TextView appName;
        private TextView appVer;
        private TextView appSize;

        private TextView totalDownload;
        private TextView maxDownload;
        private TextView percentDownload;

        private LinearLayout installedAppContainer;
        private LinearLayout downloadAppContainer;

        private ContentLoadingProgressBar downloadPB;

        private Button updateApp;
        private ApplicationModel selectedApp;
        private Context context;
        private DownloadListener listener = this;
        // Серии планшетов
        private String[] DT_SERIES = {
                "DT50",
                "DT30",
                "DT40",
                "DT",
                "SQ53",
                "SQ45",
                "SQ38"
        };

        /**
         * A match here, after no DT_SERIES match, selects the second link for "rs.core".
         */
        private String[] V5100_SERIES = {
                "v5100",
                "SQ31",
                "SQ31T"
        };

        public ViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            this.context = context;
            initViews(itemView);
            updateApp.setOnClickListener(this);
        }

        private void initViews(View view) {
            appImage = view.findViewById(R.id.app_img);
            appName = view.findViewById(R.id.app_name);
            appVer = view.findViewById(R.id.app_ver);
            appSize = view.findViewById(R.id.app_size);
            totalDownload = view.findViewById(R.id.process_downloaded_size);
            maxDownload = view.findViewById(R.id.download_max_size);
            percentDownload = view.findViewById(R.id.total_percent);
            updateApp = view.findViewById(R.id.update_app_btn);
            installedAppContainer = view.findViewById(R.id.current_app_container);
            downloadAppContainer = view.findViewById(R.id.download_container);
            downloadPB = view.findViewById(R.id.download_progress_bar);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.update_app_btn) {
                // The button is disabled and hidden before the download starts, so a second tap
                // cannot start another download for the same row.
                updateApp.setEnabled(false);
                updateApp.setVisibility(View.GONE);
                downloadPB.setVisibility(View.VISIBLE);
                installedAppContainer.setVisibility(View.GONE);
                downloadAppContainer.setVisibility(View.VISIBLE);
                // Режим запуска и скачивания файла с сервера
                // Уточнить по планшету, удалить лишнее
                DownloadFileAsync asyncTask = new DownloadFileAsync(context, listener, UpdaterFragment.outDir, selectedApp.getAppName() + ".apk");
                // For "rs.core" the link index depends on the model: a DT_SERIES model uses 0, a
                // V5100_SERIES model uses 1, any other uses 2, so that entry's link list needs at
                // least three items; for example, model "SQ31" matches nothing in DT_SERIES and
                // then uses index 1. Other packages always use index 0.
                if (selectedApp.getPackageName().equals("rs.core")) {
                    for (String s : DT_SERIES) {
                        if (Build.MODEL.equals(s)) {
                            asyncTask.execute((String) selectedApp.getLinkList().get(0));
                            return;
                        }
                    }

                    for (String s : V5100_SERIES) {
                        if (Build.MODEL.equals(s)) {
                            asyncTask.execute((String) selectedApp.getLinkList().get(1));
                            return;
                        }
                    }

                    asyncTask.execute((String) selectedApp.getLinkList().get(2));
                } else {
                    asyncTask.execute((String) selectedApp.getLinkList().get(0));
                }
            }
        }

        // Вызывается при успешном завершении загрузки файла
        @Override
        public void onDownload(File file) {
            // Hands the downloaded file's path to the shared helper with this holder as the
            // install callback.
            ApplicationHelper helper = ApplicationHelper.getInstance();
            // Уствнока приложения
            helper.installApplication(file.getAbsolutePath(), this);
            // Set right away, before the install result arrives; onFailInstall later overwrites it
            // with the error text.
            updateApp.setText(context.getResources().getString(R.string.installed_btn));
        }

        // Вывзывается при загрузки фалйа
        @Override
        public void onProgressDownload(int percent, int totalDown, int fullDown) {
            percentDownload.setText(percent + "%");
            // Byte counts become MiB with two decimals, so 5,242,880 shows as "5.00";
            // String.format uses the default locale, so the separator may be a comma. totalDown
            // fills totalDownload and fullDown fills maxDownload.
            String totalDownStr = String.format("%.2f", totalDown / 1048576.0);
            String currDownStr = String.format("%.2f", fullDown / 1048576.0);
            totalDownload.setText(totalDownStr + " " + context.getResources().getString(R.string.megabytes_string));
            maxDownload.setText(currDownStr + " " + context.getResources().getString(R.string.megabytes_string));

        }

        // Вызывается при ошибки загрузки файла
        @Override
        public void onFailDownload(String error) {
            RSCoreUILog.e("Не удалось скачать файл! " + error);
            // Restores the installed layout and re-enables the button so the user can start the
            // download again.
            installedAppContainer.setVisibility(View.VISIBLE);
            downloadAppContainer.setVisibility(View.GONE);
            updateApp.setEnabled(true);
            updateApp.setVisibility(View.VISIBLE);
        }

        // Вызывается при успешном завершении установки приложения
        @Override
        public void onInstallApplication() {
            // Posting to the main looper runs the view changes on the UI thread, whatever thread
            // calls this; the button text stays as onDownload set it.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    installedAppContainer.setVisibility(View.VISIBLE);
                    downloadAppContainer.setVisibility(View.GONE);
                    downloadPB.setVisibility(View.GONE);
                    updateApp.setVisibility(View.VISIBLE);
                }
            });
        }

        // Вызывается при ошибки установки приложения
        @Override
        public void onFailInstall(String why, int status) {
            RSCoreUILog.e("Не удалось установить приложение! " + why + " код: " + status);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    installedAppContainer.setVisibility(View.VISIBLE);
                    downloadAppContainer.setVisibility(View.GONE);
                    downloadPB.setVisibility(View.GONE);
                    // Shows the error in the button's text and colour; onBindViewHolder sets the
                    // text again on rebind but never sets the colour.
                    updateApp.setText(context.getResources().getString(R.string.app_update_error_str));
                    updateApp.setTextColor(context.getResources().getColor(R.color.btn_text_color_error));
                    updateApp.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
