// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls. It renders no map tiles: markers are drawn as plain dots.
package org.neshan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.neshan.core.LngLat;
import org.neshan.layers.Layer;
import org.neshan.layers.Layers;
import org.neshan.layers.VectorElementEventListener;
import org.neshan.layers.VectorElementLayer;
import org.neshan.vectorelements.Marker;
import org.neshan.vectorelements.VectorElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws every marker of its vector element layers as a coloured dot, placed by a Web Mercator
 * projection around the focal point at the current zoom. A tap on a dot is passed to its layer's
 * VectorElementEventListener. Layers may change from any thread; the view then redraws.
 */
public class MapView extends View {

    private static final float TILE_SIZE_DP = 256f;

    private final Layers layers = new Layers(new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    });
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private LngLat focalPoint = new LngLat(0, 0);
    private float zoom = 0f;
    private MapEventListener mapEventListener;

    private final Runnable notifyStable = new Runnable() {
        @Override
        public void run() {
            if (mapEventListener != null) {
                mapEventListener.onMapStable();
            }
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setColor(Color.rgb(229, 57, 53));
    }

    public Layers getLayers() {
        return layers;
    }

    /** Moves the map at once; the duration (seconds) of the real animation is not used. */
    public void setFocalPointPosition(LngLat pos, float durationSeconds) {
        focalPoint = pos;
        mapMoved();
    }

    public LngLat getFocalPointPosition() {
        return focalPoint;
    }

    /** Zooms at once; the duration (seconds) of the real animation is not used. */
    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = zoom;
        mapMoved();
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    private void mapMoved() {
        invalidate();
        removeCallbacks(notifyStable);
        post(notifyStable);
    }

    private float worldSize() {
        return (float) (TILE_SIZE_DP * density * Math.pow(2, zoom));
    }

    private static double mercatorX(LngLat p) {
        return (p.getLongitude() + 180.0) / 360.0;
    }

    private static double mercatorY(LngLat p) {
        double lat = Math.toRadians(p.getLatitude());
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0;
    }

    private float screenX(LngLat p) {
        return (float) (getWidth() / 2f + (mercatorX(p) - mercatorX(focalPoint)) * worldSize());
    }

    private float screenY(LngLat p) {
        return (float) (getHeight() / 2f + (mercatorY(p) - mercatorY(focalPoint)) * worldSize());
    }

    private float radius(Marker marker) {
        return marker.getStyle().getSize() / 2f * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Layer layer : layers.getAll()) {
            if (layer instanceof VectorElementLayer) {
                for (VectorElement element : ((VectorElementLayer) layer).getAll()) {
                    if (element instanceof Marker) {
                        Marker marker = (Marker) element;
                        canvas.drawCircle(screenX(marker.getPos()), screenY(marker.getPos()), radius(marker), markerPaint);
                    }
                }
            }
        }
    }

    /**
     * A tap goes to the topmost marker whose dot contains it: the last layer first and, within a
     * layer, the last added marker first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed and only ACTION_UP is acted on: unlike the SDK's MapView, a drag
        // or pinch never moves the map, and a drag that ends on a dot counts as a tap.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!(all.get(i) instanceof VectorElementLayer)) {
                continue;
            }
            VectorElementLayer layer = (VectorElementLayer) all.get(i);
            VectorElementEventListener listener = layer.getVectorElementEventListener();
            // A copy, as a worker thread may add or clear markers meanwhile
            List<VectorElement> elements = new ArrayList<>(layer.getAll());
            for (int j = elements.size() - 1; j >= 0; j--) {
                if (!(elements.get(j) instanceof Marker)) {
                    continue;
                }
                Marker marker = (Marker) elements.get(j);
                float dx = event.getX() - screenX(marker.getPos());
                float dy = event.getY() - screenY(marker.getPos());
                float r = radius(marker);
                if (dx * dx + dy * dy <= r * r) {
                    if (listener != null) {
                        // This runs on the UI thread here, while the SDK calls element listeners
                        // from a background thread.
                        listener.onVectorElementClicked(new ElementClickData(marker));
                    }
                    return true;
                }
            }
        }
        return true;
    }
}
