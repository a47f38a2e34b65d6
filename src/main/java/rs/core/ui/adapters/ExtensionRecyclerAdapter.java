/*
 * Shows extension entries as rows with name and version, description and a decoded icon, plus a
 * settings icon that is visible only when the entry reports it has settings.
 */
package rs.core.ui.adapters;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.core.ui.R;
import rs.core.ui.models.ExtensionModel;

public class ExtensionRecyclerAdapter extends RecyclerView.Adapter<ExtensionRecyclerAdapter.ViewHolder>{

    /**
     * Must stay non-null, because getItemCount calls size on it directly.
     */
    private List<ExtensionModel> extList;

    public ExtensionRecyclerAdapter(List<ExtensionModel> extList) {
        this.extList = extList;
    }

    /**
     * A null argument keeps the current list, but the rows are redrawn anyway.
     */
    public void setItems(List<ExtensionModel> extList) {
        if (extList != null) {
            this.extList = extList;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.extensions_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.extName.setText(extList.get(position).getName() + " " + extList.get(position).getVersion());
        holder.extDesc.setText(extList.get(position).getDescription());
        // The icon stream is decoded again on every bind; if BitmapFactory cannot decode it, it
        // returns null and the image is cleared.
        holder.extIcon.setImageBitmap(BitmapFactory.decodeStream(extList.get(position).getIcon()));
        // Visibility is set in both branches so a recycled row never keeps the previous entry's
        // settings icon.
        if(extList.get(position).isHasSettings()) {
            holder.extSettings.setVisibility(View.VISIBLE);
        } else {
            holder.extSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return extList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView extIcon;
        private TextView extName;
        private TextView extDesc;
        private ImageView extSettings;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View view) {
            // Looks views up through itemView, the same view the constructor passed to super, so
            // the unused parameter changes nothing.
            extName = itemView.findViewById(R.id.ext_name);
            extDesc = itemView.findViewById(R.id.ext_desc);
            extIcon = itemView.findViewById(R.id.ext_icon);
            extSettings = itemView.findViewById(R.id.extenstion_settings);
        }
    }
}
