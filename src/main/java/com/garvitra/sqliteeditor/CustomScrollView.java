package com.garvitra.sqliteeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private int maxHeight;
	
	public CustomScrollView(Context context,AttributeSet attrs){
    	// Default height example: 1920 px high at density 2 gives 1920/3=640, then 640*2=1280 px.
    	// Integer division happens first.
    	super(context,attrs);    	
    	// Default max height: a third of the screen height, scaled by density
    	final     int	DEFAULT_HEIGHT=(int)((G.displayMetrics.heightPixels/3)*G.displayMetrics.density);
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
