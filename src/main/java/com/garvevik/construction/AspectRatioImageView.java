package com.garvevik.construction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio. It can also cap its size to a
 * fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Both ratios default to 1, which turns the ancestor cap off.
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 of the fit attribute fits the width, bit 2 the height
		fitWidth = ((styled.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		fitHeight = ((styled.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		referenceViewId = styled.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		styled.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// calculate padding
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		
		
		// This is the content box inside the padding. It may be negative when the padding exceeds
		// the spec size; the fit-both path takes absolute values of the ratios.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// optionally scale (down) to a given percentage of some reference's dimension(s):
		if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			// Walks up the parents until one has referenceViewId. If none matches, the loop ends
			// at null, past the root, and no cap applies.
			View ancestor;

			// find the reference ancestor through parent traversal:
			for (ancestor = parentView(this); null != ancestor && ancestor.getId() != referenceViewId; ancestor = parentView(ancestor)) {
				// no op
			}

			// adjust our max dimensions relative to the reference ancestor:
			if (null != ancestor) {
				ViewGroup.LayoutParams params = ancestor.getLayoutParams();
				if (null != params) {
					// which of the reference ancestor's dimensions should we use for scaling?:
					double referenceWidth = (params.width > 0 ? params.width : ancestor.getMeasuredWidth());
					// A fixed layout size (greater than 0) wins over the measured size, because
					// MATCH_PARENT and WRAP_CONTENT are negative. Example: width 400, ratio 0.5
					// and padding 20 give a cap of 180.
					double maxWidth = referenceWidth * widthRatio - paddingX;
					double referenceHeight = (params.height > 0 ? params.height : ancestor.getMeasuredHeight());
					double maxHeight = referenceHeight * heightRatio - paddingY;

					// A cap of 0 or less is ignored, and the cap only ever shrinks a dimension.
					if (maxWidth > 0 && measuredWidth > maxWidth) {
						measuredWidth = maxWidth;
					}

					if (maxHeight > 0 && measuredHeight > maxHeight) {
						measuredHeight = maxHeight;
					}
				}
			}
		}

		final Drawable d = getDrawable();
		if (null != d) {
			if (fitWidth && fitHeight) {
				final double width = d.getIntrinsicWidth();
				final double height = d.getIntrinsicHeight();

				// boundary cases where the image is degenerate in some dimension.
				// in these cases, default to simply invoking our super's methods:
				if (width <= 0 || height <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Picks the largest uniform scale that fits both sides. Example: a 200x100 image
				// in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150.
				double scaleFactor = Math.min(Math.abs(measuredWidth / width), Math.abs(measuredHeight / height));

				// Adding 0.5 before the int cast rounds to nearest: 150.4 becomes 150 and 150.5
				// becomes 151. Padding is added back so the EXACTLY spec covers the whole view.
				final double scaledWidth = (width * scaleFactor + 0.5);
				final double scaledHeight = (height * scaleFactor + 0.5);

				// set the measured dimensions:
				super.onMeasure(	View.MeasureSpec.makeMeasureSpec((int) scaledWidth + paddingX, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec((int) scaledHeight + paddingY, View.MeasureSpec.EXACTLY));

				// our work here is done:
				return;
			} else if (fitWidth) {
				final double width = d.getIntrinsicWidth();

				// again, if we're degenerate in some dimension, default to simply deferring to our super class:
				if (width <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				final double height = d.getIntrinsicHeight();

				// keep the incoming width and derive the height from the image's aspect ratio:
				final double scaledHeight = measuredWidth * height / width;

				// The width spec is passed through unchanged and the height is forced. Example:
				// 400 of content width with a 200x100 image gives 200 plus the vertical padding.
				super.onMeasure(	widthMeasureSpec,
									View.MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + paddingY, View.MeasureSpec.EXACTLY));

				// our work here is done:
				return;
			} else if (fitHeight) {
				final double height = d.getIntrinsicHeight();

				// again, if we're degenerate in some dimension, default to simply deferring to our super class:
				if (height <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double width = d.getIntrinsicWidth();

				// keep the incoming height and derive the width from the image's aspect ratio:
				final double scaledWidth = measuredHeight * width / height;

				// The height spec is kept. Example: 300 of content height with a 200x100 image
				// gives 600 plus the horizontal padding.
				super.onMeasure(	View.MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + paddingX, View.MeasureSpec.EXACTLY),
									heightMeasureSpec);

				// our work here is done:
				return;
			}
		}

		// Reached when there is no drawable or neither fit bit is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** The parent as a View, or null where there is none or it is the window's ViewRootImpl. */
	private static View parentView(View view) {
		return view.getParent() instanceof View ? (View) view.getParent() : null;
	}

}
