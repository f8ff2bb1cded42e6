/*
 * Runs the sign-up screen, which links a Facebook identity, a nickname and a phone number to a new
 * agent account. An already registered device skips straight to MainActivity. Otherwise the
 * Facebook login supplies fbId, and pressing the save button chains two POSTs: "inscri/create",
 * which returns a confirmation number, then "inscri/confirm", which sends that number back and
 * returns the agent's id, username and slogan. These are written to the "secret" preferences, and
 * a dialog then leads to MainActivity. Either request failing re-enables the button and hides the
 * progress bar.
 */
package com.dradaren.secretagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gc.materialdesign.views.ButtonFlat;
import com.dradaren.secretagent.singleton.MySingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class InscriActivity extends Activity {

    /**
     * The views are bound in onCreate after setContentView and are read from inside the nested
     * request callbacks.
     */
    EditText pseudo,tel,confirmation;
    Button enregistrer;
    /**
     * Set either by a successful login callback or by an already current Facebook profile. The
     * save button refuses to submit while it is null.
     */
    String fbId;
    /**
     * Only delivers login results if onActivityResult forwards them to it.
     */
    CallbackManager callbackManager;
    /**
     * The activity itself, kept so anonymous listeners can use it for toasts, dialogs and the
     * request queue.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which inflates the Facebook login button, and before Profile
        // is queried.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // agentId is only written after the confirm step succeeds, so its presence marks a
        // finished registration. The return stops the rest of setup from running on a finishing
        // activity.
        if (getSharedPreferences("secret", 0).contains("agentId")) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
        setContentView(R.layout.activity_inscri);

        enregistrer=(Button)findViewById(R.id.enregistrer);
        pseudo=(EditText)findViewById(R.id.pseudo);
        tel=(EditText)findViewById(R.id.tel);

        context=this;
        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Only fbId is kept from the login result, so a cancelled or failed login leaves any
        // earlier value in place.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fbId = loginResult.getAccessToken().getUserId();
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, "cancel", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(context,"noooo"+exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Covers the case where the user is already logged in to Facebook, so the button does not
        // have to be pressed.
        if(Profile.getCurrentProfile()!=null ) {
            Profile p = Profile.getCurrentProfile();
            fbId=p.getId();
        }
        enregistrer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three inputs are required. When any is missing, the else branch shows an
                // error toast and sends nothing.
                if (fbId!=null&&tel.getText().length()>0&&pseudo.getText().length()>0 ){

                    String url = getString(R.string.server) + "web/app_dev.php/v1/agent/inscri/create";
                    JSONObject request = new JSONObject();
                    // A random UUID serves as the account password. It is saved to preferences
                    // alongside the phone number so the app can reuse it later.
                    String password = UUID.randomUUID().toString();
                    try {
                        request.put("username", pseudo.getText().toString().toLowerCase());
                        request.put("num", tel.getText());
                        request.put("password", password);

                        SharedPreferences sharedPref = getSharedPreferences("secret", 0);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("password", password);
                        editor.putString("tel", tel.getText().toString());
                        // The preferences are committed before the request is sent, so the
                        // password and phone number stay stored even if creation fails.
                        editor.commit();

                        request.put("fb", fbId);

                        // The create call sends a fixed device text and zero coordinates. The real
                        // device value is sent only in the confirm step.
                        request.put("device", "not now");
                        request.put("lng", 0);
                        request.put("lat",0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Disabling the button blocks a second submission while requests are in
                    // flight. Both error listeners re-enable it, while success leaves it disabled
                    // because the activity then finishes.
                    enregistrer.setClickable(false);
                    final ProgressBar pb=(ProgressBar)findViewById(R.id.progress_bar);
                    pb.setVisibility(View.VISIBLE);
                    JsonObjectRequest jsObjRequest = new JsonObjectRequest
                            (Request.Method.POST, url, request, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {

                                    String url = getString(R.string.server) + "web/app_dev.php/v1/agent/inscri/confirm";
                                    JSONObject request = new JSONObject();
                                    try {
                                        request.put("username", pseudo.getText().toString().toLowerCase());
                                        // The confirmation number is taken from the create
                                        // response, which chains the two requests.
                                        request.put("numConfirmation",response.getJSONObject("agent").getString("nb_confirmation"));

                                        // The device value comes from preferences, with a fixed
                                        // fallback when it has not been stored yet.
                                        request.put("device",getSharedPreferences("secret",0).getString("device","not now2"));
                                        request.put("lng", 0);
                                        request.put("lat",0);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                            (Request.Method.POST, url, request, new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {


                                                    // The dialog cannot be dismissed by touching outside
                                                    // it, so the user leaves only through its button.
                                                    final Dialog dialog = new Dialog(context);
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setContentView(R.layout.dialog_custom2);
                                                    dialog.setCanceledOnTouchOutside(false);
                                                    String slogan ="",username="",agentId="";

                                                    // If any agent field is missing, none of the three
                                                    // preferences is written, yet the dialog still
                                                    // appears.
                                                    try {
                                                        slogan=response.getJSONObject("agent").getString("slogan");
                                                        username=response.getJSONObject("agent").getString("username");
                                                        agentId=response.getJSONObject("agent").getString("id");

                                                        SharedPreferences sharedPref = getSharedPreferences("secret", 0);
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        editor.putString("username", username);
                                                        editor.putString("agentId", agentId);
                                                        editor.putString("slogan", slogan);
                                                        editor.commit();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }




                                                    ButtonFlat valider = (ButtonFlat) dialog.findViewById(R.id.buttonflat);
                                                    valider.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // With agentId now stored, the next launch of this
                                                            // activity goes straight to MainActivity.
                                                            Intent i= new Intent(getApplicationContext(),MainActivity.class);
                                                            startActivity(i);
                                                            dialog.dismiss();
                                                            finish();
                                                        }
                                                    });


                                                    pb.setVisibility(View.GONE);


                                                    dialog.show();

                                                }


                                            },

                                            new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                    // A ServerError means the server answered with an
                                                    // error status, which is treated as a bad
                                                    // confirmation. Other failures, such as timeouts or
                                                    // no connection, get the no-connection message.
                                                    if (error instanceof ServerError)
                                                        Toast.makeText(context, getResources().getString(R.string.error_activity_code), Toast.LENGTH_LONG).show();
                                                    else
                                                        Toast.makeText(context, getResources().getString(R.string.toast_nocon), Toast.LENGTH_LONG).show();
                                                    enregistrer.setClickable(true);
                                                    pb.setVisibility(View.GONE);


                                                }


                                            });

                                    // Both steps allow a 5000 ms timeout and up to 5 retries at a
                                    // constant timeout.
                                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                            5000,
                                            5,
                                            1.0f));
                                    MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
                                }

                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The create step failed, so only a generic failure toast is shown and
                            // the form is unlocked.
                            Toast.makeText(context, getResources().getString(R.string.toast_inscrifail), Toast.LENGTH_LONG).show();
                            enregistrer.setClickable(true);
                            pb.setVisibility(View.GONE);


                        }


                    });

                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000,
                            5,
                            1.0f));
                    MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.error_activity), Toast.LENGTH_LONG).show();
                }

            }
        });

    }
    /**
     * Passes the result of the Facebook login activity to callbackManager, which is what triggers
     * the registered FacebookCallback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
