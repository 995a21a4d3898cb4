/*
 * Sizes an ImageView to its drawable's proportions when it is measured. The constructor reads
 * style attributes once into final fields: whether to match width, height or both, and optionally
 * an ancestor view id whose size, scaled by two ratios, caps the space offered. onMeasure removes
 * padding, applies that cap, derives the missing dimension from the drawable's intrinsic size and
 * passes exact specs to ImageView's own measuring. With no drawable, no match flag or no usable
 * intrinsic size, it measures with the original specs.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean  matchWidth;
	private final boolean  matchHeight;
	/**
	 * Both ratios default to 1, and the ancestor cap is computed only when at least one differs
	 * from 1.
	 */
	private final double   widthRatio;
	private final double   heightRatio;
	/**
	 * Resource id of the ancestor whose size caps this view; the default of -1 turns the cap off.
	 */
	private final int      relativeViewId;


	public AspectRatioImageView (final Context context, final AttributeSet attrs) {

		this (context, attrs, 0);

	}

	public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {
		
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Index 0 holds the match flags: bit 1 = width, bit 2 = height.
		matchWidth = (a.getInt(0, 0) & 1) == 1;
		matchHeight     = (a.getInt(0, 0) & 2) == 2;
		relativeViewId  = a.getResourceId(2, -1);
		widthRatio      = a.getFloat(3, 1);
		heightRatio     = a.getFloat(1,1);

		// Recycled only after every attribute has been read; the array must not be used after this
		// call.
		a.recycle();

	}

	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {

		final int    paddingWidth   = this.getPaddingLeft() + this.getPaddingRight();
		final int    paddingHeight  = this.getPaddingTop() + this.getPaddingBottom();
		// Content space inside the padding; it can be zero or negative when the spec size is
		// smaller than the padding.
		double measuredWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Cap the width and height by the RelativeToId (if any).
		if (relativeViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = this.getParent();
			// Walks up the parent chain to the first ancestor with the matching id; the walk ends
			// without a cap once a parent is not a View.
			while (parent instanceof View) {
				final View parentView = (View)parent;
				// Advance before the id test so that continue moves on to the next ancestor.
				parent = parent.getParent();
				if (parentView.getId() != relativeViewId) {
					continue;
				}
				final ViewGroup.LayoutParams layout = parentView.getLayoutParams();
				if (layout != null) {
					// Ignore 0 and -1 both.
					final double targetWidth = layout.width > 0 ? layout.width : parentView.getMeasuredWidth();
					final double targetHeight = layout.height > 0 ? layout.height : parentView.getMeasuredHeight();
					// Example: a target width of 400, a widthRatio of 0.5 and padding of 20 give
					// maxWidth 180, so a content width of 300 drops to 180 while 150 stays; a
					// maximum of zero or less leaves the size alone.
					final double maxWidth = targetWidth * widthRatio - paddingWidth;
					final double maxHeight = targetHeight * heightRatio - paddingHeight;
					if (maxWidth > 0 && measuredWidth > maxWidth) {
						measuredWidth = maxWidth;
					}
					if (maxHeight > 0 && measuredHeight > maxHeight) {
						measuredHeight = maxHeight;
					}
				}
				break;
			}
		}

		final Drawable d = this.getDrawable();

		if (d != null) {

			if (matchWidth && matchHeight) {

				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {

					final double widthFactor  = Math.abs(measuredWidth/drawableWidth);
					final double heightFactor = Math.abs(measuredHeight/drawableHeight);
					// Fits the drawable inside both limits. Example: content of 300x300 and a
					// 100x50 drawable give factors 3 and 6; the smaller, 3, yields 300x150 plus
					// padding.
					final double minFactor    = Math.min(widthFactor, heightFactor);

					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					final int width  = paddingWidth + (int) (minFactor*drawableWidth + 0.5);
					final int height = paddingHeight + (int) (minFactor*drawableHeight + 0.5);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
							);

				} else {

					// Drawables without a natural size report -1 here, so the caller's specs are
					// used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}

			} else if (matchWidth) {

				final double drawableWidth = d.getIntrinsicWidth();

				if (drawableWidth > 0) {

					final double drawableHeight = d.getIntrinsicHeight();
					// Height follows the (capped) width. Example: a width of 200 and a 100x50
					// drawable give a height of 100 plus padding.
					final int height = paddingHeight + (int) (0.5 + measuredWidth*drawableHeight / drawableWidth);
					// Width keeps the parent's mode while height is forced exact.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(paddingWidth + (int) measuredWidth, MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
							);

				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}

			} else if (matchHeight) {

				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight > 0) {

					final double drawableWidth = d.getIntrinsicWidth();
					// Example: a content height of 100 and a 100x50 drawable give a width of 200
					// plus padding.
					final int width = paddingWidth + (int) (0.5 + measuredHeight*drawableWidth / drawableHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(paddingHeight + (int) measuredHeight, MeasureSpec.getMode(heightMeasureSpec))
							);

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
