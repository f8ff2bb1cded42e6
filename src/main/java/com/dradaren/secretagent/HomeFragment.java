/*
 * Shows nearby alerts on a Google map with a sliding detail panel. When the map is ready, it posts
 * the stored position and agent id to the alert service, adds one marker per returned alert, and
 * fills a HomeInfo list for the list adapter. A marker click, or a call to clickMarker, finds the
 * alert through the index kept in the marker snippet. It then fills the card with author, badges,
 * state, photo, and like, share and comment actions. These handlers share the alerts array, the
 * map, the like flag and the panel's saved Y position, while static refreshPos methods let other
 * code move the current instance's camera.
 */
package com.dradaren.secretagent;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.Card;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradaren.secretagent.adapter.CommentAdapter;
import com.dradaren.secretagent.adapter.CommentInfo;
import com.dradaren.secretagent.adapter.HomeAdapter;
import com.dradaren.secretagent.adapter.HomeInfo;
import com.dradaren.secretagent.singleton.MySingleton;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity, because the location button casts getActivity() to it and the
 * menu button calls its static openDraw.
 */
public class HomeFragment extends Fragment{

    /**
     * Root of the inflated layout, returned from onCreateView; later callbacks also use its
     * context to build layout managers and comment adapters.
     */
    View rootView;
    /**
     * The panel's Y, recorded when it is expanded, so that collapsing can animate the translation
     * back to it. As a Float field it stays null until the first expand stores a value.
     */
    Float pos;
    /**
     * The detail panel bound to R.id.container. It holds the card, is made visible and slid up on
     * a marker click, and is expanded or collapsed by the arrows and by vertical swipes.
     */
    RelativeLayout container3;
    /**
     * Looked up by the same id as recyclerView, so both fields refer to the same RecyclerView
     * instance.
     */
    RecyclerView container2;
    /**
     * The visibility of arrow and arrow2 doubles as the panel's state: arrow visible means
     * collapsed, and arrow2 visible means expanded. The handlers check these before animating.
     */
    ImageView arrow,arrow2,noti,menu;
    EditText adress;
    MapView mapView;
    /**
     * Static so that the static refreshPos methods can move the camera without an instance. It is
     * null until onMapReady runs, and each new instance overwrites it with its own map.
     */
    private static GoogleMap map ;
    RecyclerView recyclerView;
    /**
     * Array from the last successful alert/show response. Index i here matches the index written
     * into marker i's snippet and the position of the HomeInfo built from it in createList.
     */
    JSONArray alerts;
    Card card;
    /**
     * The most recently created instance, set in onCreateView. refreshPos and refreshPos2 read it
     * to decide whether to act, and the share buttons pass it to ShareDialog.
     */
    static Fragment fragment;
    /**
     * Like state of the alert currently shown in the card. It is reset from the alert's liker
     * value each time the card is filled, and changed by the like click and its request outcome.
     */
    boolean like=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to container, because the fragment manager
        // attaches the returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_home2, container, false);

        container3=(RelativeLayout)rootView.findViewById(R.id.container);
        card=(Card)rootView.findViewById(R.id.card);
        // Records this instance in the static field before any map or network callback can need
        // it.
        fragment=this;

