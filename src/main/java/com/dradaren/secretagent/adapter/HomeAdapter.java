/*
 * Binds alert cards in a RecyclerView and wires each card's actions to the server through Volley
 * requests queued on MySingleton. Each bind fills the text, badges, like state and type icon from
 * a HomeInfo, then attaches listeners. Tapping the text focuses the alert's map marker through the
 * HomeFragment passed in. The like button posts a like with an optimistic color change that is
 * undone on failure. Share opens a link share dialog, and comment opens a dialog that loads the
 * alert's comments and posts new ones. Listeners are set or cleared on every bind because holders
 * are reused across positions.
 */
package com.dradaren.secretagent.adapter;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dradaren.secretagent.HomeFragment;
import com.dradaren.secretagent.R;
import com.dradaren.secretagent.RequestAPI;
import com.dradaren.secretagent.singleton.MySingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {
	private List<HomeInfo> HomeList;
	private Fragment fragment;
	private FragmentActivity c;
	/**
	 * Shared by every row, not per row: each bind overwrites it with that row's liker flag just
	 * before deciding whether to attach the like listener, and the like callbacks also set it.
	 */
	boolean like = false;
	public HomeAdapter(List<HomeInfo> HomeList, FragmentActivity c,Fragment frag) {
		this.HomeList = HomeList;
		this.c = c;
		fragment = frag ;
	}

	@Override
	public int getItemCount() {
		return HomeList.size();
	}

	@Override
	public void onBindViewHolder(final HomeViewHolder holder, int position) {
		final HomeInfo ci = HomeList.get(position);
		holder.vName.setText(ci.name);
		holder.vPublication.setText(ci.publication);


		// Maps the state code to a label: 1 gives "moyen", 2 "fort", 3 "confirme" and -1 "annule";
		// any other value, including 0, keeps "faible".
		int etat = ci.etat;
		String etats = "faible";

		if(etat==1){
			etats = "moyen";
		}
		else if(etat == 2)
			etats="fort";
		else if(etat == 3)
			etats="confirme";
		else if(etat == -1)
			etats="annule";

		// Every server value goes through htmlText before entering the markup, so characters such
		// as < or & in an address show as text instead of forming tags. text2 is the unescaped
		// plain version used only by the share action.
		String text1 = htmlText(ci.publication) +", <font COLOR='#2196F3'>" + htmlText(ci.adresse) + " </font></br><i> " +  etats +"/"+ htmlText(ci.fix_mobile) + "</i> " + htmlText(ci.description);
		final String text2 = ci.publication +", " + ci.adresse + "  " + etats ;
		holder.vPublication.setText(Html.fromHtml(text1));
		// With a marker, tapping the text opens the marker's info window and asks the HomeFragment
		// to focus it. Without one, the listener is cleared so a recycled holder does not keep the
		// previous alert's action.
		if(ci.marker != null){
			holder.vPublication.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ci.marker.showInfoWindow();
					((HomeFragment) fragment).clickMarker(ci.marker);
				}
			});

		}
		else holder.vPublication.setOnClickListener(null);
		holder.date.setText(ci.date);
		holder.vslogan.setText(ci.slogan);
		// All three badges are made visible first because an earlier bind may have hidden some.
		// The count then hides the extras: 0 hides all three, 1 keeps only the first, 2 hides the
		// third, and 3 or any other value shows all three.
		holder.badge1.setVisibility(View.VISIBLE);
		holder.badge2.setVisibility(View.VISIBLE);
		holder.badge3.setVisibility(View.VISIBLE);
		if(ci.nbBadges==0){
			holder.badge1.setVisibility(View.INVISIBLE);
			holder.badge2.setVisibility(View.INVISIBLE);
			holder.badge3.setVisibility(View.INVISIBLE);
		}
		else if (ci.nbBadges ==1)
		{
			holder.badge2.setVisibility(View.INVISIBLE);
			holder.badge3.setVisibility(View.INVISIBLE);
		}
		else if (ci.nbBadges ==2)
		{
			holder.badge3.setVisibility(View.INVISIBLE);
		}

		// The count is concatenated directly in front of the action_vu string, so 4 likes show as
		// 4 followed by that text with no separator added.
		holder.nblike.setText(ci.nblike + c.getResources().getString(R.string.action_vu));
		if(ci.liker) 
			holder.vue.setTextColor(c.getResources().getColor(R.color.ColorPrimary));
		else 
			holder.vue.setTextColor(c.getResources().getColor(R.color.darkgrey));

		holder.image.setVisibility(View.GONE);
		// The icon is chosen from the publication text by HomeInfo.TypeToImage, which calls equals
		// on it, so publication must not be null here.
		holder.type.setImageBitmap(HomeInfo.TypeToImage(ci.publication,c));

		like = ci.liker;
		// Only alerts not yet liked get a like listener; liked ones get null so a recycled holder
		// cannot send a second like for another alert.
		if(!like)
			holder.vue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Guards against repeated taps before the row is rebound, since the listener
					// stays attached after the first tap sets liker.
					if(ci.liker) return;
					final String url = c.getString(R.string.server) + "web/app_dev.php/v1/like/create";
					final JSONObject request = new JSONObject(); 
					// Optimistic update: the flags and the highlight color change before the
					// request is sent, and the error listener reverts them.
					like = true;
					ci.liker = true;

					holder.vue.setTextColor(c.getResources().getColor(R.color.ColorPrimary));
					try {
						request.put("alertId", ci.id);
						// agentId comes from the "secret" preferences with a fixed fallback. A
						// JSONException here is only printed, and the request is still sent.
						request.put("agentId", c.getSharedPreferences("secret", 0).getString("agentId", "38"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final RequestAPI jsObjRequest = new RequestAPI(c,Request.Method.POST ,url, request, new Response.Listener<JSONObject>() {

						// Success needs no work because the card already shows the like.
						@Override
						public void onResponse(JSONObject response) {


						}

					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure the flags and the grey color are restored. The listener
							// is still attached, so a later tap passes the guard and tries again.
							Toast.makeText(c, error.getMessage(), Toast.LENGTH_LONG).show();
							like = false;
							ci.liker = false;
							holder.vue.setTextColor(c.getResources().getColor(R.color.darkgrey));
						}
					});
					// Initial timeout of 5000 ms with up to 2 retries; with multiplier 1.0, Volley
					// doubles the timeout on each retry: 5000, then 10000, then 20000 ms.
					jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1.0f));
					MySingleton.getInstance(c).addToRequestQueue(jsObjRequest);

				}
			});  
		else holder.vue.setOnClickListener(null);
		
		holder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the share dialog cannot show link content, the tap does nothing, not
					// even the click animation.
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						Animation anim = AnimationUtils.loadAnimation(c, R.anim.textviewclick);
						holder.share.startAnimation(anim);
						ShareLinkContent linkContent = new ShareLinkContent.Builder()
						.setContentTitle(text2)
						.setContentDescription(ci.name + " a diffuse l'alerte " + text2)
						.setContentUrl(Uri.parse("http://maps.google.com/maps?q=loc:"+ci.lat+","+ci.lng))
						.build();

						ShareDialog shareDialog = new ShareDialog(c);
						shareDialog.show(linkContent);
					}
				}

			});
		holder.comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation anim = AnimationUtils.loadAnimation(c, R.anim.textviewclick);
					holder.comment.startAnimation(anim);
					// Each tap builds a new dialog with its own list com. Both the initial load
					// and later posts append to com, and the CommentAdapter reads it directly.
					final Dialog dialog = new Dialog(c);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_comment);
					// Outside touches do not close the dialog; only the cancel text dismisses it.
					dialog.setCanceledOnTouchOutside(false);
					final List<CommentInfo> com = new ArrayList<>();
					final RecyclerView RecyclerCom = (RecyclerView) dialog.findViewById(R.id.commentList);

					TextView cancel = (TextView) dialog.findViewById(R.id.annuler);
					cancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();

							}
						});   
					Button send = (Button) dialog.findViewById(R.id.envoyer);
					send.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Empty input sends nothing; whitespace-only text is still sent.
								if(!(((EditText) dialog.findViewById(R.id.edit))).getText().toString().equals("")){
									final JSONObject request = new JSONObject(); 

									try {
										request.put("alertId", ci.id);
										request.put("agentId", c.getSharedPreferences("secret", 0).getString("agentId", "38"));
										request.put("text", ((EditText) dialog.findViewById(R.id.edit)).getText().toString());
										request.put("username", c.getSharedPreferences("secret", 0).getString("username", "agentx"));

									} catch (JSONException e) {
										e.printStackTrace();
									}

									final String url = c.getString(R.string.server) + "web/app_dev.php/v1/commentaire/create";

									RequestAPI jsObjRequest = new RequestAPI(c,Request.Method.POST, url, request, new Response.Listener<JSONObject>() {

										@Override
										public void onResponse(JSONObject response){

											// This CommentInfo shadows the alert ci. It is built
											// from the values just sent, not from the response,
											// and stamped with the device's current time in the
											// same dd MMM HH:mm form as loaded comments.
											CommentInfo ci = new CommentInfo();
											try {
												ci.username = request.getString("username");
												ci.comment = request.getString("text");
											} catch (JSONException e) {
												e.printStackTrace();
											}		
											SimpleDateFormat d2 = new SimpleDateFormat("dd MMM HH:mm");
											Date convertedDate = new Date();
											String date = d2.format(convertedDate);
											ci.date = date;
											com.add(ci);
											// If the initial load has not yet set an adapter, for
											// example because it failed, the first successful post
											// sets up the list. Otherwise the existing adapter is
											// refreshed, since it reads com directly.
											if(RecyclerCom.getAdapter() == null){
												RecyclerCom.setVisibility(View.VISIBLE);
												RecyclerCom.setHasFixedSize(false);

												LinearLayoutManager llm2 = new LinearLayoutManager(c);
												llm2.setOrientation(LinearLayoutManager.VERTICAL);
												RecyclerCom.setLayoutManager(llm2);
												CommentAdapter ad = new CommentAdapter(com,c);
												RecyclerCom.setAdapter(ad);
											}
											else
												RecyclerCom.getAdapter().notifyDataSetChanged();

											((EditText) dialog.findViewById(R.id.edit)).setText("");			
										}


									},new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											// A failed post does not clear the input, so the typed
											// text can be sent again.
											Toast.makeText(c, c.getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
										}
									});
									jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1.0f));
									MySingleton.getInstance(c).addToRequestQueue(jsObjRequest);

								}

							}
						}); 

					// The dialog appears at once, and the existing comments are filled in when the
					// GET below returns.
					dialog.show();

					String url = c.getString(R.string.server) + "web/app_dev.php/v1/commentaire/"+ci.id+"/show";

					RequestAPI jsObjRequest = new RequestAPI(c,Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response){
							JSONArray comments ;
							try {
								// Expects a comments array whose entries carry username, text and
								// date_heure. A JSONException ends the loop, but the comments
								// parsed so far are still shown below.
								comments = response.getJSONArray("comments");
								for(int i = 0; i < comments.length(); i++) {
									CommentInfo ci = new CommentInfo();
									ci.username = comments.getJSONObject(i).getString("username");
									ci.comment =  comments.getJSONObject(i).getString("text");
									SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									SimpleDateFormat d2 = new SimpleDateFormat("dd MMM HH:mm");
									Date convertedDate = new Date();
									String dateS = comments.getJSONObject(i).getString("date_heure");
									String date = "";
									try {
										// date_heure is parsed as yyyy-MM-dd'T'HH:mm:ss and
										// reformatted as day, short month and time. If parsing
										// fails, the date stays empty rather than dropping the
										// comment.
										convertedDate = d.parse(dateS);
										date = d2.format(convertedDate);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									ci.date = date;
									com.add(ci);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}	

							// A fresh adapter over com is set on each successful load, so a
							// comment posted before the load finished, already in com, stays
							// listed.
							RecyclerCom.setVisibility(View.VISIBLE);
							RecyclerCom.setHasFixedSize(false);
							LinearLayoutManager llm2 = new LinearLayoutManager(c);
							llm2.setOrientation(LinearLayoutManager.VERTICAL);
							RecyclerCom.setLayoutManager(llm2);
							CommentAdapter ad = new CommentAdapter(com,c);
							RecyclerCom.setAdapter(ad);


						}

					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(c, c.getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
						}
					});
					jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1.0f));
					MySingleton.getInstance(c).addToRequestQueue(jsObjRequest);
				}


			});


	}

	/**
	 * String.valueOf turns null into the text null before encoding, so a missing field shows as
	 * that word instead of throwing.
	 */
	private static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	@Override
	public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_home, viewGroup, false);

		return new HomeViewHolder(itemView);
	}

	/**
	 * Static holder that looks up each card view once per inflated layout so binding only sets
	 * values.
	 */
	public static class HomeViewHolder extends RecyclerView.ViewHolder {

		protected TextView vName;
		protected TextView vPublication;
		protected CircleImageView vPhoto;
		protected TextView vslogan;
		protected ImageView badge1;
		protected ImageView badge2;
		protected ImageView badge3;
		protected TextView date;
		protected TextView vue;
		protected TextView share;
		protected TextView comment;
		protected TextView nblike;
		protected ImageView image;
		protected ImageView type;

		public HomeViewHolder(View v) {
			super(v);
            vName =  (TextView) v.findViewById(R.id.txtName2);
            vPublication = (TextView)  v.findViewById(R.id.publication);
            vPhoto = (CircleImageView)  v.findViewById(R.id.circleView2);
            vslogan = (TextView) v.findViewById(R.id.txtSlogan);
            badge1 = (ImageView)  v.findViewById(R.id.badge1_ac);
            badge2 = (ImageView) v.findViewById(R.id.badge2_ac);
            badge3 = (ImageView)  v.findViewById(R.id.badge3_ac);
            date = (TextView)  v.findViewById(R.id.date_ac);
            type = (ImageView) v.findViewById(R.id.type);
            vue = (TextView)  v.findViewById(R.id.vue);
            comment = (TextView)  v.findViewById(R.id.comment);
            image = (ImageView)  v.findViewById(R.id.photoAlert1);
            nblike = (TextView)  v.findViewById(R.id.nblike);
            share = (TextView) v.findViewById(R.id.share);
		}
	}
}
