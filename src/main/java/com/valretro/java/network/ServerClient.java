/*
 * Per-client traffic record holding byte totals, last sizes and times for received requests and
 * sent responses, plus a connection count. getString flattens it into one semicolon-separated
 * line.
 */
package com.valretro.java.network;

import java.net.InetAddress;

public class ServerClient {

	private InetAddress remoteIP=null;
	
	public String clientId="";
	private int RequestsReceived=0;
	private long ReceivedTotal=0;
	private long LastReceivedSize=0;
	private long LastReceived=0;
	
	private int ResponsesSent=0;
	private long SentTotal=0;
	private long LastSentSize=0;
	private long LastSent=0;
	
	private int connections=0;
	
	public ServerClient(InetAddress ip, String clientid){
		remoteIP=ip;
		clientId=clientid;
		connections ++;
	}
	
	/**
	 * A non-null address counts as one more connection; null clears the address without changing
	 * the count.
	 */
	public void setRemoteIP(InetAddress ip){
		if(ip != null)connections++;
		remoteIP=ip;
	}
	
	public void updateSentStats ( long length, long time)
	{
		LastSent = time;
		ResponsesSent++;
		LastSentSize = length;
		SentTotal += length;
	}
	
	public void updateReceiveStats ( long length, long time)
	{
		LastReceived = time;
		RequestsReceived++ ;
		LastReceivedSize = length;
		ReceivedTotal += length;
	}

	/**
	 * Eleven values are joined by ten semicolons in a fixed order; a null address prints as
	 * "null".
	 */
	public String getString(){
		String s="";
		
		s+=remoteIP+";";
		s+=clientId+";";
		s+=RequestsReceived+";";
		s+=ReceivedTotal+";";
		s+=LastReceivedSize+";";
		s+=LastReceived+";";
	    
		s+=ResponsesSent+";";
		s+=SentTotal+";";
		s+=LastSentSize+";";
		s+=LastSent+";";
		
		s+=connections;
		
		return s;
	}
	

}
