package com.garvitra.sqliteeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private int maxHeight;
	
	public CustomScrollView(Context context,AttributeSet attrs){
    	// Default height example: 1920 px high gives 1920/3=640 px.
    	super(context,attrs);    	
    	// Default max height: a third of the screen height, already in pixels
    	final     int	DEFAULT_HEIGHT=G.displayMetrics.heightPixels/3;
    	// Load attributes from XML
    	TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.CustomScrollView);
    	// Get maxHeight attribute
    	maxHeight 		=a.getDimensionPixelSize(R.styleable.CustomScrollView_maxHeight,DEFAULT_HEIGHT);
		a.recycle();
	} 

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
	    // Height is capped at maxHeight
		super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.AT_MOST));
	} 
}
