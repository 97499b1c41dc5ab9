package com.drasaria.lagu.korea;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

	protected int spanCount;
	/** The count given at construction, from which every search starts. */
	private final int requestedSpanCount;
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);


	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		requestedSpanCount = spanCount;
	}


	protected final int computeSpanCount(int spanCount)
	{
		final RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) return spanCount;

		if (recyclerView.getWidth() == 0)
		{
			// We aren't measuring at the right time yet.
			// Wait for layout and try again.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return spanCount;
		}

		// Find the number of columns whose width is closest to the target page size derived from the screen width.
		final Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context))
		{
			final int width = recyclerView.getWidth();
			final int screenWidth = ScreenUtils.getScreenWidth(context);

			int optimValue = Integer.MAX_VALUE;
			int previousValue = Integer.MAX_VALUE;
			int optimalSpanCount = spanCount;

			// At most nine candidate counts are tried, from spanCount up to spanCount+8. The loop
			// stops early once the deviation starts to grow again.
			for (int spanCountCount = spanCount; spanCountCount < (spanCount + 9); spanCountCount++)
			{
				// The target cell width uses the screen width divided by the current span count,
				// not the view width. For example, with a screen of 1080, spanCount 3 and a view
				// of 1440, the target is 360, so 4 columns (1440/4 = 360) are chosen.
				final int targetPageSize = screenWidth / spanCount;

				final int newMetric = Math.abs(width / spanCountCount - targetPageSize);

				if (newMetric < optimValue)
				{
					optimValue = newMetric;
					optimalSpanCount = spanCountCount;
				}
				else if (newMetric > previousValue)
				{
					// the deviation is growing again, so the best value has been passed
					break;
				}
				previousValue = newMetric;
			}
			return optimalSpanCount;
		}

		final int width = recyclerView.getWidth();
		return spanCount;
	}


	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(requestedSpanCount));
	}


	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}


	/**
	 * Used when a layout has finished to calculate the new number of columns based on
	 * the current width of the RecyclerView.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;


		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}


		@Override
		public final void onGlobalLayout()
		{
			View mView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
		}
	}
}
