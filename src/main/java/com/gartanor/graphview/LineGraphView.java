/*
 * Draws each series as a polyline: every point is mapped into the view's pixels and joined to the
 * previous point by a line in the shared paint.
 */
package com.gartanor.graphview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A graph that joins the points of each series with lines.
 */
public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float graphWidth, float graphHeight,
			double minX, double diffX, double minY, double diffY) {
		float lastX = 0, lastY = 0;
		for (int i = 0; i < values.length; i++) {
			// Example: minX 0, diffX 10, width 200 and valueX 5 give x = 100. A zero range puts
			// every point at the left edge.
			float x = (float) (diffX == 0 ? 0 : (values[i].valueX - minX) / diffX * graphWidth);
			// Canvas Y grows downward, so the value is subtracted from the height. The lowest
			// value lands on the bottom edge and the highest on the top, and a zero range puts all
			// points at the bottom.
			float y = (float) (graphHeight - (diffY == 0 ? 0 : (values[i].valueY - minY) / diffY * graphHeight));
			if (i > 0)
				canvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
		}
	}
}
