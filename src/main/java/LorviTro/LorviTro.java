package LorviTro;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AdImpression;
import unnamed.AdRequestThread;

/**
 * Serves ads for one application slot, rotates them on a timer and keeps per-ad impression counts
 * in a record store, so counts survive restarts and are sent with the next click.
 */
public class LorviTro {

    // === Configuration (filled in by constructor) ===
    // --------------------------------------------
    private MIDlet midlet;
    /**
     * Together with slotId, this names the record store and goes with every ad request.
     */
    private int appId;
    private int slotId;
    /**
     * Zero turns off timed rotation in getAd; ads then change only through nextAd.
     */
    private long refreshSeconds;

    // === Ads handling ===
    // --------------------
    private Vector ads = new Vector(); // Vector of Ad-objects

    /**
     * Kept in range by taking the incremented index modulo ads.size() on every advance.
     */
    private int currentIndex = 0; // Current visible Ad index in the vector

    /**
     * Set by requestAds and never cleared in this class, so getAd launches at most one request per
     * instance.
     */
    private boolean requestPending; // Has a request been made?

    /**
     * Compared against the 10-second loading window in getAd.
     */
    private long requestTime; // When was the request made?

    /**
     * Null until the first getAd call.
     */
    private Ad currentAd; // Stores current that was served

    /**
     * A negative id makes onAdClick open the fixed fallback address instead of the click URL.
     */
    private Ad freeSoftwareAd = new Ad(-1, "", "Free software"); // Served if no ads are available

    /**
     * Id 0 makes onAdClick ignore clicks on this placeholder.
     */
    private Ad loadingAd = new Ad(0, "", "Please wait.. Loading..");

    // === Ad clicking ===
    // -------------------
    public String clickUrl = ""; // Where to go when user clicks ad

    /**
     * Once true, saveImpressions stops persisting, so counts already sent with a click are not
     * written back. It returns to false only if the platform request throws.
     */
    private boolean clicked = false; // Was ad clicked?

    // === Local data storage ==
    // ------------------------
    private RecordStore recordStore; // Used for storing local data.
                                     
    // === Impressions handling === 
    // --------------------------- 
    
    // Keeps record of the shown ads, passed with click to the
    // server so that it can update the statistics.
    
    private Vector impressions = new Vector(); // Vector of AdImpression objects
    
    // === Error handling ==
    // ---------------------
    private String errorMessage = "";
    
    // === Ad displaying logic ===
    // --------------------------- 
    private long adShownTime;
    
    // === Browser recognition ===
    // ---------------------------
    private String userAgent;
    
    // === API version ===
    // -------------------
    private final static String apiVersion = "1.1";
    
    /**
     * The constructor of the API. 
     * @param parentMIDlet A reference to the current MIDlet. 
     * @param applicationId The application ID
     * @param slotId Advertising slot ID
     * @param refreshSeconds How often the ad will be refreshed (in seconds)
     */
    public LorviTro(MIDlet parentMIDlet, int applicationId, int slotId, int refreshSeconds) {
        // Used for platformRequest, the app properties and the request thread.
        this.midlet = parentMIDlet;
                
        this.appId = applicationId;
        this.slotId = slotId;
        this.refreshSeconds = refreshSeconds;
        
        try {
            // The store name is per application and slot, e.g. "MAD_12_3" for application 12, slot
            // 3. If opening fails, recordStore stays null and every later store access throws and
            // is swallowed.
            recordStore = RecordStore.openRecordStore("MAD_" + applicationId + "_" + slotId, true);
        } catch(Exception e) {
            // Ignore any errors, we might e.g no permission.
        }

        // Restores counts left from earlier sessions so they go out with the next click.
        loadImpressions();
    }
    
