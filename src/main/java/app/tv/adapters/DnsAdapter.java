/*
 * Lists DNS servers as radio buttons, one per row, and tells a DnsSelectListener which server was
 * clicked. Each row gets its own view type and is marked not recyclable, so every position keeps a
 * view of its own. A button's checked look follows focus: it is checked and coloured while focused
 * and unchecked when focus leaves. A click checks the button before reporting the choice.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.DnsServer;

public class DnsAdapter extends RecyclerView.Adapter<DnsAdapter.DnsViewHolder> {
    public Context context;
    /**
     * Must be non-null, because getItemCount reads its size without a check.
     */
    public ArrayList<DnsServer> dnsList;
    public DnsSelectListener listener;

    public DnsAdapter(Context context, ArrayList<DnsServer> dnsList, DnsSelectListener listener) {
        this.context = context;
        this.dnsList = dnsList;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Returning the position makes every row a distinct view type, so RecyclerView never gives one
     * row's view to another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(@NonNull final DnsViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final DnsServer server = dnsList.get(position);
        holder.dnsButton.setText(server.getName());

        holder.dnsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the button checked in the selected colour before the position and server
                // are passed to the listener.
                holder.dnsButton.setTextColor(context.getResources().getColor(R.color.selected_color));
                holder.dnsButton.setChecked(true);
                holder.dnsButton.setButtonDrawable(context.getResources().getDrawable(R.drawable.dns_focus_bg));

                listener.onDnsSelected(position, server);
            }
        });

        holder.dnsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Apply the focus effect
                if (hasFocus) {
                    // Focus, not clicks, drives the checked state here: leaving a button unchecks
                    // it and turns its text white again, even after it was clicked.
                    holder.dnsButton.setTextColor(context.getResources().getColor(R.color.selected_color));
                    holder.dnsButton.setChecked(true);
                }else {
                    holder.dnsButton.setTextColor(context.getResources().getColor(R.color.white));
                    holder.dnsButton.setChecked(false);
                }
                // The same button drawable is set in both branches, after the check state has
                // changed.
                holder.dnsButton.setButtonDrawable(context.getResources().getDrawable(R.drawable.dns_focus_bg));

            }
        });
    }

    @NonNull
    @Override
    public DnsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.login_dns_item, parent, false);
        return new DnsViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return dnsList.size();
    }


    public interface DnsSelectListener {
        void onDnsSelected(int position, DnsServer server);
    }

    public class DnsViewHolder extends RecyclerView.ViewHolder {
        public MaterialRadioButton dnsButton;

        public DnsViewHolder(@NonNull View itemView) {
            super(itemView);
            dnsButton = itemView.findViewById(R.id.dns_view);
            // Together with the per-position view type, this keeps each row's view and listeners
            // tied to one position.
            setIsRecyclable(false);
        }
    }

}
