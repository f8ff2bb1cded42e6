/*
 * Builds a drawer-style list with a profile header at position 0, separator rows at positions 1
 * and 5, and icon-and-title rows everywhere else. getItemViewType picks the row type by position
 * alone, and onCreateViewHolder inflates the matching layout. onBindViewHolder then uses the type
 * stored in the holder to fill it. Item rows read the titles and icons arrays at position minus
 * one, so the arrays hold one entry per position after the header, including entries at indexes 0
 * and 4 that fall under separators.
 */
package com.dradaren.secretagent.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.dradaren.secretagent.R;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    Context context;
	private static final int TYPE_HEADER = 0;  
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SEPARATION = 2;
	private String mNavTitles[];
    private int mIcons[];
    private String name;
    private String slogan;
    /**
     * Drawable resource id for the header picture.
     */
    private int profile;
    private int nbBadges;

    


    /**
     * One holder class serves all three row types. Only the views of its own type are looked up
     * and the rest stay null, and Holderid records the type so binding touches only those views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{                 
        TextView textView;                            
        ImageView imageView;                          
        ImageView profile;                       
        TextView Name;
        TextView slogan;
        protected ImageView badge1;
        protected ImageView badge2;
        protected ImageView badge3;
        int Holderid;                                 
        RippleView ripple;                            
        View ligne;
        Context contxt;

        public ViewHolder(View itemView,int ViewType, Context c) {   
            super(itemView);
            contxt = c;
            // Makes the whole row clickable with this holder as its listener; the holder's onClick
            // has an empty body.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
             
            if(ViewType == TYPE_ITEM) {    
                textView = (TextView) itemView.findViewById(R.id.rowText);
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);
                ripple = (RippleView) itemView.findViewById(R.id.ripple);                       
                Holderid = TYPE_ITEM;                                               
            }
            else if(ViewType == TYPE_HEADER){
                Name = (TextView) itemView.findViewById(R.id.name);        
                slogan = (TextView) itemView.findViewById(R.id.slogan);            
                profile = (ImageView) itemView.findViewById(R.id.circleView);
                badge1 = (ImageView)  itemView.findViewById(R.id.badge1_ac);
                badge2 = (ImageView) itemView.findViewById(R.id.badge2_ac);
                badge3 = (ImageView)  itemView.findViewById(R.id.badge3_ac);
                Holderid = TYPE_HEADER;                                                
            }
            else if(ViewType == TYPE_SEPARATION){
                ligne = itemView.findViewById(R.id.sep);
                Holderid = TYPE_SEPARATION;

            }
        } 
         @Override
        public void onClick(View v) {
       }                        
    }    

    /**
     * The header values given here are fallbacks; binding the header prefers what is stored in the
     * "secret" preferences.
     */
    public MyAdapter(String Titles[],int Icons[],String Name,String Slogan,int nb,int Profile, Context passedContext){ 
        mNavTitles = Titles;                  
        mIcons = Icons;                      
        name = Name;                 
        slogan = Slogan;                     
        profile = Profile;
        context = passedContext;  
        nbBadges = nb;                    
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { 
         ViewHolder vhItem = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row,parent,false); 
            vhItem = new ViewHolder(v,viewType, context); 
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header,parent,false);
            vhItem = new ViewHolder(v,viewType,context); 
        } else if (viewType == TYPE_SEPARATION) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.separation,parent,false);
            vhItem = new ViewHolder(v,viewType,context);
        }
        return vhItem; 
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {    
        // Item rows with an empty title are not bound at all. Position 2, the first item after the
        // top separator, gets the orangeclair background and every other item gets white; this is
        // set each time because holders are reused.
        if(holder.Holderid == TYPE_ITEM && !(mNavTitles[position-1].equals(""))) {                                  
            holder.textView.setText(mNavTitles[position-1]); 
            holder.imageView.setImageResource(mIcons[position-1]);
            if(position == 2)
                holder.ripple.setBackground(new ColorDrawable(context.getResources().getColor(R.color.orangeclair)));
            else
                holder.ripple.setBackground(new ColorDrawable(context.getResources().getColor(R.color.white)));
        }
        else if(holder.Holderid == TYPE_HEADER){
                // Reads username, slogan and nbBadges with the current fields as defaults and
                // stores the results back into the fields, so later binds fall back to the last
                // values read.
                SharedPreferences prefs = context.getSharedPreferences("secret", 0);
                name = prefs.getString("username", name);
                slogan = prefs.getString("slogan", slogan);
                nbBadges = prefs.getInt("nbBadges", nbBadges);
	            holder.profile.setImageResource(profile);          
	            holder.Name.setText(""+name);         
	            holder.slogan.setText(""+slogan);
                // Same rule as the alert cards: all three shown first, then 0 hides all, 1 hides
                // the last two, and 2 hides the third.
                holder.badge1.setVisibility(View.VISIBLE);
                holder.badge2.setVisibility(View.VISIBLE);
                holder.badge3.setVisibility(View.VISIBLE);
                if(nbBadges==0){
                    holder.badge1.setVisibility(View.INVISIBLE);
                    holder.badge2.setVisibility(View.INVISIBLE);
                    holder.badge3.setVisibility(View.INVISIBLE);
                }
                else if (nbBadges ==1)
                {
                    holder.badge2.setVisibility(View.INVISIBLE);
                    holder.badge3.setVisibility(View.INVISIBLE);
                }
                else if (nbBadges ==2)
                {
                    holder.badge3.setVisibility(View.INVISIBLE);
                }
           
        }
        else if(holder.Holderid == TYPE_SEPARATION && position == 1)
            {
                // Only the separator at position 1, directly under the header, hides its line; the
                // one at position 5 leaves it as it is.
                holder.ligne.setVisibility(View.INVISIBLE);
        }
	}

    @Override
    public int getItemCount() {
        // One extra row for the header. For example, 8 titles give 9 rows, with items at positions
        // 2, 3, 4, 6, 7 and 8 using titles 1, 2, 3, 5, 6 and 7.
        return mNavTitles.length +1; 
    }


    @Override
    public int getItemViewType(int position) {
        // The header test runs first, so position 0 is never treated as a separator.
        if (isPositionHeader(position)) 
            return TYPE_HEADER;
    if (isPositionSeparation(position)) 
            return TYPE_SEPARATION;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
    private boolean isPositionSeparation(int position){
        return position == 5 || position == 1;
    }

}
