/*
 * Shows a list of programme entries as rows with start time, duration, title and HTML description;
 * in archive mode, programmes that have already ended also get a catch-up icon and the click
 * listener. A null or empty list is turned into one "No EPG" placeholder row whose start equals
 * its end. That zero span is the marker that hides the time and duration and blocks selection and
 * catch-up. Each bound row's view tag holds its ProgramMeta, so the one shared click listener can
 * tell which programme a clicked view shows.
 */
package com.bravedex.odtv;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravedex.odtv.apimeta.ProgramMeta;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProgramRecyclerViewAdapter extends RecyclerView.Adapter<ProgramRecyclerViewAdapter.ViewHolder> {

    private final List<ProgramMeta> mValues;
    /**
     * Formats start times as 24-hour hours and minutes in the device locale; it is only used while
     * binding.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final boolean isArchive;
    private View.OnClickListener onClickListener;

    public ProgramRecyclerViewAdapter(List<ProgramMeta> items, boolean isArchive, View.OnClickListener listener) {
        // A non-null list is held as given, not copied, so the placeholder below is added to the
        // caller's own list.
        mValues = (items == null) ? new ArrayList<>(0):items ;
        this.isArchive = isArchive;
        this.onClickListener = listener;
        maybeAddNoEPG();
    }

    /**
     * Start and end are set to the same instant, and onBindViewHolder reads a zero span as "no
     * EPG"; a real programme with start equal to end is shown the same way.
     */
    private void maybeAddNoEPG() {
        if (mValues.size() == 0) {
            ProgramMeta program = new ProgramMeta();
            program.start = new Date().getTime();
            program.end = program.start;
            program.title = "No EPG";
            mValues.add(program);
        }
    }

    /**
     * The placeholder is added again here, so an empty new set still shows one row. The new set is
     * copied first, since it may be the very list that this adapter holds.
     */
    void updateDataSet(List<ProgramMeta> newDataSet){
        List<ProgramMeta> newValues = new ArrayList<>(newDataSet);
        mValues.clear();
        mValues.addAll(newValues);
        maybeAddNoEPG();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_program, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        long time_difference = holder.mItem.end - holder.mItem.start;
        // A zero span marks the placeholder row and any programme with no length.
        boolean noEPG = time_difference == 0;
        long now = Calendar.getInstance().getTimeInMillis();
        // Highlights the programme airing now, with both ends counted as inside.
        holder.mView.setSelected(!noEPG && holder.mItem.start <= now && now <= holder.mItem.end);
        holder.mTitleView.setText(String.valueOf(mValues.get(position).title));
        // API 24 and later use the compact flag form; older versions only have the one-argument
        // call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            holder.mDescriptionView.setText(Html.fromHtml(mValues.get(position).description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.mDescriptionView.setText(Html.fromHtml(mValues.get(position).description));
        }
        holder.mView.setTag(holder.mItem);

        if(noEPG){
            holder.mTimeView.setVisibility(View.GONE);
        }else{
            holder.mTimeView.setVisibility(View.VISIBLE);
            holder.mTimeView.setText(DATE_FORMAT.format(new Date(holder.mItem.start)));
        }
        if (noEPG){
            holder.mDurationView.setVisibility(View.GONE);
        } else {

            // For 5,400,000 ms, hours is 1 and minutes is 90 - 60 = 30, giving "1 h 30 min "; a
            // 45-minute span skips the hour part and gives "45 min ". Leftover seconds are
            // dropped.
            long hours = TimeUnit.MILLISECONDS.toHours(time_difference);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time_difference) -
                    TimeUnit.HOURS.toMinutes(hours);

            StringBuilder durationString = new StringBuilder();

            if (hours > 0){
                durationString.append(String.format(Locale.getDefault(),"%1$d h ", hours));
            }
            durationString.append(String.format(Locale.getDefault(),"%1$d min ", minutes));
            holder.mDurationView.setVisibility(View.VISIBLE);
            holder.mDurationView.setText(durationString.toString());
        }
        // Holders are reused, so the listener and icon are set or cleared on every bind, never
        // left from an earlier row.
        if (isArchive && now > holder.mItem.end && !noEPG) {
            holder.mCatchupView.setVisibility(View.VISIBLE);
            holder.mView.setOnClickListener(onClickListener);
        } else {
            holder.mCatchupView.setVisibility(View.GONE);
            holder.mView.setOnClickListener(null);
        }

    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.mDescriptionView.setText(null);
        holder.mView.setOnClickListener(null);
        holder.mItem = null;
        holder.mView.setTag(null);
        holder.mDurationView.setText(null);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the row's subviews, found once per inflated layout; mItem is the bound programme and
     * is null after recycling.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTimeView;
        final TextView mDurationView;
        final TextView mTitleView;
        final TextView mDescriptionView;
        final ImageView mCatchupView;
        ProgramMeta mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.channel_title);
            mDescriptionView = view.findViewById(R.id.channel_desc);
            mTimeView = view.findViewById(R.id.start_time);
            mDurationView = view.findViewById(R.id.duration);
            mCatchupView = view.findViewById(R.id.catchup);
        }

        @Override
        public String toString() {
            // Adds the description text to the default holder string, for debug output.
            return super.toString() + " '" + mDescriptionView.getText() + "'";
        }
    }
}
