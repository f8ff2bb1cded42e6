/*
 * Shows the settings screen: the phone number and username from the "secret" preferences, a logout
 * action and two switches whose states are saved there. Logout clears that whole preferences file
 * and starts InscriActivity. Each switch writes its boolean as soon as it is toggled, and both
 * default to on when nothing is stored.
 */
package com.dradaren.secretagent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.Switch;

public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_settings,container,false);
        ImageView menu = (ImageView) rootView.findViewById(R.id.button_menu2);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openDraw();
            }
        });

        TextView deco = (TextView) rootView.findViewById(R.id.deco);

        deco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() removes the token, username, password and flags together, so the next
                // RequestAPI call must authenticate again. commit() writes synchronously before
                // the new activity starts.
                getActivity().getSharedPreferences("secret",Context.MODE_PRIVATE).edit().clear().commit();
                // Only starts the activity; the current activity is not finished here.
                Intent intent = new Intent(getActivity(), InscriActivity.class);
                getActivity().startActivity(intent);
            }
        });


        ((TextView)rootView.findViewById(R.id.tel)).setText("Tel: "+getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getString("tel", ""));
        ((TextView)rootView.findViewById(R.id.pseudo)).setText("Pseudo: "+getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getString("username", ""));




        Switch notifS = (Switch) rootView.findViewById(R.id.Snoti);
        // Shown as checked when "notifE" has never been stored.
        notifS.setChecked(getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getBoolean("notifE", true));

         notifS.setOncheckListener(new Switch.OnCheckListener() {
             @Override
             public void onCheck(Switch aSwitch, boolean b) {
                 // Writes are synchronous commits to the same "secret" file that the other screens
                 // read.
                 SharedPreferences sharedPreferences = getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE);
                 SharedPreferences.Editor editor = sharedPreferences.edit();
                 if (b)
                 {
                     editor.putBoolean("notifE", true);

                 }
                 else {
                     editor.putBoolean("notifE", false);

                 }
                 editor.commit();
             }
         });


        Switch positionS = (Switch) rootView.findViewById(R.id.Sposition);
        // Same pattern for "positionE", also checked by default.
        positionS.setChecked(getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE).getBoolean("positionE", true));

        positionS.setOncheckListener(new Switch.OnCheckListener() {
            @Override
            public void onCheck(Switch aSwitch, boolean b) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("secret", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (b)
                {
                    editor.putBoolean("positionE", true);

                }
                else {
                    editor.putBoolean("positionE", false);

                }
                editor.commit();
            }
        });





        return rootView;
    }
}