        noti=(ImageView)rootView.findViewById(R.id.notifI);
        // The notification icon swaps the activity's R.id.container content for a NotiFragment and
        // does not add the transaction to the back stack.
        noti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.container,new NotiFragment())
                        .commit();

            }
        });

        // The alert list. Its adapter is set only later in onMapReady, once createList has been
        // started.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.container2);
        // Tells the RecyclerView that adapter content changes don't alter its own size, so it can
        // skip re-measuring itself when items are added.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);


        ButtonFloat fab = (ButtonFloat)rootView.findViewById(R.id.myFAB2);
        // The add button replaces the container content with a new AddAlertFragment, the same way
        // the notification icon does.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AddAlertFragment newFragment = new AddAlertFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.container,newFragment)
                        .commit();

            }
        });

        ButtonFloat fab2 = (ButtonFloat)rootView.findViewById(R.id.mylocation);
        // Asks the hosting MainActivity to refresh the device location. The camera moves only when
        // that code calls back into refreshPos or refreshPos2.
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).updateLoc();

            }
        });

        adress=(EditText)rootView.findViewById(R.id.search_ad);
        // Only the keyboard's search action triggers a geocode search of the typed text and is
        // reported as handled. Returning false for any other action leaves the default editor
        // behaviour in place.
        adress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    HomeFragment.this.performSearch(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // Counts rows in the local AlertNotif table of the private "secret" database to drive the
        // notification badge.
        SQLiteDatabase myDataBase = getActivity().openOrCreateDatabase("secret", Context.MODE_PRIVATE, null);
        Cursor resultSet = myDataBase.rawQuery("Select * from AlertNotif",null);

        TextView badge = (TextView)rootView.findViewById(R.id.badge_n);
        // With zero rows the badge is hidden; otherwise it shows the row count, for example "3"
        // for three rows.
        if(resultSet.getCount()==0){
            badge.setVisibility(View.INVISIBLE);
        }else badge.setText(""+resultSet.getCount());
        // The cursor is closed before the database it reads from.
        resultSet.close();
        myDataBase.close();


        mapView = (MapView) rootView.findViewById(R.id.mapview);

        // Initialises the Maps library, so that the CameraUpdateFactory and
        // BitmapDescriptorFactory calls made later in this class can be used.
        MapsInitializer.initialize(getActivity());
        try {
            // MapView needs its host's onCreate forwarded before use. A failure here is only
            // printed, and setup continues.
            mapView.onCreate(savedInstanceState);
        } catch (Exception e)
        {

            e.printStackTrace();
        }

        // The map arrives asynchronously, so everything that needs a GoogleMap, including loading
        // alerts and placing markers, happens inside this callback.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The callback can arrive after the fragment has left its activity. Returning here
                // avoids every later getActivity() call returning null.
                if (getActivity() == null) return;
                map=googleMap;

                // createList is started only now, because its response handler adds markers to map
                // and needs it set. The list it returns is still empty and is filled when the
                // response arrives; this adapter is the one the handler notifies.
                HomeAdapter ca = new HomeAdapter(createList(5),HomeFragment.this.getActivity(),HomeFragment.this);
                recyclerView.setAdapter(ca);


                // Enables the map toolbar and turns off the built-in my-location layer; the
                // location button above handles positioning instead.
                map.getUiSettings().setMapToolbarEnabled(true);
                map.setMyLocationEnabled(false);

                // Fills the detail card from the clicked marker's alert, wires its like, share and
                // comment actions, then slides the panel into view. clickMarker repeats these
                // steps, so a change here usually belongs there too.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        // MARKER CLIK
                        String[] data = marker.getSnippet().split("\\|");
                        // The snippet is built in createList as "type|date|index". For example,
                        // "T|D|4" selects alerts entry 4, and data[1] supplies the already
                        // formatted date.
                        int pos = Integer.parseInt(data[2]);


                        try {

                            // The entry holds the author fields (username, slogan, badges, liker)
                            // at the top level and the alert itself under "alert".
                            final JSONObject alert=alerts.getJSONObject(pos);
                            final TextView name = (TextView) card.findViewById(R.id.txtName2);
                            name.setText(alert.getString("username"));


                            TextView slogan = (TextView) card.findViewById(R.id.txtSlogan);
                            slogan.setText(alert.getString("slogan"));

                            // All three badge icons are made visible first, then hidden by count.
                            // For example, 1 hides the second and third, 2 hides the third, and 0
                            // hides all three; any other value leaves all three shown.
                            int nbbadge=alert.getInt("badges");
                            card.findViewById(R.id.badge1_ac).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.badge2_ac).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.badge3_ac).setVisibility(View.VISIBLE);
                            if(nbbadge == 0){
                                card.findViewById(R.id.badge1_ac).setVisibility(View.INVISIBLE);
                                card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);

                            }else if(nbbadge == 1){
                                card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
                            }else if(nbbadge == 2){
                                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
                            }

                            // The like label is coloured with the primary colour if this agent has
                            // already liked the alert, and dark grey otherwise.
                            if(alert.getBoolean("liker"))
                            {
                                TextView vu = (TextView) card.findViewById(R.id.vue);
                                vu.setTextColor(getActivity().getResources().getColor(R.color.ColorPrimary));

                            }else {
                                TextView vu = (TextView) card.findViewById(R.id.vue);
                                vu.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
                            }


                            TextView date = (TextView) card.findViewById(R.id.date_ac);
                            date.setText(data[1]);

                            //info ALert
                            int etat =alert.getJSONObject("alert").getInt("etat");
                            // Maps the numeric state to a label: 1 gives moyen, 2 fort, 3
                            // confirme, -1 annule, and any other value, including 0, keeps faible.
                            String etats ="faible";
                            if(etat==1){
                                etats="moyen";
                            }else if(etat==2){
                                etats="fort";
                            }else if(etat==3){
                                etats="confirme";
                            }else if(etat==-1){
                                etats="annule";
                            }

                            TextView numlike = (TextView) card.findViewById(R.id.nblike);
                            // The like count is followed directly by the action_vu string
                            // resource, with no separator added here.
                            numlike.setText(alert.getJSONObject("alert").getInt("nb_like") + getActivity().getResources().getString(R.string.action_vu));

                            String fm;
                            // A fixe_mobile value of 0 gives "fixe"; any other value gives
                            // "mobile".
                            if(alert.getJSONObject("alert").getInt("fixe_mobile") ==0){
                                fm="fixe";
                            }else fm="mobile";

                            // The server strings are HTML-escaped before being wrapped in the font
                            // and italic tags, so Html.fromHtml renders only tags built here. For
                            // type T, address A, state 2, fixe_mobile 0 and description D, this
                            // builds "T, <font COLOR='#2196F3'>A,  </font></br><i> fort/fixe</i>
                            // D".
                            final String text1=TextUtils.htmlEncode(alert.getJSONObject("alert").getString("type"))+ ", " +"<font COLOR='#2196F3'>"+TextUtils.htmlEncode(alert.getJSONObject("alert").getString("adresse"))+ ", " +  " </font></br><i>" +
                                    " "+ etats +"/" + fm + "</i>" +" "+ TextUtils.htmlEncode(alert.getJSONObject("alert").getString("description"))+"";
                            // Unescaped plain-text summary of type, address and state label, used
                            // as the share title and description.
                            final String text2=alert.getJSONObject("alert").getString("type")+ ", " + alert.getJSONObject("alert").getString("adresse")+ ", " +  " "+ " " + etats +"";

                            TextView publication = (TextView) card.findViewById(R.id.publication);
                            publication.setText(Html.fromHtml(text1));

                            ImageView image = (ImageView) card.findViewById(R.id.type);
                            // The type icon is a bitmap chosen by HomeInfo.TypeToImage from the
                            // alert's type string.
                            image.setImageBitmap(HomeInfo.TypeToImage(alert.getJSONObject("alert").getString("type"), getActivity()));


                            JSONObject photo = alert.getJSONObject("alert").getJSONObject("photo");
                            String path = photo.getString("path");

                            // The upload URL nests the file under two-character folders taken from
                            // the path's start. The loop runs while y is less than length minus 5.
                            // For example, "abcd1234.jpg" (length 12) runs for y = 0, 2, 4, 6 and
                            // gives "ab/cd/12/34/abcd1234.jpg". A path of five characters or fewer
                            // gets no folders.
                            if(!path.isEmpty()){
                                String urlImg="";
                                for(int y=0;y<path.length()-5;y=y+2){
                                    urlImg+=path.charAt(y)+""+path.charAt(y+1)+"/";
                                }
                                urlImg+=path;
                                String path2 =getString(R.string.server) + "src/uploads/" + urlImg ;
                                // Makes the photo view visible and loads the image into it
                                // asynchronously.
                                showPhoto(path2);

                            }else {

                                ImageView photoAlert =(ImageView)card.findViewById(R.id.photoAlert1);
                                // With no photo, the view is removed from layout entirely, so an
                                // image left from a previously shown alert does not remain.
                                photoAlert.setVisibility(View.GONE);
                            }

                            // The card views are reused for every alert, so the flag must be reset
                            // here before the listener below reads it.
                            like=alert.getBoolean("liker");
                            // Unliked alerts get a fresh like handler. For liked alerts the
                            // listener is cleared, so a handler set for an earlier alert can't
                            // fire for this one.
                            if(!like){
                                TextView vue=(TextView)card.findViewById(R.id.vue);
                                vue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ignores further taps once a like has been sent or is in
                                        // flight.
                                        if(like) return;
                                        String url = getString(R.string.server) + "web/app_dev.php/v1/like/create";
                                        JSONObject request = new JSONObject();

                                        // The like is shown immediately, before the request
                                        // completes. The error handler below reverts both the flag
                                        // and the colour.
                                        like=true;
                                        ((TextView)card.findViewById(R.id.vue)).setTextColor(getActivity().getResources().getColor(R.color.ColorPrimary));


                                        try {
                                            request.put("alertId", alert.getJSONObject("alert").getInt("id_alert"));
                                            // The agent id is read as a string from the "secret"
                                            // preferences, falling back to the built-in default
                                            // when none is stored.
                                            request.put("agentId",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("agentId", "38"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                                                Request.Method.POST,
                                                url,
                                                request,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        // The success handler only confirms the optimistic
                                                        // state; the response body is not read.
                                                        like=true;
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // A failed request clears the flag, so a later tap
                                                        // can try again.
                                                        like=false;
                                                        ((TextView)card.findViewById(R.id.vue)).setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
                                                    }
                                                }
                                        );
                                        // In Volley a backoff multiplier of 1 doubles the timeout
                                        // on each retry, so the three attempts wait up to 5, 10
                                        // and 20 seconds before the error listener runs.
                                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                                5000, //inial timeout
                                                2, //number of retry
                                                1)); //back off multiplier
                                        // Requests go through the app-wide Volley queue held by
                                        // MySingleton, so they outlive this click handler.
                                        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);


                                    }
                                });

                            }else card.findViewById(R.id.vue).setOnClickListener(null);

                            TextView share=(TextView)card.findViewById(R.id.share);
                            // Sharing posts the alert summary and a map link built from the
                            // marker's position through the Facebook share dialog.
                            share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.textviewclick);
                                    card.findViewById(R.id.share).startAnimation(anim);


                                    // If the share dialog cannot show link content, the tap only
                                    // plays the click animation.
                                    if(ShareDialog.canShow(ShareLinkContent.class))
                                    {
                                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                                .setContentTitle(text2)
                                                .setContentDescription(
                                                        name.getText().toString() + " a diffuse l'alerte " + text2)

                                                .setContentUrl(Uri.parse("http://maps.google.com/maps?q=loc:"+marker.getPosition().latitude+","+marker.getPosition().longitude))
                                                .build();
                                        // ShareDialog is given the static fragment field, which
                                        // holds the most recently created instance.
                                        ShareDialog shareDialog = new ShareDialog(fragment);
                                        shareDialog.show(linkContent);

                                    }


                                }
                            });

                            TextView comment=(TextView)card.findViewById(R.id.comment);
                            // Opens a comment dialog. It loads existing comments with a GET and
                            // lets the agent post new ones with a POST, with both requests feeding
                            // the same list.
                            comment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.textviewclick);
                                    card.findViewById(R.id.comment).startAnimation(anim);


                                    // A new dialog is built on each tap, so its list and views
                                    // start empty every time.
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_comment);
                                    // Touches outside the dialog don't close it; the annuler
                                    // button dismisses it.
                                    dialog.setCanceledOnTouchOutside(false);

                                    // Shared by the load handler and the send handler; comments
                                    // from both are appended in the order their responses arrive.
                                    final List<CommentInfo> com = new ArrayList<CommentInfo>();
                                    final RecyclerView RecyclerCom = (RecyclerView)dialog.findViewById(R.id.commentList);

                                    TextView annuler=(TextView)dialog.findViewById(R.id.annuler);
                                    annuler.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    Button envoyer=(Button)dialog.findViewById(R.id.envoyer);
                                    envoyer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // An empty field sends nothing. Text made only of
                                            // spaces is not equal to "" and is still sent.
                                            if(!((EditText)dialog.findViewById(R.id.edit)).getText().toString().equals("")){

                                                // Final so the success handler can rebuild the
                                                // posted comment from this object without waiting on
                                                // the server's reply.
                                                final JSONObject request = new JSONObject();

                                                try {
                                                    request.put("alertId", alert.getJSONObject("alert").getInt("id_alert"));
                                                    request.put("agentId",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("agentId", "38"));
                                                    request.put("text",((EditText)dialog.findViewById(R.id.edit)).getText().toString());
                                                    request.put("username",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("username", "agentx"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                                String url = getString(R.string.server) + "web/app_dev.php/v1/commentaire/create";

                                                RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                                                        Request.Method.POST,
                                                        url,
                                                        request,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {

                                                                // The new comment is shown from the values sent, not
                                                                // from the response body.
                                                                CommentInfo ci = new CommentInfo();
                                                                try {
                                                                    ci.username=request.getString("username");
                                                                    ci.comment=request.getString("text");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                // The posted comment is stamped with the device's
                                                                // current time in the same "dd MMM HH:mm" form as
                                                                // loaded comments.
                                                                SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd MMM HH:mm");
                                                                Date convertedDate = new Date();

                                                                String result = dateFormatResult.format(convertedDate);
                                                                ci.date=result;
                                                                com.add(ci);
                                                                // If the send finishes before the initial load, no
                                                                // adapter exists yet, so one is created here over
                                                                // the shared list.
                                                                if (RecyclerCom.getAdapter() == null) {
                                                                    RecyclerCom.setVisibility(View.VISIBLE);
                                                                    RecyclerCom.setHasFixedSize(false);
                                                                    LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
                                                                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                                                                    RecyclerCom.setLayoutManager(llm);
                                                                    CommentAdapter ad = new CommentAdapter(com, rootView.getContext());
                                                                    RecyclerCom.setAdapter(ad);
                                                                } else {
                                                                    // Otherwise the existing adapter already wraps the
                                                                    // shared list and only needs a refresh.
                                                                    RecyclerCom.getAdapter().notifyDataSetChanged();
                                                                }

                                                                ((EditText)dialog.findViewById(R.id.edit)).setText("");
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // A send failure shows the no-connection toast and
                                                                // keeps the typed text in the field.
                                                                Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                );
                                                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                                        5000, //inial timeout
                                                        2, //number of retry
                                                        1)); //back off multiplier
                                                MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

                                            }

                                        }
                                    });

                                    // The dialog is shown before the comment load starts, so it
                                    // appears at once and the list fills in when the response
                                    // arrives.
                                    dialog.show();

                                    // If the alert id can't be read, 0 is used in the URL instead.
                                    int id = 0;
                                    try {
                                        id = alert.getJSONObject("alert").getInt("id_alert");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The alert id is a path segment, for example id 12 gives
                                    // ".../commentaire/12/show".
                                    String url = getString(R.string.server) + "web/app_dev.php/v1/commentaire/" + id + "/show";

                                    RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                                            Request.Method.GET,
                                            url,
                                            null,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    try {
                                                        // Each element must carry username, text and
                                                        // date_heure. A missing key stops the loop, and the
                                                        // comments read so far are still shown.
                                                        JSONArray comment = response.getJSONArray("comments");

                                                        for (int i = 0; i < comment.length(); i++) {
                                                            CommentInfo ci = new CommentInfo();
                                                            ci.username = comment.getJSONObject(i).getString("username");
                                                            ci.comment = comment.getJSONObject(i).getString("text");

                                                            // Server times such as "yyyy-MM-dd'T'HH:mm:ss" are
                                                            // reformatted to "dd MMM HH:mm"; new formatters are
                                                            // built for each comment.
                                                            SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                            SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd MMM HH:mm");
                                                            Date convertedDate = new Date();

                                                            String dateS = comment.getJSONObject(i).getString("date_heure");
                                                            String result ="";
                                                            try {
                                                                // A date that doesn't match the source pattern
                                                                // leaves the shown date empty and keeps the comment.
                                                                convertedDate = dateFormatSource.parse(dateS);

                                                                result = dateFormatResult.format(convertedDate);
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            ci.date=result;
                                                            com.add(ci);
                                                        }

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // A new adapter over the shared list replaces any
                                                    // created by an earlier send, so sent comments
                                                    // already in the list stay visible.
                                                    RecyclerCom.setVisibility(View.VISIBLE);
                                                    RecyclerCom.setHasFixedSize(false);
                                                    LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
                                                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                                                    RecyclerCom.setLayoutManager(llm);
                                                    CommentAdapter ad = new CommentAdapter(com, rootView.getContext());
                                                    RecyclerCom.setAdapter(ad);

                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                            5000, //inial timeout
                                            2, //number of retry
                                            1)); //back off multiplier
                                    MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

                                }
                            });



                        } catch (JSONException e) {
                            // Any missing or mistyped JSON field stops the card filling at that
                            // point, but the panel is still shown below with whatever was set.
                            Log.e("erreurinfo", e.getMessage());
                            e.printStackTrace();
                        }
                        //fin info

                        container3.setVisibility(View.VISIBLE);

                        // Returning false keeps the map's default marker behaviour, which centres
                        // the camera on the marker and opens its info window.
                        Animation slide_up = AnimationUtils.loadAnimation(getContext(),  R.anim.slide_up2);
                        container3.startAnimation(slide_up);
                        return false;
                    }
                });

                // Placeholder adapter that shows the window_map layout without data. createList
                // replaces it with one that fills title, type, date and image.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    public View getInfoWindow(Marker arg0) {
                        // Returning null from getInfoWindow makes the map use its default window
                        // frame around the view from getInfoContents.
                        return null;
                    }

                    public View getInfoContents(Marker arg0) {

                        View v = getActivity().getLayoutInflater().inflate(R.layout.window_map, null);

                        return v;
                    }
                });
                // Position is stored in preferences as strings, defaulting to "0". Double.valueOf
                // throws NumberFormatException if a stored value isn't numeric.
                Double lat = Double.valueOf(getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("lat", "0"));
                Double lng = Double.valueOf(getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("lng", "0"));
                // Zoom level 15 is used for position updates here and in refreshPos, refreshPos2
                // and clickMarker; searches use 17.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);
                map.animateCamera(cameraUpdate);

            }
        });



        // Because this is the same view as recyclerView, this layout manager replaces the one set
        // earlier.
        container2= (RecyclerView)rootView.findViewById(R.id.container2);
        container2.setHasFixedSize(true);
        LinearLayoutManager llm1 = new LinearLayoutManager(rootView.getContext());
        llm1.setOrientation(LinearLayoutManager.VERTICAL);
        container2.setLayoutManager(llm1);

        menu = (ImageView)rootView.findViewById(R.id.button_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu button opens the navigation drawer through MainActivity's static
                // method.
                MainActivity.openDraw();

            }
        });

        arrow=(ImageView)rootView.findViewById(R.id.arrowup);
        arrow2=(ImageView)rootView.findViewById(R.id.arrowdown);
        // Expands the panel to fill the screen. It runs only while arrow is visible, which means
        // the panel is currently collapsed.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int visibility=arrow.getVisibility();
                if(visibility ==View.VISIBLE){

                    // Remembers where the panel sat before expanding, so the collapse can slide it
                    // back to this Y.
                    pos=container3.getY();
                    arrow2.setVisibility(View.VISIBLE);

                    // Full-size layout params are applied after the animations start, so the panel
                    // fills its parent once it has moved up.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // ArgbEvaluator blends the colour channel by channel, from a partly
                    // transparent white to opaque white, over one second.
                    ObjectAnimator objectAnimator2  = ObjectAnimator.ofInt(container3, "backgroundColor", 0xc0ffffff, 0xffffffff);
                    objectAnimator2.setDuration(1000);
                    objectAnimator2.setEvaluator(new ArgbEvaluator());
                    objectAnimator2.start();

                    // Slides the panel from its current Y to a translation of 0 over one second.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(container3, "translationY", container3.getY(), 0);
                    objectAnimator.setDuration(1000);
                    objectAnimator.setEvaluator(new FloatEvaluator());
                    objectAnimator.start();

                    // Cross-fades the arrows: the up arrow fades out and the down arrow fades in,
                    // each over one second.
                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(arrow, View.ALPHA,1,0);
                    objectAnimator3.setDuration(1000);
                    objectAnimator3.setEvaluator(new FloatEvaluator());
                    objectAnimator3.start();

                    ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(arrow2, View.ALPHA,0,1);
                    objectAnimator4.setDuration(1000);
                    objectAnimator4.setEvaluator(new FloatEvaluator());
                    objectAnimator4.start();

                    container3.setLayoutParams(lp);

                    // Hiding arrow marks the expanded state and blocks a second expand until the
                    // panel is collapsed.
                    arrow.setVisibility(View.INVISIBLE);
                }

            }
        });
        // Collapses the panel. It runs only while arrow2 is visible, which means the panel is
        // expanded.
        arrow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int visibility=arrow2.getVisibility();
                if(visibility ==View.VISIBLE){

                    // Animates the translation from 0 back to the Y saved at expand; the full-size
                    // layout params set by expand are kept.
                    ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(container3, "translationY",0, pos);
                    objectAnimator2.setDuration(1000);
                    objectAnimator2.setEvaluator(new FloatEvaluator());
                    objectAnimator2.start();

                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(arrow2, View.ALPHA,1,0);
                    objectAnimator3.setDuration(1000);
                    objectAnimator3.setEvaluator(new FloatEvaluator());
                    objectAnimator3.start();

                    ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(arrow, View.ALPHA,0,1);
                    objectAnimator4.setDuration(1000);
                    objectAnimator4.setEvaluator(new FloatEvaluator());
                    objectAnimator4.start();

                    // Restores the collapsed state markers, so the next expand is allowed.
                    arrow2.setVisibility(View.INVISIBLE);
                    arrow.setVisibility(View.VISIBLE);
                }


            }
        });
        // Vertical swipes on the panel do the same as the arrows: a swipe up expands it and a
        // swipe down collapses it, under the same visibility checks.
        container3.setOnTouchListener(new OnSwipeTouchListener(getContext()){

            @Override
            public void onSwipeTop() {


                int visibility=arrow.getVisibility();
                if(visibility ==View.VISIBLE){

                    // Same saved position as the arrow expand, so either gesture can undo the
                    // other.
                    pos=container3.getY();
                    arrow2.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    ObjectAnimator objectAnimator2  = ObjectAnimator.ofInt(container3, "backgroundColor", 0xc0ffffff, 0xffffffff);
                    objectAnimator2.setDuration(1000);
                    objectAnimator2.setEvaluator(new ArgbEvaluator());
                    objectAnimator2.start();

                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(container3, "translationY", container3.getY(), 0);
                    objectAnimator.setDuration(1000);
                    objectAnimator.setEvaluator(new FloatEvaluator());
                    objectAnimator.start();

                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(arrow, View.ALPHA,1,0);
                    objectAnimator3.setDuration(1000);
                    objectAnimator3.setEvaluator(new FloatEvaluator());
                    objectAnimator3.start();

                    ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(arrow2, View.ALPHA,0,1);
                    objectAnimator4.setDuration(1000);
                    objectAnimator4.setEvaluator(new FloatEvaluator());
                    objectAnimator4.start();

                    container3.setLayoutParams(lp);

                    arrow.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onSwipeBottom() {
                // The base swipe-down handler runs before the collapse steps below.
                super.onSwipeBottom();

                int visibility=arrow2.getVisibility();
                if(visibility ==View.VISIBLE){

                    ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(container3, "translationY",0, pos);
                    objectAnimator2.setDuration(1000);
                    objectAnimator2.setEvaluator(new FloatEvaluator());
                    objectAnimator2.start();

                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(arrow2, View.ALPHA,1,0);
                    objectAnimator3.setDuration(1000);
                    objectAnimator3.setEvaluator(new FloatEvaluator());
                    objectAnimator3.start();

                    ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(arrow, View.ALPHA,0,1);
                    objectAnimator4.setDuration(1000);
                    objectAnimator4.setEvaluator(new FloatEvaluator());
                    objectAnimator4.start();

                    arrow2.setVisibility(View.INVISIBLE);
                    arrow.setVisibility(View.VISIBLE);
                }

            }
        });

        return rootView;
    }


    /**
     * Returns a list that is empty at first and is filled in the background. One POST to
     * alert/show sends the stored position and agent id. Each returned alert gets a marker and a
     * HomeInfo entry, and the list adapter is then notified. The size argument is not used.
     */
    private List<HomeInfo> createList(int size) {

        // Final so the response and image callbacks can add to and read the list that was already
        // handed to the adapter.
        final List<HomeInfo> result = new ArrayList<HomeInfo>();
        String url = getString(R.string.server) + "web/app_dev.php/v1/alert/show";

        JSONObject request = new JSONObject();
        try {
            // Latitude, longitude and agent id are sent as the strings stored in preferences, not
            // as numbers.
            request.put("lat", getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("lat", "0") );
            request.put("lng", getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("lng", "0"));
            request.put("agentId", getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("agentId", "38"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                Request.Method.POST,
                url,
                request,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment has left its activity; in
                        // that case it is dropped without touching the map or list.
                        if (getActivity() == null) return;

                        try {

                            // The server sends the string "not found" when there are no alerts.
                            // getString turns an array into its text, so a real list falls through
                            // to the else branch.
                            if(response.getString("alerts").equals("not found"))
                            {

                                Toast.makeText(HomeFragment.this.getContext(), HomeFragment.this.getResources().getString(R.string.toast_noalert), Toast.LENGTH_LONG).show();

                            }else {

                                // Saved for later marker clicks, which look entries up by the
                                // index written into each snippet.
                                alerts=response.getJSONArray("alerts");
                                for (int i = 0; i < alerts.length(); i++) {

                                    JSONObject alert = alerts.getJSONObject(i).getJSONObject("alert");

                                    // Coordinates come from the "lattitude" and "longitude" keys
                                    // of the inner alert object.
                                    LatLng pos = new LatLng(alert.getDouble("lattitude"), alert.getDouble("longitude"));

                                    JSONObject photo = alerts.getJSONObject(i).getJSONObject("alert").getJSONObject("photo");
                                    String path = photo.getString("path");

                                    Marker TP;

                                    BitmapDescriptor bitmap;

                                    // Marker icon by state: -1 canceled, 1 moderate, 2 high, 3
                                    // confirmed, and anything else low, matching the labels in the
                                    // card.
                                    if (alert.getInt("etat") == -1) {
                                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.canceled);
                                    } else if (alert.getInt("etat") == 1) {
                                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.moderate);
                                    } else if (alert.getInt("etat") == 2) {
                                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.high);
                                    } else if (alert.getInt("etat") == 3) {
                                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.confirmed);
                                    } else {
                                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.low);
                                    }

                                    SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd MMM HH:mm");
                                    Date convertedDate = new Date();

                                    // If the date can't be parsed, the snippet and the HomeInfo
                                    // get an empty date, and the alert is still added.
                                    String dateS = alert.getString("date_heure");
                                    String date = "";
                                    try {
                                        convertedDate = dateFormatSource.parse(dateS);

                                        date = dateFormatResult.format(convertedDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Log.e("ereurparse", e.getMessage());
                                    }

                                    // Final so the image callback below can set its bitmap once
                                    // the download finishes.
                                    final HomeInfo ci = new HomeInfo();

                                    // Same two-character folder layout as the card photo, for
                                    // example "abcd1234.jpg" becomes "ab/cd/12/34/abcd1234.jpg".
                                    if (!path.isEmpty()) {
                                        String urlImg = "";
                                        for (int y = 0; y < path.length() - 5; y = y + 2) {
                                            urlImg += path.charAt(y) + "" + path.charAt(y + 1) + "/";
                                        }
                                        urlImg += path;
                                        String path2 = getString(R.string.server) + "src/uploads/" + urlImg;

                                        // The photo is requested at 150 by 150 pixels at most.
                                        // Until it arrives, or if the download fails, ci.image
                                        // stays unset, and the info window shows no image.
                                        ImageRequest request = new ImageRequest(path2, new Response.Listener<Bitmap>() {

                                            public void onResponse(Bitmap bitmap) {
                                                ci.image = bitmap;
                                            }
                                        }, 150, 150, null,
                                                new Response.ErrorListener() {

                                                    public void onErrorResponse(VolleyError error) {
                                                    }
                                                });

                                        request.setRetryPolicy(new DefaultRetryPolicy(
                                                5000, //inial timeout
                                                2, //number of retry
                                                1)); //back off multiplier
                                        MySingleton.getInstance(getActivity()).addToRequestQueue(request);
                                    }

                                    // The snippet packs type, formatted date and array index
                                    // separated by "|". The marker click and the info window split
                                    // on that character to get each part back.
                                    TP = map.addMarker(new MarkerOptions().position(pos)
                                            .title(alerts.getJSONObject(i).getString("username"))
                                            .icon(bitmap)
                                            .snippet(alert.getString("type") + "|" + date+"|"+i));

                                    // Installed once per alert; each call replaces the previous
                                    // adapter. The last one set serves every marker.
                                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                        public View getInfoWindow(Marker arg0) {
                                            return null;
                                        }

                                        public View getInfoContents(Marker marker) {

                                            View v = getActivity().getLayoutInflater().inflate(R.layout.window_map, null);

                                            TextView tvt = (TextView) v.findViewById(R.id.title);
                                            tvt.setText(marker.getTitle());

                                            TextView tvs = (TextView) v.findViewById(R.id.snippet);

                                            String[] data = marker.getSnippet().split("\\|");

                                            tvs.setText(data[0]);

                                            TextView tvd = (TextView) v.findViewById(R.id.date);

                                            tvd.setText(data[1]);

                                            ImageView image =(ImageView)v.findViewById(R.id.image);
                                            // The snippet index also indexes result, because entry
                                            // i is added in the same loop iteration as marker i.
                                            image.setImageBitmap(result.get(Integer.parseInt(data[2])).image);
                                            return v;
                                        }
                                    });

                                    // Author fields come from the outer array entry, and alert
                                    // details come from the inner "alert" object.
                                    ci.name = alerts.getJSONObject(i).getString("username");
                                    ci.slogan = alerts.getJSONObject(i).getString("slogan");
                                    ci.nbBadges = alerts.getJSONObject(i).getInt("badges");
                                    ci.publication = alert.getString("type");
                                    ci.adresse = alert.getString("adresse");
                                    ci.date = date;
                                    ci.etat = alert.getInt("etat");
                                    ci.id = alert.getInt("id_alert");
                                    ci.liker = alerts.getJSONObject(i).getBoolean("liker");
                                    ci.nblike = alert.getInt("nb_like");
                                    ci.lat = pos.latitude;
                                    ci.lng = pos.longitude;
                                    ci.description = alert.getString("description");

                                    if (alert.getInt("fixe_mobile") == 0) {
                                        ci.fix_mobile = "fixe";
                                    } else ci.fix_mobile = "mobile";

                                    // Keeping the marker lets the list side pass it back to
                                    // clickMarker or move to it.
                                    ci.marker = TP;
                                    result.add(ci);


                                }
                                // Refreshes the adapter created in onMapReady, which wraps this
                                // same result list.
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // A network or server failure shows the toast_failpos message and adds no
                        // markers.
                        Toast.makeText(HomeFragment.this.getContext(),  HomeFragment.this.getResources().getString(R.string.toast_failpos), Toast.LENGTH_LONG).show();

                    }
                }
        );
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000, //inial timeout
                2, //number of retry
                1)); //back off multiplier
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

        // Returned before the request completes, so callers receive an empty list.
        return result;
    }

    // Shows the card's photo view and loads the alert's photo into it.
    private void showPhoto(String url) {
        // The view is made visible before the download, so a bitmap from an earlier alert can show
        // until the new one arrives.
        final ImageView photoAlert1 = (ImageView) card.findViewById(R.id.photoAlert1);
        photoAlert1.setVisibility(View.VISIBLE);
        // No error listener is given; if the download fails, the view keeps whatever image it
        // already had.
        MySingleton.getInstance(getActivity()).addToRequestQueue(new ImageRequest(url, new Response.Listener<Bitmap>() {
            public void onResponse(Bitmap bitmap) {
                photoAlert1.setImageBitmap(bitmap);
            }
        }, 150, 150, null, null));
    }

    /**
     * Geocodes the typed text and moves the camera there at zoom 17, or shows the no-connection
     * toast when nothing is found.
     */
    private void performSearch(String query) {

        List<Address> addresses = new ArrayList<>();
        try {
            // Only the first match is asked for. An IOException leaves the empty list in place,
            // which leads to the toast.
            addresses = new Geocoder(getContext()).getFromLocationName(query, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!addresses.isEmpty()) {
            Address address = addresses.get(0);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 17);
            map.animateCamera(cameraUpdate);

        }else {

            Toast.makeText(getContext(), HomeFragment.this.getResources().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onResume()
    {
        // MapView needs its host's lifecycle calls forwarded; resume is passed on here before the
        // fragment's own.
        mapView.onResume();
        super.onResume();
    }
    @Override
    public void onPause() {
        // Pause reaches the map before the fragment's own pause.
        mapView.onPause();
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
        // The map is destroyed after the fragment's own onDestroy.
        mapView.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal so the map can release caches.
        mapView.onLowMemory();
    }


    /**
     * Moves the current instance's camera to the stored position at zoom 15. It does nothing when
     * no instance exists, when that instance is not visible, or when the map is not ready.
     */
    static public void refreshPos(Context c){
        if(fragment !=null) {
                if (fragment.isVisible()) {

                    // Reads position from the preferences of the given context, with the same "0"
                    // defaults and number parsing as onMapReady.
                    Double lat = Double.valueOf(c.getSharedPreferences("secret", c.MODE_PRIVATE).getString("lat", "0"));
                    Double lng = Double.valueOf(c.getSharedPreferences("secret", c.MODE_PRIVATE).getString("lng", "0"));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);

                    if (map != null) {
                        map.animateCamera(cameraUpdate);
                    }


                }
        }
    }

    /**
     * Moves the camera to the given coordinates at zoom 15. Unlike refreshPos, it does not check
     * whether the fragment is visible, only that an instance and a map exist.
     */
    static public void refreshPos2(double lat,double lng){
        if(fragment !=null) {

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);
                    if (map != null) {
                        map.animateCamera(cameraUpdate);
                    }

        }
    }

    /**
     * Shows the card for a marker chosen outside the map. It first collapses the panel with fast
     * 100 ms animations, then centres the camera on the marker, then fills the card the same way
     * as the marker click listener.
     */
    public void clickMarker(final Marker marker){

        // Collapses from a translation of 0 to the Y saved by the last expand, whatever state the
        // panel is currently in.
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(container3, "translationY",0, pos);
        objectAnimator2.setDuration(100);
        objectAnimator2.setEvaluator(new FloatEvaluator());
        objectAnimator2.start();

        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(arrow2, View.ALPHA,1,0);
        objectAnimator3.setDuration(100);
        objectAnimator3.setEvaluator(new FloatEvaluator());
        objectAnimator3.start();

        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(arrow, View.ALPHA,0,1);
        objectAnimator4.setDuration(100);
        objectAnimator4.setEvaluator(new FloatEvaluator());
        objectAnimator4.start();

        // Marks the panel as collapsed so the expand arrow and swipe-up work again afterwards.
        arrow2.setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.VISIBLE);

        // Centres on the marker at zoom 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15);
        map.animateCamera(cameraUpdate);


        String[] data = marker.getSnippet().split("\\|");
        // This local pos shadows the field, so the earlier collapse uses the saved Y and this
        // index comes from the snippet.
        int pos = Integer.parseInt(data[2]);


        try {

            final JSONObject alert =alerts.getJSONObject(pos);
            final TextView name = (TextView) card.findViewById(R.id.txtName2);
            name.setText(alert.getString("username"));


            TextView slogan = (TextView) card.findViewById(R.id.txtSlogan);
            slogan.setText(alert.getString("slogan"));

            // Same badge rule as the click listener: all three are shown, then hidden down to the
            // count when it is 0, 1 or 2.
            int nbbadge=alert.getInt("badges");
            card.findViewById(R.id.badge1_ac).setVisibility(View.VISIBLE);
            card.findViewById(R.id.badge2_ac).setVisibility(View.VISIBLE);
            card.findViewById(R.id.badge3_ac).setVisibility(View.VISIBLE);
            if(nbbadge == 0){
                card.findViewById(R.id.badge1_ac).setVisibility(View.INVISIBLE);
                card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);

            }else if(nbbadge == 1){
                card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
            }else if(nbbadge == 2){
                card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
            }

            if(alert.getBoolean("liker"))
            {
                TextView vu = (TextView) card.findViewById(R.id.vue);
                vu.setTextColor(getActivity().getResources().getColor(R.color.ColorPrimary));

            }else {
                TextView vu = (TextView) card.findViewById(R.id.vue);
                vu.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
            }


            TextView date = (TextView) card.findViewById(R.id.date_ac);
            date.setText(data[1]);

            //info ALert
            int etat =alert.getJSONObject("alert").getInt("etat");
            // Same state labels as the marker click; any value other than 1, 2, 3 or -1 reads
            // faible.
            String etats ="faible";
            if(etat==1){
                etats="moyen";
            }else if(etat==2){
                etats="fort";
            }else if(etat==3){
                etats="confirme";
            }else if(etat==-1){
                etats="annule";
            }

            TextView numlike = (TextView) card.findViewById(R.id.nblike);
            numlike.setText(alert.getJSONObject("alert").getInt("nb_like") + getActivity().getResources().getString(R.string.action_vu));

            String fm;
            if(alert.getJSONObject("alert").getInt("fixe_mobile") ==0){
                fm="fixe";
            }else fm="mobile";

            // Escaped server text wrapped in colour and italic tags, built the same way as in the
            // marker click listener.
            final String text1=TextUtils.htmlEncode(alert.getJSONObject("alert").getString("type"))+ ", " +"<font COLOR='#2196F3'>"+TextUtils.htmlEncode(alert.getJSONObject("alert").getString("adresse"))+ ", " +  " </font></br><i>" +
                     " "+ etats +"/" + fm + "</i>" +" "+ TextUtils.htmlEncode(alert.getJSONObject("alert").getString("description"))+"";

            final String text2=alert.getJSONObject("alert").getString("type")+ ", " + alert.getJSONObject("alert").getString("adresse")+ ", " +  " "+ " " + etats +"";
            TextView publication = (TextView) card.findViewById(R.id.publication);
            publication.setText(Html.fromHtml(text1));

            ImageView image = (ImageView) card.findViewById(R.id.type);
            image.setImageBitmap(HomeInfo.TypeToImage(alert.getJSONObject("alert").getString("type"), getActivity()));


            JSONObject photo = alert.getJSONObject("alert").getJSONObject("photo");
            String path = photo.getString("path");

            // With a photo, the URL gets the two-character folder prefix and the image loads;
            // without one, the view is removed from layout.
            if(!path.isEmpty()){
                String urlImg="";
                for(int y=0;y<path.length()-5;y=y+2){
                    urlImg+=path.charAt(y)+""+path.charAt(y+1)+"/";
                }
                urlImg+=path;
                String path2 =getString(R.string.server) + "src/uploads/" + urlImg ;
                showPhoto(path2);

            }else {

                ImageView photoAlert =(ImageView)card.findViewById(R.id.photoAlert1);
                photoAlert.setVisibility(View.GONE);

            }


            // Resets the shared like flag for this alert before the like listener is attached or
            // cleared below.
            like=alert.getBoolean("liker");
            if(!like){
                TextView vue=(TextView)card.findViewById(R.id.vue);
                vue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while a like request is pending, or after it succeeded, does
                        // nothing.
                        if(like) return;
                        String url = getString(R.string.server) + "web/app_dev.php/v1/like/create";
                        JSONObject request = new JSONObject();

                        like=true;
                        ((TextView)card.findViewById(R.id.vue)).setTextColor(getActivity().getResources().getColor(R.color.ColorPrimary));


                        try {
                            request.put("alertId", alert.getJSONObject("alert").getInt("id_alert"));
                            request.put("agentId",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("agentId", "38"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                                Request.Method.POST,
                                url,
                                request,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        like=true;
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed like reverts to the unliked colour and allows
                                        // another attempt.
                                        like=false;
                                        ((TextView)card.findViewById(R.id.vue)).setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
                                    }
                                }
                        );
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                5000, //inial timeout
                                2, //number of retry
                                1)); //back off multiplier
                        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
                    }
                });

            }else card.findViewById(R.id.vue).setOnClickListener(null);

            TextView share=(TextView)card.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.textviewclick);
                    card.findViewById(R.id.share).startAnimation(anim);

                    // Shares only when the Facebook dialog supports link content; the link points
                    // at the marker's coordinates.
                    if(ShareDialog.canShow(ShareLinkContent.class))
                    {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(text2)
                                .setContentDescription(
                                        name.getText().toString() + " a diffuse l'alerte " + text2)

                                .setContentUrl(Uri.parse("http://maps.google.com/maps?q=loc:" + marker.getPosition().latitude + "," + marker.getPosition().longitude))
                                .build();
                        ShareDialog shareDialog = new ShareDialog(fragment);
                        shareDialog.show(linkContent);

                    }

                }
            });

            TextView comment=(TextView)card.findViewById(R.id.comment);
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.textviewclick);
                    card.findViewById(R.id.comment).startAnimation(anim);

                    // Each tap builds a new dialog with its own comment list, as in the marker
                    // click version.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_comment);
                    dialog.setCanceledOnTouchOutside(false);

                    final List<CommentInfo> com = new ArrayList<CommentInfo>();
                    final RecyclerView RecyclerCom = (RecyclerView)dialog.findViewById(R.id.commentList);

                    TextView annuler=(TextView)dialog.findViewById(R.id.annuler);
                    annuler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    Button envoyer=(Button)dialog.findViewById(R.id.envoyer);
                    envoyer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Empty text is not posted; the dialog stays open either way.
                            if(!((EditText)dialog.findViewById(R.id.edit)).getText().toString().equals("")){

                                final JSONObject request = new JSONObject();

                                try {
                                    request.put("alertId", alert.getJSONObject("alert").getInt("id_alert"));
                                    request.put("agentId",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("agentId", "38"));
                                    request.put("text",((EditText)dialog.findViewById(R.id.edit)).getText().toString());
                                    request.put("username",  getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("username", "agentx"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                String url = getString(R.string.server) + "web/app_dev.php/v1/commentaire/create";

                                RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                                        Request.Method.POST,
                                        url,
                                        request,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                // The posted comment is added from the request
                                                // values with the current local time.
                                                CommentInfo ci = new CommentInfo();
                                                try {
                                                    ci.username=request.getString("username");
                                                    ci.comment=request.getString("text");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd MMM HH:mm");
                                                Date convertedDate = new Date();

                                                String result = dateFormatResult.format(convertedDate);
                                                ci.date=result;
                                                com.add(ci);
                                                // Creates the adapter if the initial load hasn't set
                                                // one yet; otherwise it refreshes the existing one.
                                                if (RecyclerCom.getAdapter() == null) {
                                                    RecyclerCom.setVisibility(View.VISIBLE);
                                                    RecyclerCom.setHasFixedSize(false);
                                                    LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
                                                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                                                    RecyclerCom.setLayoutManager(llm);
                                                    CommentAdapter ad = new CommentAdapter(com, rootView.getContext());
                                                    RecyclerCom.setAdapter(ad);
                                                } else {
                                                    RecyclerCom.getAdapter().notifyDataSetChanged();
                                                }

                                                ((EditText)dialog.findViewById(R.id.edit)).setText("");
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                        5000, //inial timeout
                                        2, //number of retry
                                        1)); //back off multiplier
                                MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
                            }
                        }
                    });
                    // Shown before the comment request is queued, so the list appears once the GET
                    // answers.
                    dialog.show(); // SHOW DIALOG WINDOW

                    // Falls back to id 0 if the alert id can't be read.
                    int id = 0;
                    try {
                        id = alert.getJSONObject("alert").getInt("id_alert");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url = getString(R.string.server) + "web/app_dev.php/v1/commentaire/" + id + "/show";

                    RequestAPI jsObjRequest = new RequestAPI(getActivity(),
                            Request.Method.GET,
                            url,
                            null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        JSONArray comment = response.getJSONArray("comments");

                                        // Each comment's server date is reformatted; a parse
                                        // failure leaves that date empty.
                                        for (int i = 0; i < comment.length(); i++) {
                                            CommentInfo ci = new CommentInfo();
                                            ci.username = comment.getJSONObject(i).getString("username");
                                            ci.comment = comment.getJSONObject(i).getString("text");

                                            SimpleDateFormat dateFormatSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd MMM HH:mm");
                                            Date convertedDate = new Date();

                                            String dateS = comment.getJSONObject(i).getString("date_heure");
                                            String result ="";
                                            try {
                                                convertedDate = dateFormatSource.parse(dateS);

                                                result = dateFormatResult.format(convertedDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            ci.date=result;
                                            com.add(ci);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Sets a new adapter over the shared list, keeping any
                                    // comments already posted from this dialog.
                                    RecyclerCom.setVisibility(View.VISIBLE);
                                    RecyclerCom.setHasFixedSize(false);
                                    LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
                                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                                    RecyclerCom.setLayoutManager(llm);
                                    CommentAdapter ad = new CommentAdapter(com, rootView.getContext());
                                    RecyclerCom.setAdapter(ad);

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000, //inial timeout
                            2, //number of retry
                            1)); //back off multiplier
                    MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

                }
            });



        } catch (JSONException e) {
            // A JSON failure stops filling the card part way through; the panel below is still
            // made visible.
            Log.e("erreurinfo", e.getMessage());
            e.printStackTrace();
        }
        //fin info

        container3.setVisibility(View.VISIBLE);

        // The panel slides up with the same animation as a direct marker click.
        Animation slide_up = AnimationUtils.loadAnimation(getContext(),  R.anim.slide_up2);
        container3.startAnimation(slide_up);

    }
}
