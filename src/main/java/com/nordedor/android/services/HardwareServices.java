/*
 * A bound Android service that reads the light sensor from creation and, once enabled and started,
 * the accelerometer, and exposes readings, sensitivity settings, vibration and detector statistics
 * through an IHardwareServices stub. Accelerometer events go from onSensorChanged to
 * MotionTriggered, which runs DetectMotionEventNew to set the one-shot launched or landed flag and
 * then notifies the single registered callback with a corrected timestamp. The detector asks the
 * callback whether the device is flying, to choose between launch and landing detection. It keeps
 * counts, timestamps and a filtered acceleration across events, so every event must pass through
 * this one instance in order. Motion sensing starts only through setMotionSensorRunning or
 * setEnableMotion, and onDestroy unregisters every listener and drops the callback.
 */
package com.nordedor.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.FloatMath;

import com.nordedor.common.TimeFunctions;

public class HardwareServices extends Service implements  SensorEventListener
{
	private final static String		TAG = "HardwareServices";  //Logging TAG
	private final static boolean	DEBUG = false; //Logging control.
	
	private SensorManager 	mSensorManager;
	private Sensor 			mLight, mMotion;													//Hardware Sensor (light and accelerometers)
    private Vibrator 		mVibrator;															//Vibrator
    /**
     * lightmax is copied from the sensor's maximum range on each light event, so it stays 0 until
     * the first reading arrives, and _getLightPercent reports 100 in that case.
     */
    private float 			currentLightReading=0, lightmax=0;									//Variables used for light sensor reading and maximum light reading

	/**
	 * mMotionRunning mirrors whether the accelerometer listener is registered, and bEnableMotion
	 * decides whether it may be registered at all; mUseMotionWhenScreenOff is only stored and
	 * reported here.
	 */
	private boolean			mMotionRunning = false, bEnableMotion=true,
							mUseMotionWhenScreenOff=true;    	
	private int				mLaunchSensitivity = 45, mLandingSensitivity = 25;					//Sensitivity defaults
	private boolean			mIsFlying=false;													//track if we are flying or not
    /**
     * The threshold constants are scaled by the sensitivity percentage and added to gravity; the
     * time constants (milliseconds) are scaled the same way to give how long the threshold must be
     * exceeded.
     */
    private static int 		LAUNCH_ACCEL_THRESHOLD = 20;
    private static int 		LAUNCH_ACCEL_TIME = 900;
    
    private static int 		LAND_ACCEL_THRESHOLD = 20;
    private static final float GRAVITATIONAL_ACCELERATION = SensorManager.GRAVITY_EARTH;		// Standard gravity in m/s^2
    private static int 		LAND_ACCEL_TIME = 150;
    
    /**
     * Only one callback is held, so each addListener call replaces the previous one.
     */
    private IHardwareServicesCallback callback = null;											//callback to Bound service
							
	
	public HardwareServices()
	{
		super();		
	}

