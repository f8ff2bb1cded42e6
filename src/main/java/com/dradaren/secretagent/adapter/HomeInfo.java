/*
 * Holds one alert as shown in the home list and on the map, as plain public fields filled by the
 * caller, and maps an alert type text to its icon. etat is the state code that HomeAdapter turns
 * into a label, and nbBadges decides how many badges show. liker records whether the current agent
 * has already liked the alert, and marker links the row to its map marker when one exists.
 */
package com.dradaren.secretagent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Marker;
import com.dradaren.secretagent.R;

public class HomeInfo {
	public String name;
    public Bitmap image;
    public String slogan;
    public String publication;
    public String adresse;
    public int etat;
    public int nblike;
    public int id;
    public int nbBadges;
    /**
     * May be null; HomeAdapter wires the tap-to-focus action only when it is set.
     */
    public Marker marker;
    public boolean liker;
    public String description;
    public double lat;
    public double lng;
    public String fix_mobile;
    public String date;
    public String email;
    public static final String SURNAME_PREFIX = "Surname_";
    public static final String NAME_PREFIX = "Name_";
    public static final String EMAIL_PREFIX = "email_";
    public HomeInfo(){
    }

    /**
     * Decodes the default about icon first, then compares type with ten alert-type string
     * resources in turn. Each match decodes that type's icon and replaces the result, so an
     * unknown type keeps the default. type must not be null because equals is called on it.
     */
    public static Bitmap TypeToImage(String type, Context context){

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.about);  

        if(type.equals(context.getString(R.string.alert_malaise)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.malaise); 
        if(type.equals(context.getString(R.string.alert_electrocution)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.electrocute); 
        if(type.equals(context.getString(R.string.alert_suicide)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.blesse); 
        if(type.equals(context.getString(R.string.alert_bagarre)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.bagarre); 
        if(type.equals(context.getString(R.string.alert_blesse)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.blesse1); 
        if(type.equals(context.getString(R.string.alert_vol)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.vol); 
        if(type.equals(context.getString(R.string.alert_arme)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.arme); 
        if(type.equals(context.getString(R.string.alert_bomb)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.bombe); 
        if(type.equals(context.getString(R.string.alert_bagage)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.bagage); 
        if(type.equals(context.getString(R.string.alert_accident)))
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.accident); 
        return b;
       }

}
