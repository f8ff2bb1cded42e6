/*
 * Adapts a list of NotifInfo entries to a RecyclerView of card rows. onCreateViewHolder inflates
 * the card layout and the holder looks up its views once, then onBindViewHolder copies the entry
 * at each position into them. The adapter keeps the caller's list reference, not a copy.
 */
package com.dradaren.secretagent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradaren.secretagent.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NotifAdapter
        extends RecyclerView.Adapter<NotifAdapter.NotifViewHolder>{
    private List<NotifInfo> NotifList;

    /**
     * The list must be non-null, since getItemCount and binding call it directly.
     */
    public NotifAdapter(List<NotifInfo> NotifList)
    {
        this.NotifList=NotifList;
    }

    @Override
    public int getItemCount()
    {
        return NotifList.size();
    }

    @Override
    public void onBindViewHolder(NotifViewHolder holder, int position)
    {
        NotifInfo notif= NotifList.get(position);
        holder.vName.setText(notif.name);
        // A null publication shows as empty, and a space is always appended, so null becomes " ".
        holder.vPublication.setText((notif.publication != null ? notif.publication : "")+" ");
    }

    @Override
    public NotifViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View itemView= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_notif,viewGroup,false);
        return new NotifViewHolder(itemView);
    }

    public static class NotifViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView vName;
        protected TextView vPublication;
        protected TextView vAdresse;
        protected CircleImageView vPhoto;

        public NotifViewHolder(View v)
        {
            super(v);
            // Views are found once per holder, so rebinding reuses them without searching again.
            vName=v.findViewById(R.id.txtName2);
            vPublication=v.findViewById(R.id.publication2);
            vPhoto=v.findViewById(R.id.circleView2);

        }
    }
}
