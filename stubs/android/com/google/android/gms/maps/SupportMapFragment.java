/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps, not available here): its view
 * is a plain map-coloured area with a dot at the centre (the camera target), no tiles. The
 * GoogleMap exists from the fragment's view on; getMapAsync hands it over then (at once if the
 * view already exists).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        map = new GoogleMap(context);
        return new PlaceholderView(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && getView() != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    /** Stands in for the map's tiles: a flat land colour and a dot marking the centre. */
    private static final class PlaceholderView extends View {

        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        PlaceholderView(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4DA);
            dot.setColor(0xFF1565C0);
            radius = 5 * context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, dot);
        }
    }
}
