package com.solnotra.masjid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per masjid: the name through ArrayAdapter, and address, distance and score through the
 * ViewHolder kept in the row's tag.
 */
public class MasjidAdapter extends ArrayAdapter<Masjid> {

    MasjidAdapter(Context context, List<Masjid> objects) {
        super(context, R.layout.row_masjid, R.id.textViewName, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null) {
            holder = new ViewHolder(row);
            row.setTag(holder);
        }
        Masjid m = getItem(position);
        holder.tvAddress.setText(m.address);
        holder.tvDistance.setText(getContext().getString(R.string.distance) + String.format("%.3f", m.distance) + " km");
        holder.tvScore.setText(getContext().getString(R.string.score) + m.score);
        return row;
    }
}
