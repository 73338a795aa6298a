/*
 * Stacks a title TextView above an inner View that fills the remaining space. That View is redrawn
 * whenever a series is added. Each draw first scans every point of every series for the overall X
 * and Y ranges, then passes each series to the subclass's drawSeries with those shared ranges. All
 * series are therefore drawn on one common scale, using the shared paint.
 */
package com.gartanor.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled graph of data series, scaled to fit between the lowest and highest values of all its
 * series; subclasses draw each series.
 */
public abstract class GraphView extends LinearLayout {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public static class GraphViewSeries {
		/**
		 * The array is kept as passed, not copied, so changing its elements later changes what the
		 * next draw shows.
		 */
		final GraphViewData[] values;

		public GraphViewSeries(GraphViewData[] values) {
			this.values = values;
		}
	}

	/**
	 * One paint serves every series: an anti-aliased 3-pixel stroke in a single blue. Unless a
	 * subclass changes it, all series look alike.
	 */
	protected final Paint paint = new Paint();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final View graph;

	public GraphView(Context context, String title) {
		super(context);
		setOrientation(VERTICAL);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		addView(titleView);
		// An anonymous View draws the graph, so its laid-out width and height, not the whole
		// layout's, become the drawing bounds passed to drawGraph.
		graph = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawGraph(canvas, getWidth(), getHeight());
			}
		};
		addView(graph, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(Color.rgb(0, 119, 204));
	}

	public void addSeries(GraphViewSeries newSeries) {
		series.add(newSeries);
		// invalidate only schedules onDraw; the ranges are recomputed then, with the new series
		// included.
		graph.invalidate();
	}

	private void drawGraph(Canvas canvas, float width, float height) {
		// Starting at the opposite extremes lets the first point set both bounds.
		// -Double.MAX_VALUE is needed because Double.MIN_VALUE is the smallest positive double.
		// Example: points (0,2) and (5,8) give minX 0, maxX 5, minY 2 and maxY 8.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series)
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		// Each range is passed as a start plus a width (max minus min). A single point or
		// all-equal values give a width of 0, and the subclass must handle that.
		for (GraphViewSeries s : series)
			drawSeries(canvas, s.values, width, height, minX, maxX - minX, minY, maxY - minY);
	}

	/** Draws one series; a value v lies at (v.valueX - minX) / diffX of the width. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float graphWidth, float graphHeight,
			double minX, double diffX, double minY, double diffY);
}
