/*
 * Lists extensions as radio buttons, each shown with a leading dot and its double quotes removed,
 * and checks the row matching the extension saved in settings. selectedPosition holds the checked
 * row. A bind may set it from the saved value, and a tap sets it to the tapped row, rebinds all
 * rows, and hands the position and unquoted text to the listener.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.List;

public class ExtensionAdapter extends RecyclerView.Adapter<ExtensionAdapter.ExtensionViewHolder> {
    public List<String> items;
    public OnExtensionSelectedListener listener;
    /**
     * -1 until a bind or a tap sets it.
     */
    public int selectedPosition = -1;

    public ExtensionAdapter(Context context, List<String> items, OnExtensionSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ExtensionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_radio_item, parent, false);
        return new ExtensionViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ExtensionViewHolder holder, int position) {
        final int currentPosition = position;
        final String value = MyApplication.getInstance().getSettings().getSelectedExtension();
        // Example: an item "\"mp4\"" is shown as ".mp4". The saved value is compared against the
        // same unquoted text without the dot.
        holder.radioButton.setText("." + this.items.get(position).replace("\"", ""));

        // An empty saved value makes row 1 the default, and it is set again on each bind.
        if (value.isEmpty() || value.equals("")) {
            this.selectedPosition = 1;
        }

        // Unlike CategoryRadioAdapter, this match runs on every bind, so the saved extension's row
        // takes the selection again whenever it is bound. Rows bound earlier in the same pass have
        // already drawn with the old value.
        if (this.items.get(position).replace("\"", "").equals(value)) {
            this.selectedPosition = currentPosition;
        }

        // Both states are set on the chosen row and cleared on every other row, so a reused holder
        // never keeps an earlier check.
        if (this.selectedPosition == currentPosition) {
            holder.radioButton.setSelected(true);
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setSelected(false);
            holder.radioButton.setChecked(false);
        }

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check here, so the listener passed to the constructor must be
                // non-null.
                selectedPosition = currentPosition;
                notifyDataSetChanged();
                listener.onItemSelected(currentPosition, items.get(currentPosition).replace("\"", ""));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ExtensionViewHolder extends RecyclerView.ViewHolder {
        public RadioButton radioButton;

        public ExtensionViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radio_selection);
        }
    }

    public interface OnExtensionSelectedListener {
        void onItemSelected(int position, String item);
    }
}
