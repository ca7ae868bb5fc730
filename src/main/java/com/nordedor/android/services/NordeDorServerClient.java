/*
 * Extends ServerClient with timer and pilot names, server and GPS clock offsets, a timer location,
 * received-item counters and a version string, and serializes them by appending
 * semicolon-separated fields to the base getString output. An XMLHandler is created only when an
 * address is given, so it is null for a client built with a null address.
 */
package com.nordedor.android.services;

import android.location.Location;

import com.valretro.java.network.ServerClient;
import com.nordedor.android.app.InterfaceManager;
import com.nordedor.common.XMLHandler;

import java.net.InetAddress;

public class NordeDorServerClient extends ServerClient {
    public Location TimerLocation = new Location("");
    public NordeDorServerClient(InetAddress ip, String TimerId){
        super( ip,  TimerId);
        if(ip == null) {
            mXMLHandler = null;
        } else {            
            mXMLHandler = new XMLHandler(InterfaceManager.getContest(),ip);        
        }
    }

    public XMLHandler mXMLHandler = null;
    public String Timer="";
    public String Pilot="";
    private String Version="";
    private boolean compatability=true;
    
    public boolean getCompatability()
    {
        return compatability;
    }
    public void setVersion(String version)
    {
        // Any call marks the client incompatible, whatever version is passed; compatability is
        // true only until a version is set.
        compatability=false;
        Version = version;
    }
    public String getVersion()
    {
        return Version;
    }

    public boolean isCD=false;
    public long ServerOffset=0;
    public long GPSOffset=0;
    public int ResultsReceived=0;
    public int TasksReceived=0;
	public int ContestResultsReceived = 0;

    public String getString()
    {
        String s= super.getString();
        // The timer field reads "Self" when the pilot name is non-empty and equals the timer name;
        // a null pilot writes an empty field.
        if ((Pilot != null) && (Pilot.length()>0) &&(Pilot.equals(Timer))){
            s += ";Self";
        }
        else {
            s += ";" + Timer;
        }

        if (Pilot == null)
            s += ";";
        else
            s += ";" + Pilot;

        // The three received counters share one field joined by dashes, and the version is always
        // the last field.
        return s + ";"+ServerOffset+";"+GPSOffset+";"+TimerLocation.getLatitude()+";"+TimerLocation.getLongitude()+";"+TimerLocation.getAltitude()+";"+isCD+";"+ResultsReceived+"-"+TasksReceived+"-"+ContestResultsReceived+";"+Version;
    }
}
