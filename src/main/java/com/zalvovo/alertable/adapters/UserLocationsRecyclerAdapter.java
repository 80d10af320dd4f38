/*
 * RecyclerView adapter over a list owned by the caller. It keeps that list reference and reads it
 * on every bind, so the caller must notify the adapter after changing the list. Each bind sets the
 * title from titleFor, and sets the subtitle or hides it when it is null or empty. It also resets
 * the check box to unchecked and attaches fresh listeners. Each listener reports the row's
 * position at tap time, together with the place it was bound to.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.utils.LabelProvider;

import java.util.List;

/**
 * One row per saved place: its label, or its name, and its subtitle. A tap, the remove control
 * and the check box report to the listener.
 */
public class UserLocationsRecyclerAdapter extends RecyclerView.Adapter<UserLocationsRecyclerAdapter.ViewHolder> {
    private final Context mContext;
    private final List<UserLocation> mUserLocations;
    private final LabelProvider mLabelProvider;
    private final OnItemClickListener mListener;

    public UserLocationsRecyclerAdapter(Context context, List<UserLocation> userLocations, LabelProvider labelProvider, OnItemClickListener listener) {
        mContext = context;
        // Kept as the same reference, not a copy; additions or removals by the caller show here
        // after a notify call.
        mUserLocations = userLocations;
        mLabelProvider = labelProvider;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.user_location_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserLocation userLocation = mUserLocations.get(position);
        holder.title.setText(titleFor(userLocation));
        holder.subTitle.setText(userLocation.subTitle);
        holder.subTitle.setVisibility(userLocation.subTitle == null || userLocation.subTitle.isEmpty() ? View.GONE : View.VISIBLE);
        // The old listener is removed before resetting, so a recycled row does not report a change
        // for the place it showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(false);

        // getAdapterPosition is read at tap time, so rows that moved since binding report their
        // current index. It returns RecyclerView.NO_POSITION (-1) while a change is pending.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(holder.getAdapterPosition(), userLocation));
        holder.remove.setOnClickListener(v -> mListener.onItemRemove(holder.getAdapterPosition(), userLocation));
        holder.check.setOnCheckedChangeListener((button, checked) -> mListener.onCheckChanged(holder.getAdapterPosition(), userLocation));
    }

    /**
     * A custom label first, then the template label's text, then the place as the user picked it,
     * then its name.
     */
    private String titleFor(UserLocation userLocation) {
        if (userLocation.label != null && !userLocation.label.isEmpty()) {
            return userLocation.label;
        }
        // The key "NONE" and a missing provider both skip the template lookup. An unknown key,
        // where getLabelByKey returns null, falls through as well.
        if (mLabelProvider != null && !"NONE".equals(userLocation.templateLabel)) {
            LabelProvider.Label label = mLabelProvider.getLabelByKey(userLocation.templateLabel);
            if (label != null) {
                return label.text;
            }
        }
        // Example: with an empty label, template "NONE" and a null title, the row shows getName().
        return userLocation.title != null ? userLocation.title : userLocation.getName();
    }

    @Override
    public int getItemCount() {
        return mUserLocations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subTitle;
        final View remove;
        final CheckBox check;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subTitle = itemView.findViewById(R.id.sub_title);
            remove = itemView.findViewById(R.id.remove);
            check = itemView.findViewById(R.id.check);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, UserLocation userLocation);

        void onItemRemove(int position, UserLocation userLocation);

        void onCheckChanged(int position, UserLocation userLocation);
    }
}
