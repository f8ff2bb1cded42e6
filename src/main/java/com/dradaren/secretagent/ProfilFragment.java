/*
 * Shows the agent's profile screen: the name, the slogan and up to three badges read from the
 * "secret" preferences, plus a list of the agent's past alerts fetched from the server.
 * onCreateView wires the views and uses the "first" and "historique" flags to decide whether to
 * call loadHistorique. loadHistorique sets up the RecyclerView and calls createList. createList
 * queues an authenticated POST through RequestAPI and returns the shared result list at once. That
 * list is filled, reversed and handed to a new HomeAdapter only later, in the response callback.
 * Slogan edits are posted to the server and stored locally once the server accepts them.
 */
package com.dradaren.secretagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.gc.materialdesign.views.ButtonFloat;
import com.dradaren.secretagent.adapter.HomeAdapter;
import com.dradaren.secretagent.adapter.HomeInfo;
import com.dradaren.secretagent.singleton.MySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilFragment extends Fragment {

    /**
     * Hidden while the "historique" flag is false; made visible by a successful history response.
     */
    RecyclerView recyclerView ;
    View rootView;
    /**
     * Placeholder shown instead of the list; hidden once history is flagged as present or a load
     * succeeds.
     */
    RelativeLayout historiqueR;

    /**
     * Alert items added by createList's response callback. createList returns this same list
     * object, and the callback later reverses it in place, so items from every response on this
     * fragment instance collect here.
     */
    final List<HomeInfo> result = new ArrayList<>();


    /**
     * Builds the profile view from stored preferences and registers the click and editor handlers;
     * any history load starts from here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_profil,container,false);
         recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView);
         historiqueR = (RelativeLayout) rootView.findViewById(R.id.nonotiiff);

        final TextView nom = (TextView) rootView.findViewById(R.id.nom);
        final EditText slogan = (EditText) rootView.findViewById(R.id.slogan);
        final ImageView badge1 =(ImageView) rootView.findViewById(R.id.badge1_ac);
        final ImageView badge2 =(ImageView) rootView.findViewById(R.id.badge2_ac);
        final ImageView badge3 =(ImageView) rootView.findViewById(R.id.badge3_ac);
        // Badge count from preferences: 0 hides all three badges, 1 hides the last two, and 2
        // hides only the third. 3 or any other value, negative included, leaves all three visible.
        int i = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getInt("nbBadges",0);
        if (i == 0) {
            badge1.setVisibility(View.INVISIBLE);
            badge2.setVisibility(View.INVISIBLE);
            badge3.setVisibility(View.INVISIBLE);
        }
        else if (i == 1) {
            badge2.setVisibility(View.INVISIBLE);
            badge3.setVisibility(View.INVISIBLE);
        }
        else if (i == 2) {
            badge3.setVisibility(View.INVISIBLE);
        }
        // Defaults apply when nothing is stored: "agentX" for the name and "pas de slogan" for the
        // slogan.
        nom.setText(getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("username","agentX"));
        slogan.setText(getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("slogan","pas de slogan"));




        ButtonFloat fab = (ButtonFloat) rootView.findViewById(R.id.myFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the container content with the alert-creation screen without adding it
                // to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,new AddAlertFragment()).commit();
            }
        });

        ImageView menu = (ImageView) rootView.findViewById(R.id.button_menu2);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openDraw();
            }
        });


        // "first" defaults to true and only a successful history response sets it to false, so
        // history is requested on each view until one load succeeds. A failure other than no
        // connection sets it back to true.
        boolean f = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getBoolean("first", true);
        if (f)
        {
            loadHistorique();
        }

        // "historique" decides whether the list or the placeholder is shown. When it is true and
        // the load above did not run, history is loaded here, so each pass starts at most one
        // load.
        boolean h = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getBoolean("historique", false);

        if (!h)
        {
            recyclerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            historiqueR.setVisibility(View.INVISIBLE);
            if (!f)
            {
                loadHistorique();
            }
        }



        // Tapping the field switches it to the editing look; the editor action's success callback
        // restores the white, background-free look.
        slogan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                slogan.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.edittextshape2));
                slogan.setTextColor(ContextCompat.getColor(getContext(),R.color.darkgrey));
            }
        });



        // Any editor action, the enter key included, sends the current text as the new slogan. The
        // text is stored locally only after a successful reply, and returning true consumes the
        // action.
        slogan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.

                String url= getString(R.string.server) + "web/app_dev.php/v1/agent/updateSlogan";

                JSONObject request = new JSONObject();
                try {
                    // Falls back to agent id "38" when none is stored. If a put fails, the request
                    // is still sent with whichever fields were set.
                    request.put("agentId",getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getString("agentId","38"));
                    request.put("slogan",v.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestAPI jsObjRequest = new RequestAPI(getActivity(),Request.Method.POST,url,request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The text is read again at reply time, so edits made while the request
                        // was in flight are what gets stored.
                        Toast.makeText(v.getContext(),"slogan mis a jour",Toast.LENGTH_LONG).show();
                        SharedPreferences sharedPref = v.getContext().getSharedPreferences("secret", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("slogan", v.getText().toString());
                        editor.commit();
                        slogan.setTextColor(ContextCompat.getColor(v.getContext(),R.color.white));
                        slogan.setBackground(null);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The field keeps the editing look and the stored slogan is left
                        // unchanged.
                        Toast.makeText(v.getContext(),error.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
                // 5000 ms initial timeout, two retries and backoff multiplier 1. Volley adds the
                // current timeout times the multiplier on each retry, so the attempts wait 5, 10
                // and 20 seconds.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
                MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

                return true;
            }
        });


        // Starts the field in the display look, the same state the success callback restores.
        slogan.setBackground(null);
        return rootView;
    }


    /**
     * Attaches a vertical LinearLayoutManager and an adapter over createList's return value. At
     * that moment the list holds only items from earlier responses on this instance; new items
     * arrive later through createList's callback.
     */
    void loadHistorique()
    {

        // Looked up again from rootView, so this must run after onCreateView has inflated it.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        HomeAdapter ca = new HomeAdapter(createList(), ProfilFragment.this.getActivity(),ProfilFragment.this);
        recyclerView.setAdapter(ca);



    }

    /**
     * Queues the history request and returns result before any response arrives. Callers get the
     * list by reference and see it filled only once the callback below runs.
     */
    private List<HomeInfo> createList()
    {

             // The agent id is appended to the path and falls back to "38" when none is stored;
             // the body is null.
             String url= getString(R.string.server) + "web/app_dev.php/v1/alert/history/"+getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getString("agentId","38");
              RequestAPI jsObjRequest = new RequestAPI(getActivity(),Request.Method.POST,url,null, new Response.Listener<JSONObject>() {
                  @Override
                  public void onResponse(final JSONObject response) {
                      // The fragment may be detached by the time the reply arrives, leaving no
                      // activity for the preference and resource calls below.
                      if (getActivity() == null) return;

                      // Marks history as loaded, so later views show the list and take the
                      // "historique" path instead of the "first" one.
                      SharedPreferences sharedPref = getActivity().getSharedPreferences("secret",Context.MODE_PRIVATE);
                      SharedPreferences.Editor editor = sharedPref.edit();
                      editor.putBoolean("first",false);
                      editor.putBoolean("historique",true);
                      editor.commit();
                      historiqueR.setVisibility(View.INVISIBLE);
                      recyclerView.setVisibility(View.VISIBLE);



                      try {
                          // Each entry wraps its alert under "alert" and carries a "liker" flag
                          // beside it.
                          JSONArray alerts = response.getJSONArray("alerts");
                          JSONObject alert;
                          for (int i=0 ; i < alerts.length() ;i++) {
                              alert = alerts.getJSONObject(i).getJSONObject("alert");
                              final JSONObject photo = alert.getJSONObject("photo");
                              String path = photo.getString("path");
                              // Converts the server timestamp to day, short month and time. If
                              // parsing fails, the date text stays empty and the item is still
                              // added.
                              SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss");
                              SimpleDateFormat dateOutputFormat = new SimpleDateFormat("dd MMM HH:mm");
                              Date date = new Date();
                              String dateS = alert.getString("date_heure");
                              String dd2="";
                              try {
                                  date = dateFormat.parse(dateS);
                                  dd2 = dateOutputFormat.format(date);
                              } catch (ParseException e) {
                                  e.printStackTrace();
                                  Log.e("ereurparse",e.getMessage());
                              }


                              String fullPath="";

                              final HomeInfo ci= new HomeInfo();



                              // An empty path means no image request is made and image is not set
                              // here.
                              if (!path.isEmpty())
                              {
                                  // uploads are stored in nested folders named after each pair of characters of the file name
                                  for (int y=0; y < path.length()-5; y=y+2)
                                  {
                                      // The loop stops five characters before the end. For the
                                      // ten-character path "abcdef.jpg", y takes 0, 2 and 4,
                                      // giving "ab/cd/ef/abcdef.jpg"; y+1 stays inside the string
                                      // because y < length-5.
                                      fullPath += ""+path.charAt(y)+path.charAt(y+1)+"/";
                                  }
                                  fullPath+=path;
                                  fullPath = getString(R.string.server) + "src/uploads/"+fullPath;

                                  // Downloads the photo scaled to at most 150 by 150 pixels. The
                                  // bitmap is stored on the item whenever it arrives, which may be
                                  // after the adapter is built, and a failure leaves the item
                                  // without an image.
                                  ImageRequest request = new ImageRequest(
                                          fullPath,
                                          new Response.Listener<Bitmap>() {
                                              @Override
                                              public void onResponse(Bitmap bitmap) {
                                                  ci.image = bitmap;
                                              }
                                          }, 150, 150,
                                          null,
                                          new Response.ErrorListener() {
                                              @Override
                                              public void onErrorResponse(VolleyError error) {

                                              }
                                          });

                                  request.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
                                  MySingleton.getInstance(getActivity()).addToRequestQueue(request);
                              }



                              // Every item repeats the current profile name, slogan and badge
                              // count from preferences, not values from the response.
                              ci.name = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("username", "agentX");
                              ci.slogan = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getString("slogan", "pas de slogan");
                              ci.nbBadges = getActivity().getSharedPreferences("secret", getActivity().MODE_PRIVATE).getInt("nbBadges", 0);
                              ci.publication = alert.getString("type");
                              ci.adresse = alert.getString("adresse");
                              ci.date = dd2;
                              ci.etat = alert.getInt("etat");
                              ci.liker = alerts.getJSONObject(i).getBoolean("liker");
                              ci.nblike = alert.getInt("nb_like");
                              ci.id = alert.getInt("id_alert");
                              ci.description = alert.getString("description");
                              // A fixe_mobile value of 0 maps to "fixe"; any other value maps to
                              // "mobile".
                              if ( alert.getInt("fixe_mobile") == 0) {
                                  ci.fix_mobile = "fixe";
                              }
                              else  {
                                  ci.fix_mobile = "mobile";
                              }

                              result.add(ci);

                          }

                      } catch (JSONException e) {
                          // A missing or mistyped field stops the loop. Items added before it stay
                          // in result and are still shown.
                          Log.e("erreur",e.getMessage());
                          e.printStackTrace();

                      }

                      // Reverses the whole shared list in place, so items display in the opposite
                      // of the server's order.
                      Collections.reverse(result);
                      // A fresh adapter over result replaces the one set in loadHistorique, and
                      // notifyDataSetChanged then redraws it.
                      HomeAdapter ca = new HomeAdapter(result, ProfilFragment.this.getActivity(),ProfilFragment.this);
                       recyclerView.setAdapter(ca);
                      recyclerView.getAdapter().notifyDataSetChanged();


                  }

              }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      if (getActivity() == null) return;
                      // A NoConnectionError leaves "first" unchanged; any other error sets it to
                      // true so the next view retries the load.
                      if (!(error instanceof NoConnectionError))
                      {
                          SharedPreferences sharedPref = getActivity().getSharedPreferences("secret",Context.MODE_PRIVATE);
                          SharedPreferences.Editor editor = sharedPref.edit();
                          editor.putBoolean("first",true);
                          editor.commit();
                      }
                  }
              });
        // Same retry schedule as the slogan update: waits of 5, 10 and 20 seconds.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
      return result;
    }



}