	public void onCreate(){
		super.onCreate();
		
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);		//Establish Sensor Manager
		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);						//turn on light sensor
		mSensorManager.registerListener(this,mLight,SensorManager.SENSOR_DELAY_NORMAL);		//register listener with update rate
       	mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);							//Reference to Vibrator
	}

	@Override
	public void onDestroy() {
		callback = null;
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}
 		
	@Override
	public IBinder onBind(Intent arg0) {    
		// Each bind returns a new stub, but all stubs act on this service's shared fields, so any
		// client's addListener replaces the callback for all of them.
		return new IHardwareServices.Stub() {
	
		@Override
		public void addListener(IHardwareServicesCallback object) throws RemoteException {
			callback = object;			
		}
		
		@Override
		public void vibrate(long milliseconds) throws RemoteException {
			_vibrate(milliseconds);
		}
		
		@Override
		public float getLightMax() throws RemoteException {			
			return _getLightMax();
		}
		
		@Override
		public float getLightReading() throws RemoteException {
			return _getLightReading();					
		}
		
		@Override
		public int getLightPercent() throws RemoteException {			 
			return _getLightPercent();				
		}

		@Override
		public boolean isMotionSensorRunning() throws RemoteException {
			return _isMotionSensorRunning();
		}
		
		@Override
		public boolean setMotionSensorRunning(boolean bool) throws RemoteException {				
			return _setMotionSensorRunning(bool);
		}

		@Override
		public int getLaunchSensitivity() throws RemoteException {			
			return _getLaunchSensitivity();
		}
		
		@Override
		public void setLaunchSensitivity(int sensitivity) throws RemoteException {			
			_setLaunchSensitivity(sensitivity);			
		}
			
		@Override
		public int getLandingSensitivity() throws RemoteException {			
			return _getLandingSensitivity();
		}
		
		@Override
		public void setLandingSensitivity(int sensitivity) throws RemoteException {						
			_setLandingSensitivity(sensitivity);
		}
		
		@Override
		public void setFlying(boolean flying) throws RemoteException {			
			_setFlying(flying);
		}
		@Override
		public boolean isFlying() throws RemoteException {			
			// This returns the value stored by setFlying; the motion detector does not read it and
			// asks the callback instead.
			return mIsFlying;
		}

		@Override
		public boolean isEnableMotion() throws RemoteException {			
			return _isEnableMotion();
		}

		@Override
		public void setEnableMotion(boolean enabled) throws RemoteException {			
			_setEnableMotion(enabled);
		}

		@Override
		public boolean isUseMotionWhenScreenOff() throws RemoteException {		
			return _isUseMotionWhenScreenOff();
		}

		@Override
		public void setUseMotionWhenScreenOff(boolean bool) throws RemoteException {
			_setUseMotionWhenScreenOff(bool);
		}
		
		@Override
		public String getAccellerometerStats() throws RemoteException {			
			return _getAccelerometerStats();
		}
		};
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Do nothing. We do not use this
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(event.sensor.getType() == Sensor.TYPE_LIGHT)	{
			currentLightReading = event.values[0];
			// Refreshed on every light event because mLight is the only light sensor registered.
			lightmax = mLight.getMaximumRange();
		} else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			MotionTriggered(event);
		}
	}	

	private void _vibrate(long milliseconds)	{
		mVibrator.vibrate(milliseconds);
	}
	
	private float _getLightMax()
	{
		return lightmax;
	}
	private float _getLightReading()  {
		return currentLightReading;			
	}
	private int _getLightPercent()	{
				
		// Example: a reading of 500 with a maximum of 1000 gives (int)(0.5*100) = 50; a reading
		// above the maximum gives more than 100.
		return lightmax ==0 ? 100 : (int) (currentLightReading/lightmax*100);
	}
        
        
    /**
     * Seeded with gravity so the first filtered value starts near a stationary reading rather than
     * near zero.
     */
    float 			lastAccel = GRAVITATIONAL_ACCELERATION; // Make sure this is in SI units of [m/s^2]
    private long 	lastTime = 0;
    private long 	lastLanding = 0;
    private long 	lastLaunch = 0;
    private long 	lastLandingIncrement = 0;
    private long 	lastLaunchIncrement = 0;
    /**
     * launchCount and landCount count over-threshold samples; launched and landed are set per
     * event and read by MotionTriggered straight after detection.
     */
    private int 	launchCount = 0;
    private int 	landCount = 0;
    boolean 		launched = false;
    boolean 		landed = false;
    
    
    /**
     * Diagnostic maxima for _getAccelerometerStats; they are only ever raised, never reset.
     */
    private int		maxLaunchCount = 0;
    private int		maxLandCount = 0;
    private float	maxLandG= 0;
    private int		maxLandGOccurrences = 0;
    private float	maxLaunchG= 0;
    private int		maxLaunchGOccurrences = 0;
    private float	landAccelThreashold=0;
    private float	launchAccelThreashold=0;
    private int		landAccelTime=0;
    private int		launchAccelTime=0;
    private int		maxLaunchReqCount = 0;
    private int		maxLandReqCount = 0;
    

	/**
	 * All four delays are in milliseconds and are compared with differences of
	 * System.currentTimeMillis values.
	 */
	private int mLaunchDisabledDelay = 500; // Length of time the launch activity should be ignored
	private int mLandDisabledDelay = 500; // Length of time the land activity should be ignored
	private int mLaunchResetDelay = 500; // Length of time the launch activity should be considered if no recent activity
	private int mLandResetDelay = 100; // Length of time the land activity should be considered if no recent activity

    /**
     * Analyzes accelerometer values for launch and land patterns.
     *
     * This function is passed the accelerometer values and compares then to current settings to determine if conditions
     * for launch or land exist.  Note, the acceleromeer readings contain data in all directions where the core unit
     * vector is based on G-force resulting in an acceleromter reading of 9.8 when the device is stationary and sitting 
     * on a table top.
     */
    private void DetectMotionEventNew (float[] values) {

        float x = values[SensorManager.DATA_X];
        float y = values[SensorManager.DATA_Y];
        float z = values[SensorManager.DATA_Z];       
        
        // Magnitude of the acceleration vector, about 9.81 when the device is lying still.
        float current = FloatMath.sqrt(x*x + y*y + z*z);

        float delta = current - lastAccel;
        // This works out to current - 0.1*lastAccel; with a steady reading it settles at
        // current/1.1, e.g. about 8.92 at rest, below both thresholds. Example: lastAccel 9.81 and
        // current 25 give 24.02.
        float currentAccel = lastAccel * 0.9f + delta;
        
        long curTime = System.currentTimeMillis();
        // On the first event timeDelta becomes 0, so that event only sets lastTime and is skipped.
        if (lastTime == 0)
            lastTime = curTime; 
        long timeDelta = curTime - lastTime;
        lastTime = curTime;

        // Skipping zero deltas also keeps the divisions by timeDelta below from dividing by zero.
        if (timeDelta > 0) {
        	boolean isFlying=false;

			// Without a callback, or if the remote call fails, isFlying stays false and only
			// launch detection runs.
			try {
				if (callback != null)
					isFlying = callback.isFlying();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
        	// Launches are looked for only on the ground and more than mLaunchDisabledDelay after
        	// the last landing; otherwise the count is cleared.
        	if ((curTime - lastLanding > mLaunchDisabledDelay) && (isFlying==false)){
        		if (currentAccel > getAccelThreasholdLaunch()){
	                lastLaunchIncrement = curTime;
	                launchCount++;	                
	            	// The last argument is the number of samples needed at the current sample
	            	// interval, kept for the statistics.
	            	setStatsLaunch(launchCount, currentAccel, (int) (getAccelTimeLaunch() / timeDelta)); 	                
            	} else if ( (curTime - lastLaunchIncrement > mLaunchResetDelay) ) {
	                launchCount = 0; 
	            }
           	} else {
           		launchCount = 0;
           	}

        	if ((curTime - lastLaunch > mLandDisabledDelay) && (isFlying==true)){            
            	if (currentAccel > getAccelThreasholdLand()) {
	                lastLandingIncrement = curTime;
	                landCount++;
	            	setStatsLand(landCount, currentAccel, (int) (getAccelTimeLand() / timeDelta)); 	                
            	} else if ((curTime - lastLandingIncrement > mLandResetDelay) ) {
	                landCount = 0; 
            	}
        	} else {
        		landCount=0;
        	}
       
            // lastAccel is only advanced for events with a positive time delta.
            lastAccel = currentAccel;
            
            // Example at launch sensitivity 45: the threshold is 9.81 + 20*0.45 = 18.81 and the
            // time is (int)(900*0.45)+100 = 505 ms; at 20 ms per sample 505/20 = 25, so a 26th
            // counted sample triggers. Firing clears both counts and sets lastLaunch, which starts
            // the landing-disabled window.
            if (launchCount > (getAccelTimeLaunch() / timeDelta) && (isFlying==false)){ 
                launchCount = 0;
                landCount = 0;
                launched = true;
                lastLaunch = curTime;
            } else 
                launched = false;
            
            // Example at landing sensitivity 25: the threshold is 9.81 + 20*0.25 = 14.81 and the
            // time is (int)(150*0.25)+50 = 87 ms; at 20 ms per sample 87/20 = 4, so five samples
            // trigger. The landing time then blocks launches for mLaunchDisabledDelay.
            if (landCount > (getAccelTimeLand() / timeDelta) && (isFlying==true)){
                launchCount = 0;
                landCount = 0;
                landed = true;
                lastLanding = curTime;
            } else 
               landed = false;       
        }
    }
      
    /**
     * Records the settings in force and the running maxima; the occurrence count also includes the
     * sample that has just raised maxLandG, since it is within 3 of itself.
     */
    private void setStatsLand(int count, float accel, int reqCount)
    {
    	landAccelThreashold = getAccelThreasholdLand();
    	landAccelTime = getAccelTimeLand();
    	if (reqCount>maxLandReqCount){
    		maxLandReqCount = reqCount;
    	}    	
        	
        if (count > maxLandCount){
        	maxLandCount = count;
        }
    	
    	if (accel > maxLandG){
    		maxLandG = accel;
    	}
    	
    	if (Math.abs(accel - maxLandG) < 3){
    		maxLandGOccurrences++;
    	}    	
    }
    
    /**
     * Launch counterpart of setStatsLand, with the same rule for counting near-maximum
     * occurrences.
     */
    private void setStatsLaunch(int count, float accel, int reqCount)
    {
    	launchAccelThreashold = getAccelThreasholdLaunch();
    	launchAccelTime = getAccelTimeLaunch();
    	if  (reqCount>maxLaunchReqCount){
    		maxLaunchReqCount = reqCount;
    	}
    	
    	if (count > maxLaunchCount){
        	maxLaunchCount = count;
        }
    	
    	if (accel > maxLaunchG){
    		maxLaunchG = accel;
    	}
    	
    	if (Math.abs(accel - maxLaunchG) < 3){
    		maxLaunchGOccurrences++;
    	}    	
    }
    
    
    /**
     * Builds a newline-separated name=value report of the launch and landing statistics for
     * display through the binder.
     */
    public String _getAccelerometerStats()
    {
    	String stats = "" 
    			+ "\n"
    			+ "\nmaxLaunchCount=" +  maxLaunchCount 
    			+ "\nmaxLaunchG=" +  maxLaunchG
    			+ "\nmaxLaunchGOccurrences="+  maxLaunchGOccurrences
    			+ "\nlaunchAccelThreashold="+  launchAccelThreashold 
    			+ "\nlaunchAccelTime="+  launchAccelTime 
    			+ "\nmaxLaunchReqCount=" + maxLaunchReqCount
    			+"\n"
    			+ "\nmaxLandCount=" + maxLandCount
    			+ "\nmaxLandG=" + maxLandG
    			+ "\nmaxLandGOccurrences=" +maxLandGOccurrences
    			+ "\nlandAccelThreashold="+landAccelThreashold
    			+ "\nlandAccelTime="+landAccelTime
    			+ "\nmaxLandReqCount="+maxLandReqCount;
    			
    	return stats;
    }
    
    
    private float getAccelThreasholdLaunch()
    {
    	// Sensitivity is read as a percentage, so 100 adds the full LAUNCH_ACCEL_THRESHOLD to
    	// gravity and 0 leaves the threshold at gravity.
    	return GRAVITATIONAL_ACCELERATION+(LAUNCH_ACCEL_THRESHOLD*(mLaunchSensitivity/100f));    	
    }
    
    private float getAccelThreasholdLand()
    {
    	return GRAVITATIONAL_ACCELERATION+(LAND_ACCEL_THRESHOLD*(mLandingSensitivity/100f));    	
    }
    
    private int getAccelTimeLaunch()
    {
    	// The fixed 100 ms keeps a minimum duration even at sensitivity 0.
    	return (int) (LAUNCH_ACCEL_TIME*(mLaunchSensitivity/100f))+100;
    }
    
    private int getAccelTimeLand()
    {
    	return (int) (LAND_ACCEL_TIME*(mLandingSensitivity/100f))+50;
    }
    
	
    /**
     * Launch needs isFlying false and landing needs it true within the same detection call, so at
     * most one notification is sent per event.
     */
    private void MotionTriggered(SensorEvent event){
    	
        DetectMotionEventNew(event.values);

    	if (launched){
       		_LaunchTriggered(TimeFunctions.getCorrectedSystemTime());
       	}
       	if (landed){
       		_LandingTriggered(TimeFunctions.getCorrectedSystemTime());
       	}
    	
    }
	private boolean _isMotionSensorRunning(){
		
		return mMotionRunning;		
	}
	
	/**
	 * Returns the resulting state: a request to start is turned into a stop while motion is
	 * disabled, and registration at SENSOR_DELAY_GAME happens only when not already running, so
	 * repeated calls do not register twice.
	 */
	private boolean _setMotionSensorRunning(boolean bool){
				
		if (bool == false)
		{
			if (_isMotionSensorRunning())
			{
				mSensorManager.unregisterListener(this,mMotion);//turn off motion sensor
			}			
			mMotionRunning=false;			
		}
		else 
		{
			if (_isEnableMotion()){
			
				if (_isMotionSensorRunning() == false)
				{
					mMotion=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //turn on motion sensor
					mSensorManager.registerListener(this,mMotion,SensorManager.SENSOR_DELAY_GAME);
					mMotionRunning=true;
				}
				else
				{
					mMotionRunning=true;
				}
			} else {
				if (_isMotionSensorRunning())
				{
					mSensorManager.unregisterListener(this,mMotion);//turn off motion sensor
				}			
				mMotionRunning=false;
			}
		}				
		
		return mMotionRunning;
	}
	
	private int _getLaunchSensitivity(){
		return mLaunchSensitivity; 
	}
	
	/**
	 * No range check is made; the value scales both the launch threshold and the launch time
	 * linearly.
	 */
	private void _setLaunchSensitivity(int sensitivity){
		mLaunchSensitivity = sensitivity; 		
	}
		
	private int _getLandingSensitivity(){
		return mLandingSensitivity; 
	}
	
	private void _setLandingSensitivity(int sensitivity){
		mLandingSensitivity = sensitivity; 		
	}
	private void _setFlying(boolean flying)
	{
		mIsFlying=flying;		
	}
	private boolean _isEnableMotion()
	{
		return bEnableMotion;		
	}
	private void _setEnableMotion(boolean enabled)
	{
		bEnableMotion = enabled;		
		// Disabling also unregisters the accelerometer at once, and enabling starts it at once.
		_setMotionSensorRunning(bEnableMotion);
	}

	private boolean _isUseMotionWhenScreenOff()
	{
		return mUseMotionWhenScreenOff;		
	}
	private void _setUseMotionWhenScreenOff(boolean bool)
	{
		mUseMotionWhenScreenOff = bool;		
	}
	
	
	/**
	 * Notifications are dropped when no callback is registered; a failed remote call is only
	 * printed.
	 */
	private void _LaunchTriggered(long time){		
		try {
			if(callback != null)
				callback.launchTriggered(time);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
	}
	
	private void _LandingTriggered(long time){		
		try {
			if(callback != null)
				callback.landTriggered(time);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
	}
	
}
