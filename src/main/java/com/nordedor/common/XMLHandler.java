/*
 * Collects a contest XML document that arrives in pieces, parses it with SAX once the closing
 * F3KContest tag arrives, and applies each element to the shared contest and, when one is given,
 * the remote client record. feedInXML buffers chunks until the last one, then Xml.parse calls
 * startElement, characters and endElement on this same object. Each section start (Tasks, Flights,
 * ContestResults, TaskResults) resets a running index and opens a list load, each child fills the
 * next slot, and the section end completes that list with the CRC list gathered along the way. The
 * replicated flag read from the root element decides whether lists, GPS and time state are applied
 * locally.
 */
package com.nordedor.common;

import android.util.Xml;

import com.nordedor.android.app.InterfaceManager;
import com.nordedor.android.services.NordeDorServerClient;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.results.ResultItem;
import com.nordedor.f3k.results.ResultList;
import com.nordedor.network.GPSManager;

import java.net.InetAddress;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	private static final String TAG = "XMLHandler";

	private static boolean debug = false;

	/**
	 * Holds the chunks fed so far; emptied after a parse or a failure.
	 */
	private StringBuilder builder = new StringBuilder();
	/**
	 * True from a start tag until the next end tag, so characters only keeps text inside an
	 * element.
	 */
	boolean elementOn = false;
	/**
	 * Read from the root element and not reset between documents, so it keeps its value until the
	 * next F3KContest start.
	 */
	boolean replicated = false;
	/**
	 * Slot of the next child in the current section; for example, Tasks count=3 followed by three
	 * Task elements gives them indexes 0, 1 and 2.
	 */
	private int index = 0;

	/**
	 * Only overwritten when the root carries a non-null Name, so otherwise the previous document's
	 * name stays.
	 */
	String remoteName;

	/**
	 * Set from the full document just before parsing, so it holds the document even when the parse
	 * then fails.
	 */
	public long LastXMLLength = 0;

	public String LastXML = null;

	/**
	 * When present, task results go into this list instead of the contest's flight list.
	 */
	private ResultList clientResultList = null;

	/**
	 * Replaced on every feedInXML call; every client update below checks it for null first.
	 */
	private NordeDorServerClient client = null;
	
	public String getClientVersion() {
		return client == null ? "" : client.getVersion();
	}

	public boolean getCompatability() {
		return client == null ? false : client.getCompatability();
	}

	/**
	 * Each list is passed to the start, item and complete calls of its own section; none is
	 * cleared here, and they are public so callers can read them after a parse.
	 */
	public ArrayList<Long> tasksClientCRClist = new ArrayList<Long>();
	public ArrayList<Long> contestresultsClientCRClist = new ArrayList<Long>();
	public ArrayList<Long> resultsClientCRClist = new ArrayList<Long>();
	
	/**
	 * Tell the shared R element which section it belongs to; set at the section start and cleared
	 * at its end or after a failed parse.
	 */
	private boolean isDoingTaskResults = false;
	private boolean isDoingContestResults = false;

	public XMLHandler(Contest theContest, InetAddress remoteIP) {
		// A null address leaves clientResultList null, so task results are loaded into the
		// contest's flight list.
		if(remoteIP != null) {
			clientResultList = new ResultList("X_TR", "TaskResults", PushPullList.Direction.PUSH_TO_SERVER);
		}
		contest = theContest;
	}
	
	/**
	 * Used without a null check in most element branches, so it must be non-null before parsing.
	 */
	private Contest contest = null;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		elementOn = true;
		// Read once per element and passed into each list load.
		boolean isserver = InterfaceManager.isServerListening();

		if("F3KContest".equals(localName)) {
			//get the replicated flag
			replicated = Boolean.parseBoolean(attributes.getValue("replicated"));
			
			//get the remote name
			if(!Utils.checkForNull(attributes.getValue("Name"))) {
				remoteName = attributes.getValue("Name");
			}
			
			//if you are not the server, remote name is set and remote name is not equal to your name, then change contests
			String existingname = contest.TheContestSettings.getName();
			// Only a client receiving a replicated document that names a different contest wipes
			// results, flights and tasks and reloads from file.
			if(!isserver && replicated && !Utils.checkForNull(remoteName) && !remoteName.equals(existingname)) {
				Utils.Logw(TAG, "ChangeContest doing the change");
				contest.TheContestSettings.setName(remoteName);
				// Results are cleared before flights are deleted, since deleteFlights is given the
				// result list.
				contest.TheResultList.Clear();
				contest.TheFlightList.deleteFlights(contest.TheResultList);
				contest.TheTaskList.deleteTasks();
				if(debug)Utils.Loge(TAG, "loadFromFile() called from ContestSettings.setFromAttributes");
				InterfaceManager.loadFromFile(contest);
			}

			// Applied after any reload so the attributes land on the newly loaded contest.
			contest.setFromAttributes(attributes, replicated);
			
			//set isCD on the client
			if(!Utils.checkForNull(attributes.getValue("isCD")) && client != null) {
				client.isCD = Boolean.parseBoolean(attributes.getValue("isCD"));
			}
			if(debug)Utils.Logd(TAG,"isCD=" + client.isCD);
		} else if("GPSState".equals(localName)) {
			if(!Utils.checkForNull(attributes.getValue("lat")) && client != null) {
				client.TimerLocation.setLatitude(Double.parseDouble(attributes.getValue("lat")));
			}
			if(!Utils.checkForNull(attributes.getValue("lon")) && client != null) {
				client.TimerLocation.setLongitude(Double.parseDouble(attributes.getValue("lon")));
			}
			if(!Utils.checkForNull(attributes.getValue("alt")) && client != null) {
				client.TimerLocation.setAltitude(Double.parseDouble(attributes.getValue("alt")));
			}
			// The client record always gets the location, but the local GPS state only takes it
			// from non-replicated documents.
			if(!replicated) {
				GPSManager.setFromAttributes(attributes);
			}
		} else if("TimeState".equals(localName)) {
			if(!Utils.checkForNull(attributes.getValue("ServerOffset")) && client != null) {
				client.ServerOffset = Long.parseLong(attributes.getValue("ServerOffset"));
			}
			if(!Utils.checkForNull(attributes.getValue("CurrentCorrection")) && client != null) {
				client.GPSOffset = Long.parseLong(attributes.getValue("CurrentCorrection"));
			}
			// As with GPS, the local time state is only updated from non-replicated documents.
			if(!replicated) {
				TimeFunctions.setFromAttributes(attributes);
			}
		} else if("ContestSettings".equals(localName)) {
			if(!Utils.checkForNull(attributes.getValue("TimerName")) && client != null) {
				client.Timer = attributes.getValue("TimerName");
			}
			if(!Utils.checkForNull(attributes.getValue("PilotName")) && client != null) {
				client.Pilot = attributes.getValue("PilotName");
			}
			if(!Utils.checkForNull(attributes.getValue("Version")) && client != null) {
				client.setVersion(attributes.getValue("Version"));
			}
			contest.TheContestSettings.setFromAttributes(attributes, replicated);
		} else if("PilotMatrix".equals(localName)) {
			if(!Utils.checkForNull(attributes.getValue("crc"))) {
				contest.TheContestSettings.matrixCRC = Long.parseLong(attributes.getValue("crc"));
			}
		} else if("Tasks".equals(localName)) {
			index = 0;
			// A missing or non-numeric count throws here, which aborts the parse and makes
			// feedInXML return false.
			contest.TheTaskList.startSAX(Integer.parseInt(attributes.getValue("count")), replicated, isserver, tasksClientCRClist);
			
			if(client != null) client.TasksReceived = Integer.parseInt(attributes.getValue("count"));
		} else if("Task".equals(localName)) {
			contest.TheTaskList.setItemSAX(replicated, attributes, index, tasksClientCRClist);
			index++;
		} else if("Flights".equals(localName)) {
			index = 0;
			// The flight list is only restarted for non-replicated documents, though each Flight
			// element is still passed on with the flag.
			if(!replicated) contest.TheFlightList.startSAX(Integer.parseInt(attributes.getValue("count")));
		} else if("Flight".equals(localName)) {
			//we are receiving one Flight line
			contest.TheFlightList.addFromAttributes(replicated, attributes, index);
			index++;
		} else if("ContestResults".equals(localName)) {
			index = 0;
			isDoingContestResults = true;
			contest.TheResultList.startSAX(Integer.parseInt(attributes.getValue("count")), replicated, isserver, contestresultsClientCRClist);
			
			if(client != null) client.ContestResultsReceived = Integer.parseInt(attributes.getValue("count"));
		} else if("TaskResults".equals(localName)) {
			index = 0;
			isDoingTaskResults = true;
			
			if(clientResultList == null) {
				contest.TheFlightList.startResultSAX(Integer.parseInt(attributes.getValue("count")), replicated, isserver, resultsClientCRClist);
			} else if(contest.TheContestSettings.getName().equals(remoteName)){
				clientResultList.startSAX(Integer.parseInt(attributes.getValue("count")), replicated, isserver, resultsClientCRClist);
			
				if(client != null) client.ResultsReceived = Integer.parseInt(attributes.getValue("count"));				
			}
		} else if("R".equals(localName)) {
			//this is the individual result line
			if(isDoingContestResults) {
				// If both flags were set, contest results take precedence.
				contest.TheResultList.setItemSAX(replicated, attributes, index, isserver, PushPullList.Direction.PULL_FROM_SERVER, contestresultsClientCRClist);
			} else if(isDoingTaskResults){
				if(clientResultList == null) {
					contest.TheFlightList.setResultSAX(replicated, attributes, index, resultsClientCRClist);
				} else if(contest.TheContestSettings.getName().equals(remoteName)){
					clientResultList.setItemSAX(replicated, attributes, index, isserver, PushPullList.Direction.PUSH_TO_SERVER, resultsClientCRClist);
				}
			}

			//results without a crc are recorded in the contest ResultList
			if(Utils.checkForNull(attributes.getValue("crc")) && contest.TheContestSettings.getName().equals(remoteName)) {
				// This happens in either section, on top of the section's own handling.
				contest.TheResultList.addResultListItem(new ResultItem(attributes, replicated));
			}

			// Advances for every R, including skipped ones, so slots stay aligned with the
			// sender's order.
			index++;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (debug)Utils.Logw(TAG, "endElement uri=" + uri + " localName=" + localName+ " qName=" + qName);

		elementOn = false;
		if (localName.equalsIgnoreCase("PilotMatrix")) {
			// The body is whatever text characters collected since elementValue was last reset.
			contest.TheContestSettings.completeSAX(elementValue.toString(), replicated);
		} else if (localName.equalsIgnoreCase("Tasks")) {
			contest.TheTaskList.completeSAX(tasksClientCRClist);
		} else if (localName.equalsIgnoreCase("Flights")) {
			if(!replicated) {
				contest.TheFlightList.completeSAX();
			}
		} else if (localName.equalsIgnoreCase("ContestResults")) {
			contest.TheResultList.completeSAX(contestresultsClientCRClist);
			isDoingContestResults = false;
		} else if (localName.equalsIgnoreCase("TaskResults")) {
			if(clientResultList == null) {
				if(debug)Utils.Logw(TAG, "clientResultList == null, setting TheFlightList.completeResultSAX");

				contest.TheFlightList.completeResultSAX(resultsClientCRClist);
			} else if(contest.TheContestSettings.getName().equals(remoteName)){
				if(debug)Utils.Logw(TAG, "setting clientResultList.completeSAX");
				clientResultList.completeSAX(resultsClientCRClist);
			}
			isDoingTaskResults = false;
		} else if (localName.equalsIgnoreCase("F3KContest")) {
			// The root ends last, so the contest is completed after every section has been
			// applied.
			contest.completeSAX(replicated, InterfaceManager.isServerListening());			
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node over several calls; appending joins the parts.
		if(elementOn) {
			elementValue.append(new String(ch, start, length));
		} else {
			//reset Characters
			elementValue.setLength(0);
		}
	}

	private StringBuilder elementValue = new StringBuilder();

	public boolean feedInXML(String text, NordeDorServerClient theClient) {
		client = theClient;
		try {
			boolean retval = false;
			// Only a chunk holding the closing root tag triggers the parse; any text after that
			// tag in the same chunk is parsed with it.
			if (text.contains("</F3KContest>")) {
				//this is the final XML line
				builder.append(text);

				if (debug)
					Utils.Logi(TAG, "Processing XML size " + builder.length());
				LastXMLLength = builder.length();
				LastXML = builder.toString();
				// Xml.parse runs the callbacks synchronously, so the contest and client are
				// updated before it returns.
				Xml.parse(builder.toString(), this);
				builder.setLength(0);

				// True only when a whole document was parsed without an exception.
				retval = true;
			} else {
				// The newline keeps earlier chunks separated as lines.
				builder.append(text).append("\n");
			}
			return retval;
		} catch (Exception e) {
			Utils.Loge(TAG, e.toString());
			e.printStackTrace();
			Utils.Loge(TAG, "*" + builder.toString() + "*");
			//reset the XML holder and the sections the failed text left open
			builder.setLength(0);
			isDoingContestResults = false;
			isDoingTaskResults = false;
			return false;
		}
	}

	/**
	 * Null when the handler was built without a remote address.
	 */
	public ResultList getClientResultList() {
		return clientResultList;
	}
}
