/*
 * Sizes an ImageView so that it follows its drawable's intrinsic aspect ratio. The constructor
 * reads the dominance bits, the ratios and the reference view id from XML attributes, once.
 * onMeasure takes the content size from the incoming specs minus padding and may cap it at a
 * fraction of an ancestor found by id. It then scales the drawable and passes EXACTLY specs for
 * the derived sides to ImageView's own measuring. Without a drawable, a dominance bit or a
 * positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from the same aspectDominant integer: bit 1 keeps the width spec and derives
	 * the height, and bit 2 does the reverse.
	 */
	private final boolean widthDominant;
	private final boolean heightDominant;
	/**
	 * Holds -1 when the attribute is absent, and onMeasure then skips the ancestor cap.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1, and while both stay 1 the ancestor lookup is skipped even when a
	 * reference id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// defStyle 0 means no default style attribute is consulted, so values come from the XML
		// attributes and the defaults used below.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every value is read before the recycle call below, so the fields can stay final and the
		// TypedArray is not touched after it is returned.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectDominant is a bit set. Bit 1 makes width dominant and bit 2 makes height dominant.
		// With both set, the drawable is fitted inside both sides.
		widthDominant = (1 == (a.getInt(R.styleable.AspectRatioImageView_aspectDominant, 0) & 1));
		heightDominant = (2 == (a.getInt(R.styleable.AspectRatioImageView_aspectDominant, 0) & 2));
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightSpec);
		int newWidthSize, newHeightSize;
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// This is the content space before any cap, e.g. a 400 px spec with 16 px padding on each
		// side leaves 368.
		double proposedWidth = MeasureSpec.getSize(widthSpec) - paddingWidth;
		double proposedHeight = MeasureSpec.getSize(heightSpec) - paddingHeight;
		
		// Limit the available size to a fraction of the referenced ancestor's size.
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View elem = null;
			// The walk stops at the first parent with the id, or when a parent is not a View; in
			// that case elem stays null and no cap applies.
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				if (((View)p).getId() == referenceViewId) {
					elem = (View)p;
					break;
				}
			}
			if (elem != null) {
				double maxWidth = -1;
				double maxHeight = -1;
				ViewGroup.LayoutParams layoutParams = elem.getLayoutParams();
				if (layoutParams != null) {
					// A fixed positive layout size wins over the last measured size. E.g. an
					// ancestor 1000 px wide with widthRatio 0.5 and 32 px of padding gives
					// maxWidth 468.
					int refElemWidth = layoutParams.width > 0 ? layoutParams.width : elem.getMeasuredWidth();
					maxWidth = refElemWidth * widthRatio - paddingWidth;
					int refElemHeight = layoutParams.height > 0 ? layoutParams.height : elem.getMeasuredHeight();
					maxHeight = refElemHeight * heightRatio - paddingHeight;
					// The cap can only lower the proposal. A maximum of 0 or less, e.g. an
					// unmeasured ancestor or a ratio too small for the padding, is ignored.
					if (maxWidth > 0 && proposedWidth > maxWidth) {
						proposedWidth = maxWidth;
					}
					if (maxHeight > 0 && proposedHeight > maxHeight) {
						proposedHeight = maxHeight;
					}
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (widthDominant && heightDominant) {
				double drawableIntrinsicWidth = d.getIntrinsicWidth();
				double drawableIntrinsicHeight = d.getIntrinsicHeight();
				if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {
					// The smaller factor fits the drawable inside both sides, e.g. a 200x100
					// drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150. Math.abs keeps a
					// negative proposed size from producing a negative factor.
					double scaleFactor = Math.min(
							Math.abs(proposedWidth / drawableIntrinsicWidth), 
							Math.abs(proposedHeight / drawableIntrinsicHeight)
					);
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because specs include it.
					int newMeasuredWidth = (int)(drawableIntrinsicWidth * scaleFactor + 0.5)
							+ paddingWidth;
					int newMeasuredHeight = (int)(drawableIntrinsicHeight * scaleFactor + 0.5)
							+ paddingHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newMeasuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newMeasuredHeight, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (widthDominant) {
				double drawableNaturalWidth = d.getIntrinsicWidth();
				if (drawableNaturalWidth > 0) {
					// E.g. width 368 and a 200x100 drawable give a height of 184 plus padding.
					// Drawables without an intrinsic size report -1, which sends them to the plain
					// measuring branch.
					newHeightSize = (int)(0.5 + proposedWidth * d.getIntrinsicHeight() / drawableNaturalWidth) + paddingHeight;
					super.onMeasure(widthSpec, 
							MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (heightDominant) {
				double drawableNaturalHeight = d.getIntrinsicHeight();
				if (drawableNaturalHeight > 0) {
					// Mirrors the width-dominant case: the height spec is kept and the width
					// scales by intrinsic width over intrinsic height.
					newWidthSize = (int)(0.5 + proposedHeight * d.getIntrinsicWidth() / drawableNaturalHeight) + paddingWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY),
							heightSpec
					);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				super.onMeasure(widthSpec, heightSpec);
			} 
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}

}
