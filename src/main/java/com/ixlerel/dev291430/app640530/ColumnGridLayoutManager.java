/*
 * Grid layout manager that, when attached to a RecyclerView and the theme asks for it, raises the
 * span count so each column comes closest to a desired width taken from ThemeUtils. If the view
 * has no width yet, the calculation waits for a single global-layout callback. The view is held
 * weakly and dropped on detach.
 */
package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Mirrors the last value passed to setSpanCount and is the starting count for each
	 * recalculation.
	 */
	protected int spanCount;
	/**
	 * Held weakly so the manager does not keep a detached view alive; an empty reference makes
	 * computeSpanCount return its input unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Example: width 1080, desired grid width 600, tentative 2 gives a target of 300; spans 2, 3,
	 * 4, 5 give columns 540, 360, 270, 216 with deltas 240, 60, 30, 84, so the rising delta at 5
	 * returns 4.
	 */
	protected final int computeSpanCount(int tentativeSpanCount) {
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return tentativeSpanCount;
		}

		final int width = recyclerView.getWidth();
		if (width == 0) {
			// Not laid out yet; recompute once the width is known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return tentativeSpanCount;
		}

		final Context ctx = recyclerView.getContext();
		final boolean fAdjustSpans = ThemeUtils.shouldAdjustSpanCount(ctx);
		if (fAdjustSpans) {
			// The target column width is the desired grid width split across the tentative span
			// count.
			final int desiredWidth = ThemeUtils.getDesiredGridWidth(ctx) / tentativeSpanCount;
			int bestSpanCount = tentativeSpanCount;
			int bestDelta = Integer.MAX_VALUE;
			int lastDelta = Integer.MAX_VALUE;
			// Try up to 9 larger span counts, stopping once the column width drifts away from the desired one.
			for (int iter = 0; iter < 9; iter++) {
				final int span = tentativeSpanCount + iter;
				final int columnWidth = width / span;
				final int delta = Math.abs(columnWidth - desiredWidth);
				if (delta < bestDelta) {
					bestSpanCount = span;
					bestDelta = delta;
				} else if (delta > lastDelta) {
					return bestSpanCount;
				}
				lastDelta = delta;
			}
			return bestSpanCount;
		}

		return tentativeSpanCount;
	}

	/**
	 * Removes itself on its first callback, so it recomputes the span count only once per
	 * width-less attempt.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// The cast assumes the view's layout manager is a GridLayoutManager.
			final GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
			lm.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
