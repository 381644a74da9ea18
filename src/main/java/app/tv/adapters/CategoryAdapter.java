/*
 * Shows category rows for three kinds of ListItem (Channel, MovieItem2 and SeriesItem), each with
 * its name, an item count and a lock marker. Every row reports clicks, long clicks and focus
 * changes to a CategoryListener. The adapter keeps one highlighted row by holding its name
 * TextView and layout in shared fields. Each selection path clears the old row before marking the
 * new one. An optional filter name, and for movie and series lists the autoSelectFirst flag, pick
 * a row to highlight and focus while rows are being bound.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.Channel;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Name view of the highlighted row, shared by all holders. Focus changes and clicks replace
     * it, and each replacement first clears the selected state of the old one.
     */
    public TextView selectedTextView;
    public Context context;
    public CategoryListener listener;
    public ArrayList<ListItem> items;
    public LayoutInflater inflater;
    /**
     * Layout of the row with the activated background. Only clicks and the automatic selection in
     * onBindViewHolder replace it, so focus alone can leave it on a different row from
     * selectedTextView.
     */
    public View selectedView;
    /**
     * One-shot latch that the first automatic selection clears. After that, the Channel filter
     * match and the autoSelectFirst path never run again for this adapter instance.
     */
    public boolean firstSelect = true;
    /**
     * When true, the row at position 0 of a MovieItem2 or SeriesItem list is highlighted and
     * focused on its first bind. Channel rows ignore this flag.
     */
    public boolean autoSelectFirst;
    /**
     * Category name to preselect, compared case-insensitively. A null or empty value turns the
     * filter match off in every branch.
     */
    public String filter;

    /**
     * Defers to the RecyclerView base implementation, which reports no stable ids.
     */
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    /**
     * Returning the position gives every row its own view type. A holder is then only reused for
     * the same position, so holders never move between rows.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * items is never null-checked here, so the list passed to the constructor must not be null.
     */
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Callbacks receive the adapter position and the bound item. The long-click callback also gets
     * the holder and its lock icon, so the receiver can change the lock marker directly.
     */
    public interface CategoryListener {
        void onCategoryClick(int position, ListItem listItem, View view);

        void onCategoryFocus(int position, ListItem listItem, boolean hasFocus);

        void onCategoryLongClick(int position, ListItem listItem, RecyclerView.ViewHolder viewHolder, ImageView lockIcon);
    }

    /**
     * Holds the views of one row layout. The row's own iconView is hidden as soon as the holder is
     * built, so category rows never show it.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public ImageView lockIcon;
        public TextView nameView;
        public ImageView iconView;

        public CategoryHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.txtcatname);
            TextView channelNumberView = (TextView) view.findViewById(R.id.txtchno);
            this.itemLayout = (LinearLayout) view.findViewById(R.id.ll_catitem);
            this.lockIcon = (ImageView) view.findViewById(R.id.iv_lock);
            this.iconView = (ImageView) view.findViewById(R.id.iv_chicon);
            iconView.setVisibility(View.GONE);
            setIsRecyclable(true);

        }
    }

    /**
     * Only the filter, list, autoSelectFirst, context and listener are kept, and the inflater is
     * built once from the context. categoryId is not stored.
     */
    public CategoryAdapter(Context context, ArrayList<ListItem> items, String categoryId, CategoryListener categoryListener, boolean autoSelectFirst, String filter) {
        this.filter = filter;
        this.items = items;
        this.autoSelectFirst = autoSelectFirst;
        this.context = context;
        this.listener = categoryListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The viewType is ignored, and every row inflates the same layout without attaching it to
        // the parent.
        return new CategoryHolder(this.inflater.inflate(R.layout.list_item_category_bignormal, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        LinearLayout linearLayout;
        View.OnClickListener onClickListener;
        LinearLayout linearLayout2;

        // The cast holds because onCreateViewHolder only creates CategoryHolder instances.
        final CategoryHolder categoryHolder = (CategoryHolder) viewHolder;
        final ListItem listItem = this.items.get(i);
        // Each of the three branches binds text and lock state, sets long-click and focus
        // listeners, and prepares a click listener that is attached after the branches. Any other
        // ListItem type returns early and gets none of this.
        if (listItem instanceof Channel) {
            final Channel channel = (Channel) listItem;
            // Only the first Channel whose category name matches the filter is selected, because
            // firstSelect is cleared right away. For example, a filter of "sports" matches a
            // channel in category "Sports". Once a match clears the latch, later matching rows are
            // left unselected. getCategoryName must not be null here.
            if (this.firstSelect && this.filter != null && !this.filter.equals("") && channel.getCategoryName().equalsIgnoreCase(this.filter)) {
                this.firstSelect = false;
                // The old highlight is cleared before the new one is set, so two rows never show
                // the activated background at once.
                if (this.selectedView != null) {
                    this.selectedView.setSelected(false);
                    this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                }
                if (this.selectedTextView != null)
                    this.selectedTextView.setSelected(false);
                this.selectedTextView = categoryHolder.nameView;
                this.selectedTextView.setSelected(true);
                this.selectedView = categoryHolder.itemLayout;
                this.selectedView.setSelected(true);
                this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                // Focus is requested on the holder's root view, while the other two branches
                // request it on itemLayout.
                categoryHolder.itemView.requestFocus();
            }

            // INVISIBLE, unlike GONE, keeps the icon's space in the layout, so names line up
            // whether a row is locked or not.
            if (channel.isLocked())
                categoryHolder.lockIcon.setVisibility(View.VISIBLE);
            else
                categoryHolder.lockIcon.setVisibility(View.INVISIBLE);
            // Formats the name and count with a trailing space. For example, category "News" with
            // 12 channels shows "News ( 12 ) ".
            categoryHolder.nameView.setText(String.format("%s ( %d ) ", new Object[]{channel.getCategoryName(), Integer.valueOf(channel.getChannelCount())}));
            // With no listener, the method returns false, so the long press is not consumed.
            // Otherwise it returns true, which stops a click from also firing after the long
            // press.
            categoryHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (CategoryAdapter.this.listener == null) {
                        return false;
                    }
                    CategoryAdapter.this.listener.onCategoryLongClick(i, listItem, categoryHolder, categoryHolder.lockIcon);
                    return true;
                }
            });
            // The listener is told first. On gain, this row takes over selectedTextView, but the
            // background highlight stays where the last click put it. The name text is set to
            // white on both gain and loss.
            categoryHolder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (CategoryAdapter.this.listener != null) {
                        CategoryAdapter.this.listener.onCategoryFocus(i, listItem, hasFocus);
                    }
                    Context context;
                    int animRes;
                    if (hasFocus) {
                        if (CategoryAdapter.this.selectedTextView != null) {
                            CategoryAdapter.this.selectedTextView.setSelected(false);
                            CategoryAdapter.this.selectedTextView.setTextColor(ContextCompat.getColor(CategoryAdapter.this.context, R.color.white));
                        }
                        CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                        CategoryAdapter.this.selectedTextView.setSelected(true);
                        CategoryAdapter.this.selectedTextView.setTextColor(ContextCompat.getColor(CategoryAdapter.this.context, R.color.white));
                        context = CategoryAdapter.this.context;
                        animRes = R.anim.scale_in1_tv;

                    } else {
                        categoryHolder.nameView.setTextColor(ContextCompat.getColor(CategoryAdapter.this.context, R.color.white));
                        context = CategoryAdapter.this.context;
                        animRes = R.anim.scale_out1_tv;
                    }

                    // The scale-in animation on gain and the scale-out on loss use fill-after, so
                    // the row keeps its final scale once the animation ends.
                    Animation animation2 = AnimationUtils.loadAnimation(context, animRes);
                    categoryHolder.itemLayout.startAnimation(animation2);
                    animation2.setFillAfter(true);
                }
            });
            linearLayout2 = categoryHolder.itemLayout;
            // A click moves both the text selection and the activated background to this row
            // before the listener is told. The listener therefore sees the new selection already
            // in place.
            onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (CategoryAdapter.this.selectedTextView != null)
                        CategoryAdapter.this.selectedTextView.setSelected(false);
                    CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                    CategoryAdapter.this.selectedTextView.setSelected(true);
                    if (CategoryAdapter.this.selectedView != null) {
                        CategoryAdapter.this.selectedView.setSelected(false);
                        CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                    }
                    CategoryAdapter.this.selectedView = categoryHolder.itemLayout;
                    CategoryAdapter.this.selectedView.setSelected(true);
                    CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                    if (CategoryAdapter.this.listener != null) {
                        CategoryAdapter.this.listener.onCategoryClick(i, listItem, categoryHolder.itemLayout);
                    }
                }
            };
        } else if (listItem instanceof MovieItem2) {
            final MovieItem2 videoCategoryItem = (MovieItem2) listItem;
            // Unlike the Channel branch, this auto-selection is tied to position 0 rather than to
            // the filter. It runs only while firstSelect is still set.
            if (this.autoSelectFirst && i == 0 && this.firstSelect) {
                this.firstSelect = false;
                if (this.selectedView != null) {
                    this.selectedView.setSelected(false);
                    this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                }
                if (this.selectedTextView != null)
                    this.selectedTextView.setSelected(false);
                this.selectedTextView = categoryHolder.nameView;
                this.selectedTextView.setSelected(true);
                this.selectedView = categoryHolder.itemLayout;
                this.selectedView.setSelected(true);
                this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                categoryHolder.itemLayout.requestFocus();
            }

            // This filter match has no firstSelect guard. It therefore highlights and focuses the
            // matching row on every bind, including rebinds after scrolling. It also runs after
            // the position-0 auto-selection, so a matching row wins over position 0 when both are
            // bound.
            if (this.filter != null && !this.filter.equals("") && videoCategoryItem.getCategoryName().equalsIgnoreCase(this.filter)) {
                if (this.selectedView != null) {
                    this.selectedView.setSelected(false);
                    this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                }
                if (this.selectedTextView != null)
                    this.selectedTextView.setSelected(false);
                this.selectedTextView = categoryHolder.nameView;
                this.selectedTextView.setSelected(true);
                this.selectedView = categoryHolder.itemLayout;
                this.selectedView.setSelected(true);
                this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                categoryHolder.itemLayout.requestFocus();
            }

            if (videoCategoryItem.isLocked())
                categoryHolder.lockIcon.setVisibility(View.VISIBLE);
            else
                categoryHolder.lockIcon.setVisibility(View.INVISIBLE);
            // The count comes from getCount, not from a channel count. Text colour is never
            // changed for these rows.
            categoryHolder.nameView.setText(String.format("%s ( %d ) ", new Object[]{videoCategoryItem.getCategoryName(), Integer.valueOf(videoCategoryItem.getCount())}));
            categoryHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (CategoryAdapter.this.listener == null) {
                        return false;
                    }
                    CategoryAdapter.this.listener.onCategoryLongClick(i, listItem, categoryHolder, categoryHolder.lockIcon);
                    return true;
                }
            });
            // The listener receives the cast MovieItem2, which is the same object as listItem. On
            // gain only the name selection moves, and no text colour is applied.
            categoryHolder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (CategoryAdapter.this.listener != null) {
                        CategoryAdapter.this.listener.onCategoryFocus(i, videoCategoryItem, hasFocus);
                    }
                    Context context;
                    int animRes;
                    if (hasFocus) {
                        if (CategoryAdapter.this.selectedTextView != null)
                            CategoryAdapter.this.selectedTextView.setSelected(false);
                        CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                        CategoryAdapter.this.selectedTextView.setSelected(true);
                        context = CategoryAdapter.this.context;
                        animRes = R.anim.scale_in1_tv;

                    } else {
                        context = CategoryAdapter.this.context;
                        animRes = R.anim.scale_out1_tv;
                    }

                    // Uses the same scale animations as the Channel rows. The final scale stays
                    // after each animation because of fill-after.
                    Animation animation2 = AnimationUtils.loadAnimation(context, animRes);
                    categoryHolder.itemLayout.startAnimation(animation2);
                    animation2.setFillAfter(true);
                }
            });
            linearLayout2 = categoryHolder.itemLayout;
            onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (CategoryAdapter.this.selectedTextView != null)
                        CategoryAdapter.this.selectedTextView.setSelected(false);
                    CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                    CategoryAdapter.this.selectedTextView.setSelected(true);
                    if (CategoryAdapter.this.selectedView != null) {
                        CategoryAdapter.this.selectedView.setSelected(false);
                        CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                    }
                    CategoryAdapter.this.selectedView = categoryHolder.itemLayout;
                    CategoryAdapter.this.selectedView.setSelected(true);
                    CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                    if (CategoryAdapter.this.listener != null) {
                        CategoryAdapter.this.listener.onCategoryClick(i, listItem, categoryHolder.itemLayout);
                    }
                }
            };

        } else if (listItem instanceof SeriesItem) {
            final SeriesItem videoCategoryItem2 = (SeriesItem) listItem;
            // Same one-time position-0 auto-selection as for movie rows, gated by autoSelectFirst
            // and firstSelect.
            if (this.autoSelectFirst && i == 0 && this.firstSelect) {
                this.firstSelect = false;
                if (this.selectedView != null) {
                    this.selectedView.setSelected(false);
                    this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                }
                if (this.selectedTextView != null)
                    this.selectedTextView.setSelected(false);
                this.selectedTextView = categoryHolder.nameView;
                this.selectedTextView.setSelected(true);
                this.selectedView = categoryHolder.itemLayout;
                this.selectedView.setSelected(true);
                this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                categoryHolder.itemLayout.requestFocus();
            }

            // Like the movie branch, this filter match is unguarded. It therefore repeats on every
            // bind of the matching series row.
            if (this.filter != null && !this.filter.equals("") && videoCategoryItem2.getCategoryName().equalsIgnoreCase(this.filter)) {
                if (this.selectedView != null) {
                    this.selectedView.setSelected(false);
                    this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                }
                if (this.selectedTextView != null)
                    this.selectedTextView.setSelected(false);
                this.selectedTextView = categoryHolder.nameView;
                this.selectedTextView.setSelected(true);
                this.selectedView = categoryHolder.itemLayout;
                this.selectedView.setSelected(true);
                this.selectedView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                categoryHolder.itemLayout.requestFocus();
            }

            if (videoCategoryItem2.isLocked())
                categoryHolder.lockIcon.setVisibility(View.VISIBLE);
            else
                categoryHolder.lockIcon.setVisibility(View.INVISIBLE);
            categoryHolder.nameView.setText(String.format("%s ( %d ) ", new Object[]{videoCategoryItem2.getCategoryName(), Integer.valueOf(videoCategoryItem2.getCount())}));
            categoryHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (CategoryAdapter.this.listener == null) {
                        return false;
                    }
                    CategoryAdapter.this.listener.onCategoryLongClick(i, listItem, categoryHolder, categoryHolder.lockIcon);
                    return true;
                }
            });
            // Series rows differ from the other two kinds here. The listener is told only on focus
            // gain, after the animation starts, and a focus loss just plays the scale-out
            // animation.
            categoryHolder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        if (CategoryAdapter.this.selectedTextView != null)
                            CategoryAdapter.this.selectedTextView.setSelected(false);
                        CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                        CategoryAdapter.this.selectedTextView.setSelected(true);
                        Animation animation = AnimationUtils.loadAnimation(CategoryAdapter.this.context, R.anim.scale_in1_tv);
                        categoryHolder.itemLayout.startAnimation(animation);
                        animation.setFillAfter(true);
                        if (CategoryAdapter.this.listener != null) {
                            CategoryAdapter.this.listener.onCategoryFocus(i, listItem, hasFocus);
                            return;
                        }
                        return;
                    }
                    Animation animation2 = AnimationUtils.loadAnimation(CategoryAdapter.this.context, R.anim.scale_out1_tv);
                    categoryHolder.itemLayout.startAnimation(animation2);
                    animation2.setFillAfter(true);
                }
            });
            linearLayout2 = categoryHolder.itemLayout;
            // Same click handling as the other branches. It moves the name selection and the
            // activated background, then reports the click.
            onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (CategoryAdapter.this.selectedTextView != null)
                        CategoryAdapter.this.selectedTextView.setSelected(false);
                    CategoryAdapter.this.selectedTextView = categoryHolder.nameView;
                    CategoryAdapter.this.selectedTextView.setSelected(true);
                    if (CategoryAdapter.this.selectedView != null) {
                        CategoryAdapter.this.selectedView.setSelected(false);
                        CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat));
                    }
                    CategoryAdapter.this.selectedView = categoryHolder.itemLayout;
                    CategoryAdapter.this.selectedView.setSelected(true);
                    CategoryAdapter.this.selectedView.setBackground(CategoryAdapter.this.context.getResources().getDrawable(R.drawable.bg_common_menu_cat_activated));
                    if (CategoryAdapter.this.listener != null) {
                        CategoryAdapter.this.listener.onCategoryClick(i, listItem, categoryHolder.itemLayout);
                    }
                }
            };
        } else {
            // Rows of any other type get no text, lock state or listeners from this bind.
            return;
        }

        // The click listener prepared by whichever branch ran is attached here, once for all three
        // item kinds.
        linearLayout = linearLayout2;
        linearLayout.setOnClickListener(onClickListener);
    }
}
