/*
 * Subclass of the platform ScaleGestureDetector that wraps a separate detector and listener pair.
 * The platform detector tracks the gesture, and each scale step is handed on to the wrapped
 * listener.
 */
package com.gartanor.graphview.compatible;

import android.content.Context;

public class RealScaleGestureDetector extends android.view.ScaleGestureDetector {

    public RealScaleGestureDetector(
            Context context,
            final android.view.ScaleGestureDetector fakeScaleGestureDetector,
            final android.view.ScaleGestureDetector.SimpleOnScaleGestureListener fakeListener) {

        // Forwards scale events to the compatible listener, passing the compatible detector
        super(context, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(android.view.ScaleGestureDetector detector) {
                // The wrapped listener's return value decides whether the platform detector treats
                // this step as consumed.
                return fakeListener.onScale(fakeScaleGestureDetector);
            }

        });
    }

}
