/*
 * Shows posted comments in a RecyclerView, one card per CommentInfo with its username, date and
 * text. The adapter keeps a reference to the caller's list, not a copy. A caller that appends to
 * that list and then calls notifyDataSetChanged therefore sees the new rows, as the comment dialog
 * in HomeAdapter does.
 */
package com.dradaren.secretagent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradaren.secretagent.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.HolderView> {
	List<CommentInfo> comments;
	Context context;
	public CommentAdapter(List<CommentInfo> comments, Context c){
		this.comments = comments;
		context = c;
	}
	/*
	 * Create View.By inflating xml files
	 */
	@Override
	public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_comment, parent, false);
		HolderView pvh = new HolderView(v);
        return pvh;
	}
	/*
	 * Update the View (Holder) when viewing it
	 */
	@Override
	public void onBindViewHolder(HolderView holder, int position) {
		// All three views are set on every bind because holders are reused for other positions and
		// would otherwise keep an earlier comment's text.
		CommentInfo ci = comments.get(position);
		holder.username.setText(ci.username);
		holder.date.setText(ci.date);
		holder.publication.setText(ci.comment);

	}
	@Override
	public int getItemCount() {
		return comments.size();
	}

	public class HolderView extends RecyclerView.ViewHolder{
		protected TextView username;
		protected TextView publication;
		protected TextView date;

		public HolderView(View itemView){
			super(itemView);
			// Looks up the three TextViews once per inflated card so that binding never searches
			// the view tree again.
			username = (TextView) itemView.findViewById(R.id.txtName2);
			publication = (TextView) itemView.findViewById(R.id.publication);
			date = (TextView) itemView.findViewById(R.id.date);
		}
	}

}
