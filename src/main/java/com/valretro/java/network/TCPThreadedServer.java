package com.valretro.java.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP clients and runs one clientThread per connection; finished clients leave a null slot
 * in clientthreads that the next connection reuses.
 */
public class TCPThreadedServer extends Thread {

	private Socket clientSocket = null;
	private ServerSocket serverSocket = null;
	private Boolean mIsRunning = false;
	private NetworkServerCallback callback = null;
	private List<clientThread> clientthreads=null;
	private int spareClients=0;

	public TCPThreadedServer(int port, NetworkServerCallback thecallback) {
		callback = thecallback;
		// the accept thread and the client threads change the list while others walk it
		clientthreads = new CopyOnWriteArrayList<clientThread>();
		try {
			serverSocket = new ServerSocket(port);
			mIsRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
			mIsRunning = false;
		}

	}
	public synchronized void startThread() {
		// a server whose port could not be bound does not run
		mIsRunning = serverSocket != null;
		super.start();
	}

	public synchronized void stopThread() {
		mIsRunning = false;
		try {
			// Closing the socket makes the blocked accept() throw, which ends the loop once
			// mIsRunning is false.
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(clientthreads != null){
			for(clientThread th : clientthreads){
				if(th != null){
					// Each client thread exits at its next loop check; one blocked in readLine()
					// stays until its client sends or disconnects.
					th.tcpclosed=true;
				}
			}
			clientthreads=null;
		}
	}

	public void run() {

		//Server is listening
		while(mIsRunning){
			try {
				clientSocket = serverSocket.accept();

				boolean accepted=false;
				int x=0;
				// Fills the first null slot left by a finished client; only when none exists does
				// the list grow.
				for(clientThread th : clientthreads){
					if(th == null){
						clientthreads.set(x, new clientThread(clientSocket));
						clientthreads.get(x).start(); //start the new thread that was created		
						accepted=true;
						break;
					}
					x++;
				}
				if(accepted == false){
					//if no spares were found, then add a new client
					clientthreads.add(new clientThread(clientSocket));
					clientthreads.get(clientthreads.size()-1).start(); //start the new thread that was created
				}
			} 
			//An exception even can occur when closing the socket
			catch (IOException e) {
				//socket closed
			}
			
		}
		mIsRunning=false;

	}

	/**
	 * Relays a non-empty command to every other client whose latest line was not a SERVEROFFSET
	 * probe.
	 */
	public synchronized void sendCommandToAll(String command, clientThread currentclientthread){

		if(command != null && !command.equals("")){
			for(clientThread th : clientthreads){
				if(th != null && !th.equals(currentclientthread)){
					if(th.mIsAllowedToSend){
						th.sendData(command);
					}
				}
			}
		}

	}

	public Boolean getIsRunning(){
		return mIsRunning;
	}

	/**
	 * Counts occupied slots and, as a side effect, null slots into spareClients, so getSpareClientCount() is
	 * only current after this call.
	 */
	public int getActiveClientCount(){
		int activeClients = 0;
		spareClients =0;
		if(clientthreads != null){
			for(clientThread th : clientthreads){
				if(th == null){
					spareClients++;
				}else{
					activeClients++;
				}
			}
			return activeClients;
		}
		return 0;
	}

	public int getSpareClientCount(){
		return spareClients;
	}

	/**
	 * inner class to handle multiple clients using threads
	 */
	public class clientThread extends Thread{
		/**
		 * Stays true unless the socket is non-null and both streams open, so run() exits at once
		 * otherwise.
		 */
		private boolean tcpclosed=true;
		private BufferedReader is = null;	
		private PrintStream out = null;
		private Socket clientSocket = null;
		private boolean mIsAllowedToSend=false; 
		private Object client = null;

		public clientThread(Socket clientSocket) {
			this.clientSocket = clientSocket;

			if(this.clientSocket != null){
				tcpclosed = false;			

				// MANAGE THE INPUT STREAM USING A BUFFERED READER
				try {
					is = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				} catch (IOException e) {
					// if socket is closed, then we have lost connection
					tcpclosed = true;
					e.printStackTrace();
				}

				//MANAGE THE OUTPUT STREAM
				try {
					out = new PrintStream(clientSocket.getOutputStream());
				} catch (IOException e) {
					tcpclosed = true;
					e.printStackTrace();
				}
			}
		}

		public InetAddress getClientAddress(){
			return clientSocket == null ? null : clientSocket.getInetAddress();
		}
		
		public void run() {
			
			String line = null;
			
			while (!tcpclosed) {
				if (is != null) {
					try {

						line = is.readLine();
						if (line != null) {

							//TCP data has been received
							long rcvat = callback.getCorrectedSystemTime();

							//if it is quit, then exit from the loop
							if (line.startsWith("/quit"))break; 

							//get the SERVEROFFSET
							if (line.indexOf("SERVEROFFSET@@") > -1) {	

								// Only the first probe looks up the client record, using the text
								// before the first "@@" as the id; later lines reuse it.
								if(client == null){
									client = callback.getServerClient(getClientAddress(), line.split("@@")[0]);
								}

								// Only probe lines update receive stats.
								this.updateReceiveStats(line.length(), rcvat);

								mIsAllowedToSend=false;
								// Probes are echoed with the receive time appended, e.g.
								// "abc@@SERVEROFFSET@@5" with rcvat 1000 returns
								// "abc@@SERVEROFFSET@@5@@1000".
								sendData(line+"@@"+rcvat);

							}else {

								mIsAllowedToSend=true;
								
								// A null response sends nothing, since sendData ignores null.
								sendData(callback.actionServerResponse(line, rcvat, client));


							}
						}
						else{
							break;
						}
					}

					// Exception in receiving TCP data
					catch (IOException e) {
						break;
					}

				} else {
					break;
				}
			}
			
			//quit
			//remove current client from list of clients
			if(clientthreads != null){
				// Frees this thread's slot with null instead of removing it, so the accept loop
				// can reuse it.
				int x=0;
				for(clientThread th : clientthreads){
					if(th == this){
						clientthreads.set(x,null);
					}
					x++;
				}
			}	

			//close the output stream
			if(out != null){
				out.close();
			}

			//close the input stream
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			//close the client
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			client = null;

		}//end run

		public synchronized void sendData(String data) {

			if (data != null) {
				try {
					out.println(data);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {				
					// Sent stats count characters, not bytes, and are skipped once the stream has
					// had an error.
					if (!out.checkError()) {
						this.updateSentStats(data.length(), System.currentTimeMillis());
					}
				}
			}
		}

		public void updateSentStats ( long length, long time){
			if( client != null){
				((ServerClient) client).updateSentStats(length, time);
			}
		}

		public void updateReceiveStats ( long length, long time){
			if( client != null){
				((ServerClient) client).updateReceiveStats(length, time);
			}
		}
		
	}
}
