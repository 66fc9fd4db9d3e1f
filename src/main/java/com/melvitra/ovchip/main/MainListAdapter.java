package com.melvitra.ovchip.main;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.DbItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * One row per transaction (time, what happened, amount) under a sticky header per day. Items are
 * shown in the order they are added.
 */
public class MainListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Resources resources;
    private final LayoutInflater inflater;
    private final ArrayList<DbItem> items = new ArrayList<DbItem>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());

    public MainListAdapter(Context context) {
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addAll(Collection<DbItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public ArrayList<DbItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ItemViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.main_listitem, parent, false);
            holder = new ItemViewHolder();
            holder.time = (TextView) v.findViewById(R.id.main_item_time);
            holder.text = (TextView) v.findViewById(R.id.main_item_text);
            holder.amount = (TextView) v.findViewById(R.id.main_item_amount);
            v.setTag(holder);
        } else {
            holder = (ItemViewHolder) v.getTag();
        }

        DbItem item = items.get(position);
        holder.time.setText(timeFormat.format(item.getDateTime()));
        holder.text.setText(describe(item));
        // Loaded products carry no amount.
        if (item.getType() == DbItem.TYPE_PRODUCTLOADED) {
            holder.amount.setText("");
        } else {
            holder.amount.setText(resources.getString(R.string.main_item_amount, item.getAmount().toString().replace(".", ",")));
        }
        return v;
    }

    private String describe(DbItem item) {
        switch (item.getType()) {
            case DbItem.TYPE_TRIP:
                if (item.isCheckedOut()) {
                    return resources.getString(R.string.main_item_trip, item.getCheckinLocation(), item.getCheckoutLocation());
                }
                return resources.getString(R.string.main_item_checkin, item.getCheckinLocation());
            case DbItem.TYPE_PRODUCTLOADED:
                return resources.getString(R.string.main_item_product);
            default:
                if (item.getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE) {
                    return resources.getString(R.string.main_item_autocharge);
                }
                return resources.getString(R.string.main_item_charge, item.getCompany());
        }
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.main_list_header, parent, false);
        }
        ((TextView) v).setText(dayFormat.format(items.get(position).getDateTime()));
        return v;
    }

    /**
     * Items of the same day share a header: the id is the date as yyyyMMdd.
     */
    @Override
    public long getHeaderId(int position) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(items.get(position).getDateTime());
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    private static class ItemViewHolder {
        public TextView time;
        public TextView text;
        public TextView amount;
    }
}
