/*
 * Turns each SignalBreadcrumb in its list into a row view for an Android list. For each row it
 * formats the signal, coordinates and time, and colours and labels the row by whether it is a
 * tower or phone entry. It fills the cell identifiers according to the device's phone type, then
 * passes ImageLoader a 100x100 static map URL for the position. The construction flags control
 * highlighting (selectall, neighborcell) and whether dates appear (onlycritical). Row views are
 * recycled, so every value that differs between entries is rewritten on each getView call.
 */
package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class SignalBreadcrumbViewAdapter extends ArrayAdapter<SignalBreadcrumb>{

	private int				gResourceId;
	private Context			gContext;
	private boolean 		gSelectAll;
	private boolean			gNeighborCell;
	private boolean			gOnlyCritical;
	private String			gPreviewMapUrl;
    public ImageLoader gImageLoader;
	
	/**
	 * Leaves gOnlyCritical false, so rows built through this constructor show the time without the
	 * date.
	 */
	public SignalBreadcrumbViewAdapter(Context context, int textViewResourceId,  List<SignalBreadcrumb> objects, boolean selectall, boolean neighborcell)
	{
		super(context, textViewResourceId, objects);
		gResourceId = textViewResourceId;
		gContext = context;
		gSelectAll = selectall;
		gNeighborCell = neighborcell;
        // One loader per adapter, built on the application context and shared by all rows.
        gImageLoader=new ImageLoader(context.getApplicationContext());
	}
	public SignalBreadcrumbViewAdapter(Context context, int textViewResourceId,  List<SignalBreadcrumb> objects, boolean selectall, boolean neighborcell, boolean onlycritical)
	{
		super(context, textViewResourceId, objects);
		gResourceId = textViewResourceId;
		gContext = context;
		gSelectAll = selectall;
		gOnlyCritical = onlycritical;
		gNeighborCell = neighborcell;
        gImageLoader=new ImageLoader(context.getApplicationContext());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		SignalBreadcrumb signalBreadcrumb = getItem(position);		
		String signalString = Integer.toString(signalBreadcrumb.getSignalStrength());
		double latitude = signalBreadcrumb.getLatitude();
		// Five fixed decimals with at least one integer digit, so 60.1699 becomes "60.16990" and
		// -0.5 becomes "-0.50000".
		DecimalFormat df = new DecimalFormat("#0.00000");
		String latString = df.format(latitude);
		double longitude = signalBreadcrumb.getLongitude();
		String longitudeString = df.format(longitude);
		
		DateFormat dateformatter = null;
		// With onlycritical set, rows show both date and time; otherwise they show only the time.
		if(gOnlyCritical)
			dateformatter = DateFormat.getDateTimeInstance();
		else
			dateformatter = DateFormat.getTimeInstance();
		String datetimeString = dateformatter.format(new Date(signalBreadcrumb.getTime()));
		
		
		LinearLayout signalBreadCrumbView;
		
		// A new row wraps the inflated layout in a fresh LinearLayout. A recycled convertView is
		// assumed to be such a wrapper from an earlier call, which is why it can be cast directly.
		if (convertView == null){
			signalBreadCrumbView = new LinearLayout(gContext);
			LayoutInflater vi = (LayoutInflater)gContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(gResourceId, signalBreadCrumbView, true);
		} else {
			signalBreadCrumbView = (LinearLayout)convertView;
		}
		
		// Tower entries that are active get cyan. Otherwise, with selectall on, they get a
		// translucent tint unless the strength is 0 and neighborcell is off, in which case they
		// are black. For example, with selectall on and neighborcell off, strength 0 gives black
		// and strength 12 gives the tint.
		if(signalBreadcrumb.getCelltower() != 0) {
		    if(signalBreadcrumb.getActiveNow()) {
		        signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.CYAN);
		    } 
		    else if(gSelectAll) {
	    	    if(gNeighborCell || signalBreadcrumb.getSignalStrength() != 0)
	    	        signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.argb(80, 0, 16, 160));
	    	    else
	    		    signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.BLACK);
	        } 
		    else 
	    	    signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.BLACK);
		    
	        // On a tower entry, a strength of 0 is what selects the neighbour-cell label instead
	        // of the serving-cell label.
	        if(signalBreadcrumb.getSignalStrength() != 0)
		        ((TextView)signalBreadCrumbView.findViewById(R.id.category)).setText(R.string.cell_tower);
		    else
		        ((TextView)signalBreadCrumbView.findViewById(R.id.category)).setText(R.string.neighbor_cell_tower);
			    
		} else {
		    // Phone entries (CellTower 0) never get the active highlight; with selectall on they
		    // get a different translucent tint.
		    if(gSelectAll) 
		        signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.argb(80, 96, 0, 16));
		    else
	    	    signalBreadCrumbView.findViewById(R.id.itemlayout).setBackgroundColor(Color.BLACK);
		    
		    ((TextView)signalBreadCrumbView.findViewById(R.id.category)).setText(R.string.phone);
		}
		
		// Neighbour tower entries, whose stored strength is 0, show an empty strength field
		// instead of "0".
		if(signalBreadcrumb.getCelltower() != 0 && signalBreadcrumb.getSignalStrength() == 0)
		    ((TextView)signalBreadCrumbView.findViewById(R.id.signal)).setText("");
		else
		    ((TextView)signalBreadCrumbView.findViewById(R.id.signal)).setText(signalString);
		
		((TextView)signalBreadCrumbView.findViewById(R.id.mccnum)).setText(Integer.toString(signalBreadcrumb.getMCC()));
		((TextView)signalBreadCrumbView.findViewById(R.id.mncnum)).setText(Integer.toString(signalBreadcrumb.getMNC()));
		
		((TextView)signalBreadCrumbView.findViewById(R.id.sidnum)).setText("");
		((TextView)signalBreadCrumbView.findViewById(R.id.lacnum)).setText("");
		((TextView)signalBreadCrumbView.findViewById(R.id.cidnum)).setText("");
	    // The three identifier fields were cleared just above, so a recycled row never keeps
	    // another entry's values. GSM devices then fill LAC and cell ID, and CDMA devices fill SID
	    // and put NID and BID into the LAC and cell ID fields. Any other phone type leaves all
	    // three blank.
	    if( ((TelephonyManager) gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
		    ((TextView)signalBreadCrumbView.findViewById(R.id.lacnum)).setText(Integer.toString(signalBreadcrumb.getLocalAreaCode()));
		    ((TextView)signalBreadCrumbView.findViewById(R.id.cidnum)).setText(Integer.toString(signalBreadcrumb.getCellID()));
        }
		 if( ((TelephonyManager) gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
		    ((TextView)signalBreadCrumbView.findViewById(R.id.sidnum)).setText(Integer.toString(signalBreadcrumb.getSID()));
		    ((TextView)signalBreadCrumbView.findViewById(R.id.lacnum)).setText(Integer.toString(signalBreadcrumb.getNID()));
		    ((TextView)signalBreadCrumbView.findViewById(R.id.cidnum)).setText(Integer.toString(signalBreadcrumb.getBID()));
	    }
		
		
		((TextView)signalBreadCrumbView.findViewById(R.id.latitude)).setText(latString);
		((TextView)signalBreadCrumbView.findViewById(R.id.longitude)).setText(longitudeString);

		((TextView)signalBreadCrumbView.findViewById(R.id.time)).setText(datetimeString);
		
	    ImageView image = (ImageView) signalBreadCrumbView.findViewById(R.id.previewmap); 
        // Built from the raw double coordinates rather than the five-decimal strings shown in the
        // row, and rebuilt into the shared field on every call.
        gPreviewMapUrl =  "http://maps.googleapis.com/maps/api/staticmap?"+
                    "zoom=8" +
                    "&size=100x100" +
                    "&markers=size:mid|color:red|" +
                    latitude + 
                    "," +
                    longitude +
                    "&sensor=false";
        // Requested for every row, recycled ones included, so the map view is always pointed at
        // the current entry's URL.
        gImageLoader.DisplayImage(gPreviewMapUrl, image);
		
		// Returns the LinearLayout wrapper, which later calls receive back as convertView.
		return signalBreadCrumbView;
	}
	
	
}
