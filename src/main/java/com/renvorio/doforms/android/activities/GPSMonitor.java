/*
 * Shows two live, newest-first lists of location fixes. The first holds up to 10 positions from
 * the tracking service: its shared list on resume, then broadcasts sent with the "GPSMonitor"
 * action. The second holds up to 30 fixes read directly from the GPS and network providers. Every
 * entry goes through addLocation, which picks the list, drops the oldest entry when full and
 * inserts at the top, while the frozen flag blocks all additions. onResume registers the location
 * listener and the broadcast receiver, and onPause removes them, so updates arrive only while the
 * screen is in the foreground. Speeds are converted with the unit index read from preferences in
 * onCreate, which must run before any item is built.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Provides a way to check the accuracy of the GPS receiver of the system.
 */
public class GPSMonitor extends Activity
{
	// Factors converting m/s to km/h (index 0) and mph (index 1)
	public final static float[] speedFactors = { 3.6f, 2.2369f };
	
	/**
	 * While true, addLocation ignores every new fix and onResume keeps the existing sent list
	 * instead of rebuilding it.
	 */
	public boolean frozen = false;
	
	/**
	 * Toggled by long-pressing the speed header; when true, rows also show the status and maximum
	 * speed carried in the fix extras.
	 */
	public boolean showExtras = false;
	
	/**
	 * Index into speedFactors: 0 for km/h, 1 for mph; set in onCreate with 1 as the default.
	 */
	public int speedUnit;
	
	private static final String TAG = "GPSMonitor"; 
	
	private static final int REQUEST_COARSE_FINE_LOCATION = 456;
	
	/**
	 * Both lists hold the newest item first; the initial capacities match the caps of 10 and 30
	 * enforced in addLocation.
	 */
	public final ArrayList<GPSMonitorItem> sentItems = new ArrayList<GPSMonitorItem>(10);
	public final ArrayList<GPSMonitorItem> readItems = new ArrayList<GPSMonitorItem>(30);
	
	public ListView sentList;	
	public ListView readList;
	
	public LocationManager locationManager; 

	// Structure that is used to hold the data that is shown in the list view.
	public class GPSMonitorItem
	{
		String time;
		int accuracy;
		float speed;
		/**
		 * -1 marks a fix that carried no MAX_SPEED extra; the adapter shows maximum speed only
		 * when it is zero or more.
		 */
		float maxSpeed = -1f;
		String status;
		String coords;
	
		public GPSMonitorItem(Location loc)
		{
			setLocation(loc);
		}
		
