/*
 * Sizes an ImageView from its drawable's aspect ratio, with an optional cap taken from an ancestor
 * view's size. The constructor reads the adjust flags, the ancestor id and the two ratios from
 * XML. onMeasure first works out the space available after padding. It then shrinks that space to
 * a fraction of the matching ancestor's size. Last, it scales the drawable's intrinsic size and
 * passes EXACTLY specs to ImageView.onMeasure.
 */
package com.dormevan.songs.safouanee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    	// The attributes are read once here and recycled below, so every setting is final after
    	// construction.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    	// The adjust attribute is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
    	// so 3 sets both and the default 0 sets neither.
    	adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000001) == 0x00000001);
    	adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000002) == 0x00000002);
    	
		// NO_ID turns the ancestor lookup off, and so do both ratios left at their default of 1.0.
		matchViewId = a.getResourceId(R.styleable.AspectRatioImageView_matchViewId, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec_in, int heightMeasureSpec_in) {
    
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // This is the content size left after padding; it can be negative when the padding is
        // larger than the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec_in) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec_in) - vPadding;
        
        double width;
        double height;

		// only do this if the matchViewId has been set and the widthRatio and/or heightRatio is different than 1.0
		if((matchViewId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// walk the parent's hierarchy to find the View with the matching ID
			ViewParent parent = getParent();
			// Only View ancestors are searched, a parent that is not a View ends the walk, and the
			// nearest ancestor with the id wins.
			View view = (parent instanceof View) ? (View)parent : null;

			while(view != null) {
				if(view.getId() == matchViewId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					
					if(params != null) {
						// calculate the desired width and height based on the ratios provided
						double desiredWidth = ((params.width > 0) ? params.width : view.getMeasuredWidth()) * widthRatio - hPadding;
						double desiredHeight = ((params.height > 0) ? params.height : view.getMeasuredHeight()) * heightRatio - vPadding;

						// bound the desired size based on the min of the current value and any already set max value
						maxWidth = ((desiredWidth > 0) && (maxWidth > desiredWidth)) ? desiredWidth : maxWidth;
						maxHeight = ((desiredHeight > 0) && (maxHeight > desiredHeight)) ? desiredHeight : maxHeight;
					}
					
					break;
				}

				parent = view.getParent();
				view = (parent instanceof View) ? (View)parent : null;
			}
		}
		

        Drawable drawable = getDrawable();

        if(drawable == null)
        {
        	// we can't do anything without a drawable
        	super.onMeasure(widthMeasureSpec_in, heightMeasureSpec_in);
            return;
        }
        
        if(adjustWidth && adjustHeight)
        {
        	// adjust to fit both
        	double intrinsicWidth = drawable.getIntrinsicWidth();
        	double intrinsicHeight = drawable.getIntrinsicHeight();

        	// A drawable with no intrinsic size (a color drawable reports -1) falls back to normal
        	// measuring.
        	if((intrinsicWidth <= 0.0) || (intrinsicHeight <= 0.0))
        	{
            	super.onMeasure(widthMeasureSpec_in, heightMeasureSpec_in);
        	}
        	else
        	{
            	// Math.abs keeps the scale positive if a maximum went negative. For example, a
            	// 300x400 maximum and a 200x100 drawable give scales 1.5 and 4, the smaller 1.5
            	// wins, and the result is 300x150.
            	double widthScaleRatio = Math.abs(maxWidth / intrinsicWidth);
            	double heightScaleRatio = Math.abs(maxHeight / intrinsicHeight);

            	double scaleRatio = Math.min(widthScaleRatio, heightScaleRatio);
            	
            	width = intrinsicWidth * scaleRatio;
            	height = intrinsicHeight * scaleRatio;

				// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding is
				// added back because the spec covers the whole view.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vPadding, MeasureSpec.EXACTLY));
        	}
        }
        else if(adjustWidth)
        {
        	double intrinsicWidth = drawable.getIntrinsicWidth();
        	
        	if(intrinsicWidth <= 0.0)
        	{
            	super.onMeasure(widthMeasureSpec_in, heightMeasureSpec_in);
            	return;
        	}
        	
        	// The width spec is kept and only the height is forced: a maximum width of 300 with a
        	// 200x100 drawable gives height 150.
        	double ratio = maxWidth / intrinsicWidth;
        	
        	width = maxWidth;
        	height = drawable.getIntrinsicHeight() * ratio;

        	super.onMeasure(widthMeasureSpec_in, MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vPadding, MeasureSpec.EXACTLY));
        }
        else if(adjustHeight)
        {
        	double intrinsicHeight = drawable.getIntrinsicHeight();
        	
        	if(intrinsicHeight <= 0.0)
        	{
            	super.onMeasure(widthMeasureSpec_in, heightMeasureSpec_in);
            	return;
        	}
        	
        	// This is the mirror case, where the height spec is kept and the width is forced: a
        	// maximum height of 400 with a 200x100 drawable gives width 800, even past the
        	// incoming width.
        	double ratio = maxHeight / intrinsicHeight;
        	
        	width = drawable.getIntrinsicWidth() * ratio;
        	height = maxHeight;

        	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec_in);
        }
        else
        {
        	// don't adjust either dimension; use the measure spec settings as usual
        	super.onMeasure(widthMeasureSpec_in, heightMeasureSpec_in);
        }
    }
    
    
    
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	private final int matchViewId;

    private final double widthRatio;
    private final double heightRatio;
}