    /**
     * Returns the current ad that should be displayed. 
     * @return The current Ad-object that should be displayed
     */
    public Ad getAd() {
        // The first call starts the request; later calls only read whatever ads have been added
        // since.
        if(!requestPending)
            requestAds();
        
        // If we have no ads, set either to free software or updating, depending
        // if we have an error or not.
        if(ads.size() == 0) {
            // ..if we have an active request, but no errors - show loading
            if(getError().equals("") 
               && (System.currentTimeMillis() - requestTime) < 10000)
                currentAd = loadingAd;
            
            else {
                // setError keeps only the first message, so an earlier request error is not
                // overwritten. After 10 s with no ads, or after any error, the free software ad is
                // served.
                setError("No ads found");
                currentAd = freeSoftwareAd;
            }
        } 
        
        // We have ads..
        else {
            // adShownTime of 0 means no ad has been shown yet; the first ad is counted once here.
            if(this.adShownTime == 0) {
                // ..if this is the first time an ad is shown
                this.adShownTime = System.currentTimeMillis();                
                // currentIndex is still 0 here unless nextAd has already moved it.
                this.currentAd = (Ad) this.ads.elementAt(this.currentIndex);
                
                recordImpression(this.currentAd.id);
            }
            
            else if(this.refreshSeconds != 0 && adShownTime + (1000 * refreshSeconds) < System.currentTimeMillis()) {
                // ..if this isn't the first time; check if we should show new ad
               if(this.currentAd.getType() == 2)
                   this.currentAd.stop();
                
                // Advances only after refreshSeconds * 1000 ms, e.g. 60 gives a new ad once a
                // minute. The index wraps to 0 after the last ad.
                this.currentIndex = (++this.currentIndex) % this.ads.size();
                // Restarts the refresh interval from this showing.
                this.adShownTime = System.currentTimeMillis();                
                this.currentAd = (Ad) this.ads.elementAt(this.currentIndex);
                
                recordImpression(this.currentAd.id);
            }
            
            // Type 2 ads get a back reference to this injector, and are stopped before being
            // replaced.
            if(currentAd.getType() == 2) {
                this.currentAd.injector = this;
            }
        }
        
        // After dismissAd, this stays the free software ad until the next timed advance or nextAd
        // call.
        return currentAd;
    }

    /**
     * Instructs the API to display the next ad.
     */
    public void nextAd() {
        // Without ads, currentAd is a placeholder or still unset, so there is nothing to rotate.
        if(ads.size() == 0)
            return;
        
        // Take cleanup actions for current ad
        if(this.currentAd.getType() == 2)
            this.currentAd.stop();
        
        // Switch to next ad
        this.currentIndex = (++this.currentIndex) % this.ads.size();
        // adShownTime is not reset here, so a timed advance in getAd can follow soon after.
        this.currentAd = (Ad) this.ads.elementAt(this.currentIndex);
        
        if(currentAd.getType() == 2)
            this.currentAd.injector = this;
        
        // Record statistics about ad
        recordImpression(this.currentAd.id);
    }

    /**
     * Passes the click to the API for processing.
     * @param ad The Ad that the user clicked.
     */
    public void onAdClick(Ad ad) {
        // No clicking for errorneous ads
        if(ad.id == 0)
            return;

        // A negative id opens the fixed address without the counts, but a request that does not
        // throw still clears them below.
        String url = null;
        String impressionsEncoded = null;

        // When tapped on update, we launch new url.
        if(ad.id < 0)
            url = "http://wap.getjar.com";
        else {
            // Set before any further impressions are recorded, so none of them are written to
            // storage while the click is handled.
            clicked = true;
            // The URL carries the API version, the ad id and any positive counts, e.g.
            // "&version=1.1&clickID=7&imps=7-2,9-1".
            url = clickUrl + "&version=" + apiVersion + "&clickID=" + ad.id;

            // Encode clicks passed to server
            if(!(impressionsEncoded = serializeImpressions()).equals(""))
                url += "&imps=" + impressionsEncoded;
        }

        // Platform request all set, launch the ad!
        try {
           // A true result means the platform needs the MIDlet to exit before it can open the URL.
           // Impressions are cleared in either case, unless the request throws.
           if(midlet.platformRequest(url))
               midlet.notifyDestroyed();

           // Now is good time to reset pending impressions.
           clearImpressions();
           
        } catch(Exception e) {
            // Most likely the user did not allow platformRequest.
            clicked = false;
        }
    }

