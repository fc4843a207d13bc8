/*
 * Shows a list of news items by binding two parallel lists, titles and descriptions, into rows
 * inflated from the row layout. For the three source keys "legit", "independent" and
 * "completeSports", each description entry is handed to Glide as an image source and the text
 * description is hidden. Any other key shows the description as text and removes the image. Row
 * clicks are passed, with their position, to one static listener shared by all instances.
 */
package com.pelvonix.pelvonix;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder>{
    /**
     * Titles and descriptions are read at the same index, so entry i of each list belongs to the
     * same news item.
     */
    ArrayList<Object> mnewsTitle;
    ArrayList<Object> mnewsDescription;
    /**
     * Chooses the bind mode in onBindViewHolder, either image rows or text rows.
     */
    String mNewsSource;
    Context mContext;

    //parametrised constructor
    public MainAdapter(ArrayList<Object> newsTitle, ArrayList<Object> newsDescription, String newsSource, Context context) {
        mnewsTitle = newsTitle;
        mnewsDescription = newsDescription;
        mNewsSource = newsSource;
        mContext = context;
    }

    //instatiate view holder from layout
    @Override
    public MainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate custom layout
        View entryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
        //return holder instance
        return new ViewHolder(entryView);
    }

    @Override
    public void onBindViewHolder(MainAdapter.ViewHolder holder, int position) {
        try {
            // The three named cases have identical bodies. For example, with "legit" at position 2
            // the title comes from mnewsTitle.get(2) and Glide loads mnewsDescription.get(2) into
            // the image view.
            switch (mNewsSource) {
                case "legit":
                    // Both visibilities are set on every bind because holders are recycled, and a
                    // holder last used as a text row would otherwise keep its description showing.
                    holder.textViewDesc.setVisibility(View.INVISIBLE);
                    holder.imageViewDesc.setVisibility(View.VISIBLE);

                    holder.textViewTitle.setText((String) mnewsTitle.get(position));
                    Glide.with(mContext).load(mnewsDescription.get(position)).into(holder.imageViewDesc);

                    break;
                case "independent":
                    holder.textViewDesc.setVisibility(View.INVISIBLE);
                    holder.imageViewDesc.setVisibility(View.VISIBLE);

                    holder.textViewTitle.setText((String) mnewsTitle.get(position));
                    Glide.with(mContext).load(mnewsDescription.get(position)).into(holder.imageViewDesc);
                    break;
                case "completeSports":
                    holder.textViewDesc.setVisibility(View.INVISIBLE);
                    holder.imageViewDesc.setVisibility(View.VISIBLE);

                    holder.textViewTitle.setText((String) mnewsTitle.get(position));
                    Glide.with(mContext).load(mnewsDescription.get(position)).into(holder.imageViewDesc);
                    break;
                default:
                    holder.textViewDesc.setVisibility(View.VISIBLE);
                    // GONE rather than INVISIBLE, so the image takes no space in text rows.
                    holder.imageViewDesc.setVisibility(View.GONE);

                    holder.textViewTitle.setText((String) mnewsTitle.get(position));
                    holder.textViewDesc.setText((String)mnewsDescription.get(position));
            }
        } catch (Exception e) {
            // Any exception, such as a failed String cast or an index past the end of the
            // description list, is only printed, and the row may keep content from its previous
            // binding.
            e.printStackTrace();
        }
    }

    //return size of newsTitle arraylist, which is equal to the number of news items for this source
    @Override
    public int getItemCount() {
        // The count comes from the titles alone, so the description list needs at least as many
        // entries for every row to bind.
        return mnewsTitle.size();
    }

    //declare ViewHolder class fields
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ConstraintLayout constraintLayout;
        TextView textViewTitle;
        TextView textViewDesc;
        ImageView imageViewDesc;

        public ViewHolder(View itemView) {
            super(itemView);
            // The holder listens for clicks on the whole row, not only on its child views.
            itemView.setOnClickListener(this);

            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewDesc = itemView.findViewById(R.id.textViewDesc);
            imageViewDesc = itemView.findViewById(R.id.imageViewDesc);
            constraintLayout = itemView.findViewById(R.id.constraintLayout);
        }

        //listener for click event
        @Override
        public void onClick(View v) {
            // Clicks are dropped until a listener has been set. getLayoutPosition reports the
            // row's position in the current layout.
            if (mOnEntryClickListener != null)
                mOnEntryClickListener.onEntryClick(v, getLayoutPosition());
        }
    }

    public interface OnEntryClickListener {
        public void onEntryClick (View view, int position);
    }

    /**
     * Static, so every adapter instance reports to the same listener, and each call to the setter
     * replaces the previous one.
     */
    public static OnEntryClickListener mOnEntryClickListener;

    public static void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
        mOnEntryClickListener = onEntryClickListener;
    }
}
