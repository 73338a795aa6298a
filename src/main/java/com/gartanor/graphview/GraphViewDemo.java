/*
 * Shows one line graph as the activity's whole screen. A single series of six points is added to a
 * LineGraphView titled with the demo name, and that view becomes the content.
 */
package com.gartanor.graphview;

import android.app.Activity;
import android.os.Bundle;

public class GraphViewDemo extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       LineGraphView graphView = new LineGraphView(
            this
            , "GraphViewDemo"
      );
		// X values need not be whole numbers, so 2.5 sits between the points at 2 and 3.
		graphView.addSeries(new GraphView.GraphViewSeries(new GraphView.GraphViewData[] {
               new GraphView.GraphViewData(1, 2.0)
               , new GraphView.GraphViewData(2, 1.5)
               , new GraphView.GraphViewData(2.5, 3.0)
               , new GraphView.GraphViewData(3, 2.5)
               , new GraphView.GraphViewData(4, 1.0)
               , new GraphView.GraphViewData(5, 3.0)
         }));
		setContentView(graphView);
    }
}