		/**
		 * Copies display values from a fix. Speeds are converted with the activity's current
		 * speedUnit, e.g. 10 m/s in mph gives 22.369, which the adapter shows as 22.37.
		 */
		public void setLocation(Location loc)
		{
			SimpleDateFormat formater = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.US);
			long timestamp = loc.getTime();
			time = formater.format(new Date(timestamp));
			// getAccuracy is in meters and the cast truncates, so 4.9 shows as 4.
			accuracy = (int) loc.getAccuracy();
			speed = loc.getSpeed()*speedFactors[speedUnit]; // converted from m/s to the selected unit
			coords = loc.getLatitude() + ", " + loc.getLongitude();
			Bundle b = loc.getExtras();
			if (b != null)
			{
				
				// A negative stored maximum is left unscaled, so it keeps meaning that no maximum
				// is known.
				maxSpeed = b.getFloat("MAX_SPEED", -1f);
				if(maxSpeed >= 0)
					maxSpeed = maxSpeed*speedFactors[speedUnit];
				status = b.getString("STATUS");				
			}
		}
		
	}
	
	/**
	 * Caches a row's text views in the row's tag so that recycled rows skip findViewById.
	 */
	public class TagHolder
	{
		TextView time;
		TextView speed;
		TextView accuracy;
		TextView coords;

		private TagHolder() {}
	}
	
	/**
	 * Renders a live list of items; it keeps the list reference passed in, so callers change
	 * sentItems or readItems and then notify the adapter.
	 */
	public class GPSAdapter extends BaseAdapter
	{
		
		private List<GPSMonitorItem> items;
		private Context mCtx;
		private DecimalFormat df;

		public GPSAdapter(Context ctx, List<GPSMonitorItem> items)
		{
			df = new DecimalFormat("0.00");
			mCtx = ctx;
			this.items = items;
		}
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public GPSMonitorItem getItem(int pos) 
		{
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) 
		{
			// Positions double as ids; the lists shift on every insert, so ids do not follow an
			// item.
			return pos;
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) 
		{
			TagHolder holder;
	        // A null view means there is no row to recycle, so one is inflated and given a new
	        // holder; otherwise the holder stored in the tag is reused.
	        if (v == null) 
	        {
	            LayoutInflater vi = LayoutInflater.from(mCtx);
	            v = vi.inflate(R.layout.gps_monitor_item, null);
	            holder = new TagHolder();
	            holder.time  = (TextView) v.findViewById(R.id.time);
	            holder.accuracy = (TextView) v.findViewById(R.id.accuracy);
	            holder.speed = (TextView) v.findViewById(R.id.speed);
	            holder.coords = (TextView) v.findViewById(R.id.coordinates);
	            v.setTag(holder);
	        } 
	        else 
	        {
	            holder = (TagHolder) v.getTag();
	        }
	        
	        GPSMonitorItem item = getItem(pos);
	        holder.time.setText(item.time);
	        // Extras are appended only when present, giving the accuracy followed by "/ " and the
	        // status text.
	        if(showExtras && item.status != null)
	        	holder.accuracy.setText(item.accuracy + "/ " + item.status);
	        else
	        	holder.accuracy.setText(item.accuracy + "");
		    // With extras on and a known maximum, a speed of 22.37 and a maximum of 40.25 render
		    // as "22.37/ 40.25".
		    if(showExtras && item.maxSpeed >= 0)
			 	holder.speed.setText(df.format(item.speed) + "/ " + df.format(item.maxSpeed));
		    else 
		    	holder.speed.setText(df.format(item.speed));	        	
	        holder.coords.setText(item.coords);
	        return v;
		}
		
	}
	
	/**
	 * Closes the screen.
	 * 
	 * @param v the clicked view
	 */
	public void closeMonitor(View v)
	{
		finish();
	}
	
	/**
	 * Stops the updates on the screen.
	 * @param v the clicked view
	 */
	public void onFreeze(View v)
	{
		 // The button's own label switches to the unfreeze title while frozen and back to the
		 // freeze title otherwise.
		 frozen = !frozen; 
		 TextView tw = (TextView) v;
		 int msg = frozen ? R.string.gps_unfreeze_title : R.string.gps_freeze_title;
		 tw.setText(msg);
	}
	
	/**
	 * Restarts the screen cleaning all the history.
	 * @param v the clicked view
	 */
	public void onRestart(View v)
	{
		// Takes a View so it serves as a click handler, separate from the lifecycle onRestart();
		// both adapters are notified so the emptied lists redraw.
		sentItems.clear();
		readItems.clear();
		((BaseAdapter) sentList.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) readList.getAdapter()).notifyDataSetChanged();		
	}

	
    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppUtils.instance.setActivityContentView(this, R.layout.gps_monitor);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The preference may be stored as a string, in which case reading it as an int throws
    	// ClassCastException. It is then parsed and rewritten as an int, e.g. "0" becomes 0
    	// (km/h), for later reads.
    	try{
    		speedUnit = prefs.getInt("speed_unit", 1);
    	}catch(ClassCastException e){
    		speedUnit = Integer.parseInt(prefs.getString("speed_unit", "1"));
    		prefs.edit().remove("speed_unit").putInt("speed_unit", speedUnit).commit();
    	}
        
        View container = findViewById(R.id.main_container);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Forces the root container to fill the window when it has layout parameters.
        if(params != null)
        {
        	params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        	params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        
        sentList = (ListView) findViewById(R.id.sent_container);
        sentList.setAdapter(new GPSAdapter(this, sentItems));        
        
        readList = (ListView) findViewById(R.id.read_container);
        readList.setAdapter(new GPSAdapter(this, readItems));        
                
        @SuppressWarnings("unused")
		TextView error = (TextView) findViewById(R.id.error);
        
        LinearLayout l = (LinearLayout) findViewById(R.id.sent_header);

        // Bolds every header cell; each child of the header layout must be a TextView or the cast
        // fails.
        for(int i = 0; i < l.getChildCount() ; i++)
        {
        	TextView tw = (TextView) l.getChildAt(i);
        	tw.setTypeface(Typeface.DEFAULT_BOLD);
        }
        
        View view = l.findViewById(R.id.speed);
		
        view.setOnLongClickListener(new View.OnLongClickListener() {
        	// Labels indexed by speedUnit, in the same order as speedFactors.
        	private final String[] units = new String[]{" (kmh)", " (mph)"}; 
			private String oriTitle;
			@Override
			public boolean onLongClick(View v) 
			{
			    TextView tw = (TextView) v;	
			    showExtras = !showExtras;
			    
			    // Captures the header text once, so repeated toggles append the unit to the
			    // original title rather than stacking labels.
			    if(oriTitle == null)
			    	oriTitle = tw.getText().toString();
			    tw.setText(oriTitle +((showExtras)? units[speedUnit] : ""));
			    ((BaseAdapter) sentList.getAdapter()).notifyDataSetInvalidated();			    
				return true;
			}
		});
        
        view.setOnClickListener(new View.OnClickListener() {
			@Override			
			public void onClick(View v) 
			{
				boolean extras = showExtras;
			}
		});
        
        l = (LinearLayout) findViewById(R.id.read_header);

        for(int i = 0; i < l.getChildCount() ; i++)
        	((TextView)l.getChildAt(i)).setTypeface(Typeface.DEFAULT_BOLD);


        // Used by onResume, onPause and the permission result to add and remove the listener.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public final void onPause() 
    {
    	super.onPause();
    	// Mirrors the registrations made in onResume, so no fixes or broadcasts arrive while
    	// paused.
    	locationManager.removeUpdates(locationListener); 
    	unregisterReceiver(trackingReceiver);
    }
    
    @Override
	public final void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "onRequestPermissionsResult");
		switch (requestCode)
		{
			case REQUEST_COARSE_FINE_LOCATION:
			{
				// Finishes only when neither fine nor coarse location is granted; either one is
				// enough to try registering.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					Log.i(TAG, "onRequestPermissionsResult finish 2");
					finish();
				}
				else
				{
					Log.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");
					try
					{
						// Register the listener with the Location Manager to receive location updates
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0, locationListener );
						// Both providers feed the same listener with no minimum time or distance,
						// so every fix from either one lands in the read list.
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 0, 0, locationListener );
					} catch (SecurityException e)
					{
						e.printStackTrace();
						Log.i(TAG, "onRequestPermissionsResult finish");
						finish();
					}
				}
			}
		}
	}

    @Override
    public final void onResume() 
    {
        super.onResume();
        
        List<Location> list = TrackingService.getTrackingList();
        // Holds the tracking service list's lock while copying, so the list is not changed
        // mid-iteration.
        synchronized (list) 
        {
            // The sent list is rebuilt from the tracking service's list on every resume unless the
            // screen is frozen, while the read history is kept.
            if (!frozen)
            {
            	sentItems.clear();
            	((BaseAdapter) sentList.getAdapter()).notifyDataSetChanged();
            }
            // Each fix is inserted at the top, so the last element of the service list ends up
            // first; when frozen, addLocation drops them all.
            for (Location loc: list) 
            {
            	addLocation(loc, true);
            }

            try {
					// Register the listener with the Location Manager to receive location updates
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0, locationListener );
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0, locationListener );
			} catch (SecurityException e)
            {
					e.printStackTrace();
					// A SecurityException means location permission is missing; the answer arrives
					// in onRequestPermissionsResult, which repeats the registration.
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_FINE_LOCATION);
					Log.i(TAG, "onResume requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
            }
            
            // 2 = Context.RECEIVER_EXPORTED
            registerReceiver(trackingReceiver, new IntentFilter("GPSMonitor"), 2);
        }
        
    }  
    
    // Define a listener that responds to location updates
    public final LocationListener locationListener = new LocationListener() 
    {
        @Override
        public void onLocationChanged(Location location) 
        {  
        	Date now = new Date();
			long timeLoc = location.getTime();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.Sz");
			// Log the device time against the fix time, then stamp the fix with the device time
			Log.d(TAG, "Time is different - current:" + formatter.format(now)  + " ~ loc:" + formatter.format(new Date(timeLoc)));
			// After this, the read list shows when the device received the fix rather than the
			// provider's timestamp.
			location.setTime(now.getTime());
			addLocation(location, false);
        }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
    };  
    
    // Stores the broadcasted position on the sent list
    public final BroadcastReceiver trackingReceiver = new BroadcastReceiver() 
    {
    	
        @Override
        public void onReceive(Context context, Intent data) 
        {

            // Ignores intents that carry no Location under the "GPSMonitor" extra.
            if (data == null || (data.getParcelableExtra("GPSMonitor") == null)) 
            {
            	Log.d(TAG, "Data is null: " + data);
                return;
            }

            Location loc = (Location) data.getParcelableExtra("GPSMonitor");            
            addLocation(loc, true);
        }
    };   	
   
    /**
     * Single entry point for both lists: sent selects sentItems with a cap of 10, otherwise
     * readItems with a cap of 30.
     */
    public final void addLocation(Location location, boolean sent)
    {
    	if(frozen)
    		return;
    	
    	List<GPSMonitorItem> items = (sent) ? sentItems : readItems;
    	ListView list = (sent) ? sentList : readList;
    	int max = (sent)? 10 : 30;
    	synchronized (items) 
    	{
			// Items are newest first, so index max-1 is the oldest. For example, with 10 sent
			// items the tenth is dropped before the new one goes to index 0, keeping the size at
			// 10.
			if (items.size() == max)
				items.remove(max - 1);
			items.add(0,new GPSMonitorItem(location));				

			((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); 
			// Scrolls back to the top so the newest entry is visible.
			list.setSelection(0);		
		}
    }
    
    
}