    /**
     * Returns string detailing the error (if any).
     * @return String with the details of the occured error.
     */
    public String getError() {
        // An empty string means no error; getAd compares against it.
        return errorMessage;
    }

    // INTERNAL METHODS
    // ----------------
    /*
     * Requests a new set of Ad objects from the remote server.
     */
    private void requestAds() {
        // requestTime drives the 10-second loading window in getAd.
        this.requestTime = System.currentTimeMillis();
        this.requestPending = true;

        // Launch new request thread
        new AdRequestThread(appId, slotId, getUserAgent(), readCachedState(),
                this, midlet).start();
    }
    
    /*
     * Returns the User Agent that should be used for ad requests.
     */
    public final String getUserAgent() {
        
        // Resolved once and cached; each fallback is tried only when the previous property is
        // null.
        if(userAgent != null)
            return userAgent;
        
        // Try to read it from JAD
        if((userAgent = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT")) != null)
            return userAgent;
        
        // Fall back to the platform name
        if((userAgent = System.getProperty("microedition.platform")) != null)
            return userAgent;
        
        // Fall back to the device model
        if((userAgent = System.getProperty("device.model")) != null)
            return userAgent;
        
        // Not cached, so the property lookups repeat on the next call.
        return "Unknown";
    }
    
    /*
     * Returns the current state of the RecordStore.
     */
    private String readCachedState() {
        // Record 1 holds the cached state passed to the request thread. It is empty when absent or
        // unreadable.
        String recordData = "";

        try {
            byte[] record = recordStore.getRecord(1);
            // Decoded with the platform default charset.
            recordData = new String(record, 0, record.length);

        } catch (Exception e) {
            // An error occured trying to read the record (properly
            // non-existant). Skip it it and act as there is no cached
            // data.
        }

        return recordData;
    }

    /* 
     * Stores data on device about which ads were shown during session
     *
     */
    private void recordImpression(int adID)
    {
		/*See if the ID is already in the vector. If not, add it and set
	  	* its 'shown' value to '1'
	  	*/
       boolean notFoundInList = true;
       
    	// One entry per ad id; repeated showings increment shown instead of adding entries.
    	for( int i = 0; i < impressions.size(); i++ ){
    		if( ((AdImpression) impressions.elementAt(i)).adId == adID){
    			((AdImpression) impressions.elementAt(i)).shown++;
    			notFoundInList = false;
    			break;
    		}
    	}
    	
    	if(notFoundInList)
    		impressions.addElement( new AdImpression(adID, 1) );

		// Now save imp s to record store
		saveImpressions();
    }

    /*
     * Remove single impression. 
     */
    private void removeImpression(int adID) { 
        // Now, lets find the corresponding ID in the vector that keeps
        // track of the shown ads and subtract one from the corresponding ad ID's
        // 'shown' value.
        for(int i = 0; i < impressions.size(); i++) {
            // Only the first matching entry changes, and an absent id does nothing. The count can
            // reach zero or below; such entries are skipped when serializing. The change is stored
            // only by the next save.
            if(((AdImpression) impressions.elementAt(i)).adId == adID) {
    		    ((AdImpression) impressions.elementAt(i)).shown--;
    		    break;
            }
    	}        
    }
    
    
    /*
     * Save all impressions to record store.
     */
    private void saveImpressions() {
        // After a click, nothing is persisted.
        if(clicked)
            return;
        
        // The string holds only digits, minus signs and commas, so its length is also its byte
        // count.
        String imps = serializeImpressions(); 
        try {
            // Record 2 holds the impressions. If setRecord fails, addRecord stores the string
            // under the next free record id.
            recordStore.setRecord(2, imps.getBytes(), 0, imps.length());

        } catch (Exception e) {

            try // Record does probably not exist, atleast lets
                // make sure
            {
                // In an empty store the new record gets id 1, the id readCachedState reads as
                // cached state.
                recordStore.addRecord(imps.getBytes(), 0, imps.length());
            } catch (Exception e2) { // Something's fubar.
                                        
            }
        }
    }
    
    /*
     * Serialize impressions vector into the transfer format 
     * 
     * @return A string containing all impressions in this format: id-shown[,id-shown][,id-shown]...
     */
    public final String serializeImpressions() {
        // Entries with shown <= 0 are skipped, e.g. 7 shown 2, 9 shown 0 and 4 shown 1 give
        // "7-2,4-1". The result is empty when none is positive.
        String serialized = "";
        String sep = "";
        
        for(int i = 0; i < impressions.size(); i++) {
            AdImpression imp = (AdImpression) impressions.elementAt(i);

            if(imp.shown > 0) {
                if(!serialized.equals(""))
                    sep = ",";
                else
                    sep = "";
                
                serialized += sep + imp.adId + "-" + imp.shown;
            }
        }
        
        return serialized;
    }


    /*
     * Load all impressions 
     */
    private void loadImpressions() {
        String records;

        // First try to get the results
        try{
           // A missing store, or a missing or empty record 2, leaves the list empty.
           records = new String( recordStore.getRecord(2) );
			  
           // An empty record is left as an empty list rather than split.
           if(records.length() == 0)
        	   return;
           
        }catch(Exception e){
           return;
        }

        // Expects the "id-shown[,id-shown]" format written by serializeImpressions.
        String[] impres = AdRequestThread.split(records, ",", 0);

        String[] curImpression;

        // Now lets split results by id-shown pairs.
        for(int i = 0; i < impres.length; i++) {
	   	   // Each pair must contain a "-". Entries are appended as read, without merging duplicate
	   	   // ids.
	   	   curImpression = AdRequestThread.split( impres[i], "-", 2);
   		   // Each pair must split into two parts; otherwise indexing the missing part throws.
   		   impressions.addElement( new AdImpression( AdRequestThread.toInt(curImpression[0]), 
                                                     AdRequestThread.toInt(curImpression[1]) ) );
	    }
    }
    
    /*
     * Remove all impressions from storage
     */ 
    public final void clearImpressions() {
        try {
            String imps =  ""; // create an empty impression vector
            // Record 2 is emptied rather than deleted, so later setRecord calls keep writing to
            // the same id.
            recordStore.setRecord(2, imps.getBytes(), 0, imps.length());
  
        } catch (Exception e) {
            // Yes, this is sad..
        }        
        
        // Also wipe our internal Vector..
        impressions.removeAllElements(); 
    }
    
    /*
     * Adds ad to the internal Vector.
     * 
     * @param ad The ad to be added to the vector.
     */
    public final void addAd(Ad ad) {
        // Ads are only appended, so arrival order is rotation order.
        ads.addElement(ad);
    }
    
    /*
     * Saves a string to the record store as a new record.
     * 
     * @param str The string to be saved as a record.
     */
    public final void saveRecord(String str) {
        try {
            byte[] bytes = str.getBytes();
            // Always adds a new record; the first record added to an empty store gets id 1, which
            // readCachedState reads.
            recordStore.addRecord(bytes, 0, bytes.length);
            
        } catch(Exception e) {
            // We got an error updating record store. This might become handy
            // during debugging.
        }
    }
    
    
    /*
     * Sets the error message for the last error that occured. Only
     * the first error is stored.
     * 
     * @param errorMsg The error message to be set.
     */
    public final void setError(final String errorMsg) {
        // Only the first error is kept and nothing shown clears it, so once it is set, getAd
        // serves the free software ad whenever there are no ads.
        if(errorMessage.equals(""))
            this.errorMessage = errorMsg;
    }


    /*
     * User requested that the ad should be dismissed.
     */
    public final void dismissAd(Canvas canvas) {
        // Remove impression of the dismissed ad from the stack, we
        // won't count it.
        removeImpression(this.currentAd.id);
        
        // Show "free software"
        this.currentAd = this.freeSoftwareAd;
        
        // Request a repaint.
        canvas.repaint();
    }
}
