/*
 * Shows a SeekBar as a Preference whose position maps to an int between a minimum and a maximum,
 * optionally snapped to a step, and persisted as an int. Range, step and unit labels are read from
 * XML attributes in the constructors. The bar runs from 0 to max minus min, and progress is the
 * value minus min. onBindView adopts the SeekBar from the inflated layout and bindViews fills in
 * the labels. Each drag step goes through callChangeListener, which can reject it and restore the
 * old position.
 */
package com.talvovex.bxactions;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final String TAG = getClass().getName();
    
    private static final int DEFAULT_VALUE = 50;
    
    private int maxValue      = 100;
    private int minValue      = 0;	    
    private int interval 	  = 1;
    private int value;
	private SeekBar seekBar;
	private TextView valueText;	
	private String leftUnitsOfMeasure = "";
	private String rightUnitsOfMeasure = "";
	/**
	 * When true, bindViews swaps in the pro-item icon.
	 */
	boolean proItem = false;
	
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context, attrs);
	}
	
	private String getStringAttribute(AttributeSet attrs, String namespace, String key, String defaultValue) {
		String attrVal = attrs.getAttributeValue(namespace, key);      
    	if (attrVal != null) {
    		defaultValue = attrVal;
    	}
    	if (defaultValue.length() > 1) {
    		char firstChar = defaultValue.charAt(0);
    		if (firstChar == '@' && defaultValue.contains("@string/")) {    		
    			throw null;
    		}
    	}
    	return defaultValue;
	}
	
    public SeekBarPreference(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {  
    	readAttributes(attrs);
    	
    	seekBar  = new SeekBar(context, attrs);
		// With min 10 and max 60 the bar runs 0..50, and progress 0 stands for 10.
		seekBar.setMax(this.maxValue - this.minValue); 
		seekBar.setOnSeekBarChangeListener(this);     	
    	
    	setWidgetLayoutResource(R.layout.seek_bar_preference); 
    }
    
    private void readAttributes(AttributeSet attrs) {
    	// max comes from the android namespace, while min, units and interval come from the app's
    	// own namespace.
    	this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    	this.minValue = attrs.getAttributeIntValue("http://talvovex.com", "min", 0);  
    	this.leftUnitsOfMeasure = getStringAttribute(attrs, "http://talvovex.com", "unitsLeft", "");  
    	
    	// "unitsRight" wins over "units"
    	this.rightUnitsOfMeasure = getStringAttribute(attrs, "http://talvovex.com", "unitsRight", getStringAttribute(attrs, "http://talvovex.com", "units", "")); 
    	
    	// A non-numeric interval is logged and the step stays at 1.
    	try {
            String newInterval = attrs.getAttributeValue("http://talvovex.com", "interval");
            if(newInterval != null) {
            	this.interval  = Integer.parseInt(newInterval);	
            }
        }
        catch(Exception e) {
            Log.e(TAG, "value", e);
        }    
    }
    
    protected void bindViews(View view) {
    	// Any missing view in the layout is logged instead of failing the bind.
    	try {
    		valueText = (TextView) view.findViewById(R.id.seekBarPrefValue);     
    		valueText.setText(String.valueOf(value));     
    		valueText.setMinimumWidth(30);
    		
    		// Converts the stored value back into bar progress.
    		seekBar.setProgress(this.value - this.minValue);
    		
    		TextView unitsRight = (TextView) view.findViewById(R.id.seekBarPrefUnitsRight);
    		unitsRight.setText(rightUnitsOfMeasure);
    		TextView unitsLeft = (TextView) view.findViewById(R.id.seekBarPrefUnitsLeft);
    		unitsLeft.setText(leftUnitsOfMeasure);
    		
    		if (proItem) {
    			ImageView iv = (ImageView) view.findViewById(R.id.iconSeek);
    			iv.setImageResource(R.drawable.pro_item_bl);
    		}
    	}
    	catch(Exception e) {
    		Log.e(TAG, "Error updating seek bar preference", e);
    	} 	
    }
    
    
    public void onBindView(View view) {
        super.onBindView(view);

        if (view != null) {
		    // Replaces the SeekBar built in init with the one from the layout, so its range and
		    // listener must be set again.
		    seekBar = (SeekBar)view.findViewById(R.id.seekBarPrefSeekBar);
    		seekBar.setMax(this.maxValue - this.minValue);
    		seekBar.setOnSeekBarChangeListener(this);
        }

        bindViews(view);
    }
  
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        ((LinearLayout)layout).setOrientation(LinearLayout.VERTICAL);                      
        return layout;
    }  
    
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        
        // Disable movement of seek bar when the dependency disables this preference
		if (seekBar != null) {
			seekBar.setEnabled(!disableDependent);
		}
    }
     
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        int defaultValue = ta.getInt(index, DEFAULT_VALUE);
        return defaultValue;
    }

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {	  
		
		// Clamps the value to min..max, then snaps it to the nearest multiple of interval and
		// clamps again.
		int newValue = progress + this.minValue;
		
		if(newValue > this.maxValue) {			
			newValue = this.maxValue;
		}
		else if (newValue < this.minValue) {
			newValue = this.minValue;
		}
		else if (this.interval != 1 && newValue % this.interval != 0) { 
  	      	// With min 0, max 100 and interval 5, progress 23 gives 23/5 = 4.6, which rounds to 5,
  	      	// so the value becomes 25.
  	      	newValue = Math.round(((float)newValue)/this.interval)*this.interval;
  	      	
  	      	if(newValue > this.maxValue) {			
  				newValue = this.maxValue;
  			}
  			else if (newValue < this.minValue) {
  				newValue = this.minValue;
  			}
  	    }
		
		// change rejected, revert to the previous value
		if(!callChangeListener(newValue)) {
			// Moves the bar back to the last accepted value.
			seek.setProgress(this.value - this.minValue); 
			return; 
		}

		// change accepted, store it
		this.value = newValue;
		valueText.setText(String.valueOf(newValue));		 		
		persistInt(newValue);         
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// Notifies once when the finger lifts rather than on every step of the drag.
		notifyChanged();
	}

	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue) {
            // Reads the stored int, falling back to the current field.
            value = getPersistedInt(value);
        }
        else {
            // Falls back to 0 when the default is not an Integer; the error is logged and 0 is
            // persisted.
            int tmp = 0;
            try {
                tmp = (Integer)defaultValue;
            }
            catch(Exception ex) {
                Log.e(TAG, "Invalid default value: " + defaultValue.toString());
            }

            persistInt(tmp);
            value = tmp;
        }
    }
	
	 @Override
	 public void setEnabled(boolean enabled) {
		 super.setEnabled(enabled);
		 
	     // seekBar is created in init, so it is already set when this runs.
	     seekBar.setEnabled(enabled);
	 } 
}
