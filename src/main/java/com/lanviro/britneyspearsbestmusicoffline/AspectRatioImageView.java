package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio. It can also cap its size at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetParentId;
	private final double widthRatio;
	private final double heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    	super(context, attrs, defStyle);
    	
	    // Attribute indices: 0 = adjust-dimension flags (1 = width, 2 = height),
	    // 1 = height ratio, 2 = target parent ID, 3 = width ratio
	    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // Bit 0x01 turns on width adjustment and bit 0x02 turns on height adjustment. A value of 3
	    // turns on both.
	    adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
	    adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
	    // NO_ID means no target ancestor, and onMeasure then skips the ancestor search.
	    targetParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetParent, View.NO_ID);
	    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    typedArray.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // If the target parent is specified and the horizontal and vertical
        // ratios are not both 1 (i.e. the width and height SHOULD NOT be the same as the parent's
        // width and height), adjust the maximum size accordingly.
        if (targetParentId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0)) {
	        // Find the parent with the given ID
	        ViewParent parent = getParent();
	        // Walks up the hierarchy and stops at the first ancestor whose ID matches. If none
	        // matches, the loop ends at the root view and the size is not capped.
	        while (parent instanceof View) {
	        	View parentView = (View)parent;
	        	if (parentView.getId() == targetParentId) {
	            	// Get the layout parameters of the parent
	        		ViewGroup.LayoutParams params = parentView.getLayoutParams();
	        		if (params != null) {   
	        			// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
	        			// are negative, so the ancestor's measured width is used instead.
	        			int parentWidth = (params.width > 0) ? params.width : parentView.getMeasuredWidth();
	        			// Example: ancestor 400 wide, ratio 0.5, padding 20 gives a cap of 180.
	        			double parentMaxWidth = (parentWidth * widthRatio) - paddingWidth;
	        		
	        			int parentHeight = (params.height > 0) ? params.height : parentView.getMeasuredHeight();
	        			double parentMaxHeight = (parentHeight * heightRatio) - paddingHeight;
	        		
	        			// The cap can only shrink the available size. A non-positive cap is
	        			// ignored.
	        			if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
	            			maxWidth = parentMaxWidth;
	            		}
	        		
	            		if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
	            			maxHeight = parentMaxHeight;
	            		}
	        		}
	        		
	        		break;
	        	}
	        
	        	parent = parentView.getParent();
	        }
        }
        
        final Drawable drawable = getDrawable();
        
        if (drawable != null) {
	        if (adjustWidth && adjustHeight) {
	            double intrinsicWidth = drawable.getIntrinsicWidth();
	            double intrinsicHeight = drawable.getIntrinsicHeight();
	            // Drawables without an intrinsic size report -1. In that case the incoming specs
	            // are passed on unchanged.
	            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
	            	// Calculate the scaling factor required to make the view
	            	// no larger than the available space
	            	final double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

	            	// Calculate the max dimensions, adjusted by scaling factor
	            	final int maxScaledWidth = (int)(intrinsicWidth * scale + 0.5) + paddingWidth;
	            	// Example: drawable 200x100 with 300x300 available gives scale min(1.5, 3) =
	            	// 1.5, so 300x150 plus padding. Adding 0.5 before the cast rounds to the
	            	// nearest pixel.
	            	final int maxScaledHeight = (int)(intrinsicHeight * scale + 0.5) + paddingHeight;

	            	// Update measure specs
	            	widthMode = MeasureSpec.EXACTLY;
	            	widthSize = maxScaledWidth;

	            	heightMode = MeasureSpec.EXACTLY;
	            	heightSize = maxScaledHeight;

	            	// Recalculate measure specs
	                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
	                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
	            }
	        } else if (adjustWidth) {
	            // The width stays as offered and the height follows it. Example: maxWidth 300 with
	            // a 200x100 drawable gives height 150 plus padding.
	            double intrinsicWidth = drawable.getIntrinsicWidth();
	        	if (intrinsicWidth > 0) {
	            	// Calculate the height that keeps the drawable's aspect ratio
	            	// at the available width
	            	int maxScaledHeight = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + paddingHeight;

	            	// Update height measure spec
	            	heightMode = MeasureSpec.EXACTLY;
	            	heightSize = maxScaledHeight;

	            	// Recalculate height measure spec
	                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
	        	}
	        } else if (adjustHeight) {
	            // The height stays as offered and the width follows it. Example: maxHeight 100
	            // with a 200x100 drawable gives width 200 plus padding.
	            double intrinsicHeight = drawable.getIntrinsicHeight();
	        	if (intrinsicHeight > 0) {
	            	// Calculate the width that keeps the drawable's aspect ratio
	            	// at the available height
	            	int maxScaledWidth = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + paddingWidth;

	            	// Update width measure spec
	            	widthMode = MeasureSpec.EXACTLY;
	            	widthSize = maxScaledWidth;

	            	// Recalculate width measure spec
	                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
	        	}
	        }
        }
        
        // Any adjusted dimension now arrives as EXACTLY, so ImageView takes that size as given.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
