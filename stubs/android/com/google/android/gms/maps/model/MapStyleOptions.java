/*
 * Stand-in for Google Maps' MapStyleOptions (play-services-maps, not available here): the JSON
 * style text read from a raw resource. The stand-in map draws no map features, so the style is
 * only carried.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {

    private final String json;

    private MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new MapStyleOptions(out.toString("UTF-8"));
        } catch (IOException e) {
            Resources.NotFoundException notFound =
                    new Resources.NotFoundException("cannot read style resource " + resourceId);
            notFound.initCause(e);
            throw notFound;
        }
    }
}
