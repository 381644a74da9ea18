/*
 * Shows a list of CategoryItem entries as radio buttons, checks the one whose id matches the
 * category saved in the app settings, and reports a tapped item to an OnCategorySelectedListener.
 * selectedPosition is the only selection state. Each bind reads the saved id and this field. A tap
 * stores the tapped row in the field and rebinds every row.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import app.model.CategoryItem;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

public class CategoryRadioAdapter extends RecyclerView.Adapter<CategoryRadioAdapter.CategoryViewHolder> {
    public ArrayList<CategoryItem> items;
    public OnCategorySelectedListener listener;
    /**
     * -1 means no row is chosen yet. The first bound row whose id equals the saved id (ignoring
     * case) claims the field, and once it is set the saved id is no longer compared.
     */
    public int selectedPosition = -1;

    public CategoryRadioAdapter(Context context, ArrayList<CategoryItem> values, OnCategorySelectedListener listener) {
        this.items = values;
        this.listener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_radio_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final int currentPosition = position;
        final CategoryItem currentItem = items.get(position);
        final String categoryId = MyApplication.getInstance().getSettings().getSelectedCategory();
        holder.radioButton.setText(currentItem.getName());

        // With no saved category, position 2 (the third row) is checked. This runs on every bind,
        // so on the rebind that follows a tap it also replaces the tapped position.
        if (categoryId.isEmpty() || categoryId.equals("")) {
            selectedPosition = 2;
        }

        // Example: ids "A", "B", "C" with saved id "b". Row 0 binds with -1 and doesn't match, so
        // it falls to the unchecked branch because -1 != 0. Row 1 matches and sets
        // selectedPosition to 1. Row 2 is unchecked because 1 != 2.
        if (selectedPosition == -1 && currentItem.getId().equalsIgnoreCase(categoryId)) {
            selectedPosition = currentPosition;
            holder.radioButton.setSelected(true);
            holder.radioButton.setChecked(true);
        } else if (selectedPosition != currentPosition) {
            holder.radioButton.setSelected(false);
            holder.radioButton.setChecked(false);
        } else {
            holder.radioButton.setSelected(true);
            holder.radioButton.setChecked(true);
        }

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged redraws every row so the previously checked button is
                // cleared. The listener is told afterwards and may be null.
                selectedPosition = currentPosition;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(currentItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public RadioButton radioButton;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radio_selection);
        }
    }

    public interface OnCategorySelectedListener {
        void onItemSelected(CategoryItem selectedItem);
    }
}
