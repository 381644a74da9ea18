/*
 * Shows EPG categories, each a Channel with a name and a lock flag, as selectable rows.
 * onBindViewHolder marks rows selected from selectedCategoryId and selectedPosition. A click sets
 * both fields, rebinds all rows and passes the category to the CategoryListener. Focus gains are
 * reported with their position, while a long press only rebinds and consumes the event.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.List;

import app.model.Channel;

public class EpgCategoryAdapter extends RecyclerView.Adapter<EpgCategoryAdapter.CategoryViewHolder> {

    public List<Channel> categories;

    public Context context;
    /**
     * Must be non-null, since binding calls isEmpty on it; an empty value selects no row.
     */
    public String selectedCategoryId;
    /**
     * Starts at 2. While it equals 2, every row is tested against selectedCategoryId; any other
     * value restricts selection to the row at that position.
     */
    public int selectedPosition = 2;
    public CategoryListener listener;

    public EpgCategoryAdapter(Context context, List<Channel> categories, CategoryListener categoryListener,String categoryId) {
        this.context = context;
        this.categories = categories;
        this.listener = categoryListener;
        this.selectedCategoryId = categoryId;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Each position is its own view type, so views are not shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull final CategoryViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Channel list = categories.get(position);
        holder.nameText.setText("" + list.getName());
        if (list.isLocked()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        // Example: with selectedPosition 5 and id 12, only row 5 can be selected, and only if its
        // id is 12. Clicking position 2 puts the adapter back to comparing every row, so any row
        // sharing that row's id is marked selected.
        if (selectedPosition == 2 || selectedPosition == position) {
            if (!selectedCategoryId.isEmpty() && selectedCategoryId.equals(list.getId()))
                holder.frameLayout.setSelected(true);
            else
                holder.frameLayout.setSelected(false);
        } else
            holder.frameLayout.setSelected(false);

        holder.frameLayout    .setBackground(context.getResources().getDrawable(R.drawable.epg_focus_background));

        holder.frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields change before the rebind, and the listener receives the category
                // after notifyDataSetChanged.
                selectedCategoryId = list.getId();
                selectedPosition = position;
                notifyDataSetChanged();
                listener.onCategorySelected(list);
            }
        });
        holder.frameLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus gains are forwarded; losing focus is ignored.
                if(hasFocus){
                    listener.onCategoryFocusChanged(position, hasFocus);
                }
            }
        });

        holder.frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click follows and the selection
                // stays as it was.
                notifyDataSetChanged();
                return true;
            }
        });
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.epg_categories_item, parent, false);
        return new CategoryViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    public class CategoryViewHolder  extends  RecyclerView.ViewHolder {
        public TextView nameText;
        public FrameLayout frameLayout;
        public ImageView lockIcon;
        public CategoryViewHolder(View view) {
            super(view);
            nameText = itemView.findViewById(R.id.txt_categorie_name);
            lockIcon = itemView.findViewById(R.id.lock_iv);
            frameLayout = itemView.findViewById(R.id.epg_categories_frame);

        }
    }

    public interface CategoryListener {
        void onCategorySelected(Channel item);

        void onCategoryFocusChanged(int position, boolean hasFocus);
    }

}
