package com.aldaria.lapoenya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. It can also be bounded by a
 * fraction of the size of an ancestor with a given id.
 */
public class AspectRatioImageView extends ImageView {

	/** Scale flag 1: derive the height from the available width */
	private final boolean useWidthRatio;
	/** Scale flag 2: derive the width from the available height */
	private final boolean useHeightRatio;

	/** The id of the ancestor view whose size limits this view */
	private final int parentViewId;
	/** The width ratio  */
	private final double widthRatio;
	/** The height ratio */
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectRatioScale is a bit mask: bit 1 derives height from width, bit 2 derives width
		// from height, and 3 fits both. The default 0 turns scaling off.
		useWidthRatio = (arr.getInt(R.styleable.AspectRatioImageView_aspectRatioScale, 0) & 1) == 1;
		useHeightRatio = (arr.getInt(R.styleable.AspectRatioImageView_aspectRatioScale, 0) & 2) == 2;

		// -1 means no ancestor is consulted for clamping.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParentId, -1);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeightRatio, 1);

		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int measWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measHeight = MeasureSpec.getSize(heightMeasureSpec);

		int decreaseWidth = getPaddingLeft() + getPaddingRight();
		int decreaseHeight = getPaddingTop() + getPaddingBottom();

		// The box is the spec size minus padding. It can be negative when padding exceeds the spec
		// size.
		double maxBoxWidth = measWidth - decreaseWidth;
		double maxBoxHeight = measHeight - decreaseHeight;

		// Set maxBoxWidth and maxBoxHeight according to parent
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// With both ratios at 1.0 the ancestor walk is skipped entirely, even if an id is set.
			ViewParent parent = (ViewParent)getParent();

			while (parent != null && parent instanceof View) {

				// This starts from the direct parent and walks up
				if (((View)parent).getId() == parentViewId) {
					ViewGroup.LayoutParams lp = ((View)parent).getLayoutParams();

					// Get width
					if (lp != null) {
						// Only a positive layout width is a fixed size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used. Example: width 400, widthRatio 0.5, padding 20 gives maxWidth 180.
						double width = (lp.width > 0) ? (double)lp.width : (double)((View)parent).getMeasuredWidth();

						double maxWidth = (width * widthRatio) - decreaseWidth;
						double maxHeight;

						// Get height
						if (lp.height > 0) {
							maxHeight = (lp.height * heightRatio) - decreaseHeight;
						}
						else {
							maxHeight = (((View)parent).getMeasuredHeight() * heightRatio) - decreaseHeight;
						}

						// Clamp to maximum?
						if (maxWidth > 0 && maxBoxWidth > maxWidth) {
							// The box only shrinks, and only when the bound is positive, so a
							// not-yet-measured ancestor (0) leaves it unchanged.
							maxBoxWidth = maxWidth;
						}
						if (maxHeight > 0 && maxBoxHeight > maxHeight) {
							maxBoxHeight = maxHeight;
						}
					}

					// Only the nearest ancestor with the id is used.
					break;
				}

				parent = ((View)parent).getParent();
			}
		}

		Drawable d = this.getDrawable();
		double intrinsicWidth;
		double intrinsicHeight;
		int width;
		int height;

		// Without a drawable, perform default measurement
		if (d != null) {
			// Predicate 1 - ratio expects a width and height
			if (useWidthRatio && useHeightRatio) {
				intrinsicWidth = (double)d.getIntrinsicWidth();
				intrinsicHeight = (double)d.getIntrinsicHeight();

				// Check for invalid combinations
				if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
					// Drawables without an intrinsic size report -1, so they fall back to default
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Ratio equation
				double ratio = Math.min(Math.abs(maxBoxWidth / intrinsicWidth), Math.abs(maxBoxHeight / intrinsicHeight));

				// Example: box 300x200 and drawable 100x50 give ratio min(3, 4) = 3, so 300x150
				// plus padding. Adding 0.5 rounds to nearest.
				width = (int)(ratio * intrinsicWidth + 0.5) + decreaseWidth;
				height = (int)(ratio * intrinsicHeight + 0.5) + decreaseHeight;

				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				return;
			}
			// Predicate 2 - ratio expects a width
			else if (useWidthRatio) {
				intrinsicWidth = (double)d.getIntrinsicWidth();

				// Check for invalid combinations
				if (intrinsicWidth <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Ratio equation
				height = (int)(1.0 * maxBoxWidth * (double)d.getIntrinsicHeight() / intrinsicWidth + 0.5) + decreaseHeight;

				// Only the height is forced. Example: box width 300 and drawable 100x50 give
				// height 150 plus padding.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				return;
			}
			// Predicate 3 - ratio expects a height
			else if (useHeightRatio) {
				intrinsicHeight = (double)d.getIntrinsicHeight();

				// Check for invalid combinations
				if (intrinsicHeight <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Ratio equation
				width = (int)(1.0 * maxBoxHeight * (double)d.getIntrinsicWidth() / intrinsicHeight + 0.5) + decreaseWidth;

				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);

				return;
			}
		}

		// Default
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
