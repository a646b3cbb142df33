/*
 * Sizes an image view so its drawable keeps its own width-to-height proportion, optionally capped
 * by a fraction of an enclosing ancestor's size. The constructor reads the styled attributes once
 * into final fields. onMeasure then takes the content box from the measure specs minus padding,
 * shrinks it to the scaled size of the matching ancestor, and hands EXACTLY specs derived from the
 * drawable's intrinsic size to ImageView's own measuring. Any case it cannot compute passes the
 * incoming specs through unchanged.
 */
package com.ixlelix.lagubagindasoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust flags: bit 1 adjusts the width, bit 2 the height
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		// With an adjust value of 3, both bits are set, and the drawable is scaled to fit inside
		// both limits.
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// A value of -1 means the attribute is absent, and onMeasure then skips the ancestor
		// search.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1.0. The ancestor cap applies only when at least one ratio
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		// The TypedArray must not be read after recycle, so every attribute is copied into a field
		// first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("unused")
		int newWidthMeasureSpec = widthMeasureSpec;
		@SuppressWarnings("unused")
		int newHeightMeasureSpec = heightMeasureSpec;
		int originalWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int originalHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPaddings = getPaddingLeft() + getPaddingRight();
		int verticalPaddings = getPaddingTop() + getPaddingBottom();
		// Limits exclude padding, which is added back when the final specs are built; in
		// UNSPECIFIED mode the size may be 0.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;
		if (referenceViewId != -1
				&& (widthRatio != 1.0
						|| heightRatio != 1.0)) {
			ViewParent current = getParent();
			// Walks up the parents and uses only the nearest view whose id matches; break ends the
			// search even when that view has no layout params.
			while (current != null) {
				if (current instanceof View && ((View) current).getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = ((View) current).getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead. Example:
						// ancestor 400 wide, widthRatio 0.5, padding 20 gives 180, which replaces
						// a spec limit of 300.
						double predictedWidth = lp.width > 0 ? lp.width : ((View) current).getMeasuredWidth();
						predictedWidth *= widthRatio;
						predictedWidth -= horizontalPaddings;
						double predictedHeight = lp.height > 0 ? lp.height : ((View) current).getMeasuredHeight();
						predictedHeight *= heightRatio;
						predictedHeight -= verticalPaddings;
						// A non-positive prediction, such as an ancestor not yet measured, leaves
						// the spec limit in place.
						if (predictedWidth > 0 && maxWidth > predictedWidth) {
							maxWidth = predictedWidth;
						}
						if (predictedHeight > 0 && maxHeight > predictedHeight) {
							maxHeight = predictedHeight;
						}
					}
					break;
				}
				current = current.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double originalDrawableWidth = d.getIntrinsicWidth();
				double originalDrawableHeight = d.getIntrinsicHeight();
				if (originalDrawableWidth > 0 && originalDrawableHeight > 0) {
					// The smaller scale wins so that both sides fit. Example: a 200x100 drawable
					// within 300x90 gives min(1.5, 0.9) = 0.9, so 180x90 plus padding. The +0.5
					// rounds to the nearest pixel.
					double targetRatio = Math.min(Math.abs(maxWidth / originalDrawableWidth), Math.abs(maxHeight / originalDrawableHeight));
					newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) ((originalDrawableWidth * targetRatio) + 0.5) + horizontalPaddings, MeasureSpec.EXACTLY);
					newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) ((originalDrawableHeight * targetRatio) + 0.5) + verticalPaddings, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double originalDrawableWidth = d.getIntrinsicWidth();
				double originalDrawableHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive width and fall back to
				// the original specs.
				if (originalDrawableWidth > 0) {
					newWidthMeasureSpec = widthMeasureSpec;
					// The width spec passes through, and the height follows the drawable's
					// proportion. Example: a 200x100 drawable with maxWidth 300 gives a height of
					// 150 plus vertical padding.
					newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) ((maxWidth * originalDrawableHeight / originalDrawableWidth) + 0.5) + verticalPaddings,
							MeasureSpec.EXACTLY);
					super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double originalDrawableWidth = d.getIntrinsicWidth();
				double originalDrawableHeight = d.getIntrinsicHeight();
				if (originalDrawableHeight > 0) {
					// Mirrors the width-only case: the height spec passes through and the width is
					// derived from maxHeight.
					newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) ((maxHeight * originalDrawableWidth / originalDrawableHeight) + 0.5) + horizontalPaddings,
							MeasureSpec.EXACTLY);
					newHeightMeasureSpec = heightMeasureSpec;
					super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
