/*
 * Binds audio entries to list rows and narrows them with a text filter. The adapter keeps a full
 * list and a shown list, which start as the same list. getItemCount, onBindViewHolder and the row
 * click handlers all read the shown list, so a row position always indexes it. getFilter builds a
 * new shown list from the full one, swaps it in through publishResults and then refreshes every
 * row. Taps and long presses go to the listener given to the constructor.
 */
package com.zalterio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the select screen: title and artist of each audio file. A tap selects the file, a long
 * press asks to delete it, and the filter keeps the rows whose title, artist or album contains the
 * typed text.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> implements Filterable {

    private static final String LOG_TAG = "AudioListAdapter";
    private Context mContext;
    private List<AudioModel> mAudioList;
    /**
     * Rows currently shown. publishResults replaces this list and the adapter never adds to it or
     * removes from it, so the full list stays intact.
     */
    private List<AudioModel> mFilteredList;
    private AudioListAdapterListener mListener;

    public interface AudioListAdapterListener {
        void onItemSelected(AudioModel item);

        void onItemDeleting(AudioModel item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView artist;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.audio_title);
            artist = (TextView) view.findViewById(R.id.audio_artist);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition indexes the shown list, so the item handed on matches the
                    // row even after a filter has changed the rows.
                    mListener.onItemSelected(mFilteredList.get(getAdapterPosition()));
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mListener.onItemDeleting(mFilteredList.get(getAdapterPosition()));
                    // Returning true consumes the long press, so no tap and no selection follows
                    // it.
                    return true;
                }
            });
        }
    }

    public AudioListAdapter(Context context, List<AudioModel> audioList, AudioListAdapterListener listener) {
        mContext = context;
        mAudioList = audioList;
        mFilteredList = audioList;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.audio_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioModel audioModel = mFilteredList.get(position);
        holder.title.setText(audioModel.getaName());
        holder.artist.setText(audioModel.getaArtist());
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Logger.verbose(LOG_TAG, "performFiltering called with: " + constraint);
                // A null constraint counts as empty. The query is lower-cased once here and each
                // field is lower-cased in contains, so matching ignores case: "drive" matches the
                // title "Night Drive".
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                List<AudioModel> filtered = new ArrayList<>();
                for (AudioModel audioModel : mAudioList) {
                    // An empty query keeps every row; otherwise a match in any one of the three
                    // fields is enough.
                    if (query.isEmpty() || contains(audioModel.getaName(), query)
                            || contains(audioModel.getaArtist(), query) || contains(audioModel.getaAlbum(), query)) {
                        filtered.add(audioModel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering runs off the main thread under Filter, and this method then
                // applies its result. Assigning the new list, rather than changing the old one,
                // leaves the full list unchanged for the next query.
                mFilteredList = (List<AudioModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String text, String query) {
        // A null field never matches, so an entry without an album or artist can still match on
        // its other fields.
        return text != null && text.toLowerCase().contains(query);
    }
}
