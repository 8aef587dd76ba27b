/*
 * Replaces ImageDecoder's native file-descriptor entry for tests that list this shadow in their
 * config. The descriptor is wrapped in a FileInputStream and decoded through the stream path with
 * an 8192-byte buffer. The length and preferAnimation arguments are ignored. minSdk 28 is the API
 * level where ImageDecoder exists.
 */
package com.jalvivia.purecare.home;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's ImageDecoder has no decoder for the file descriptor that SDK 35 opens for a content
 * Uri, so ImageView.setImageURI of a MediaStore Uri fails there (a device decodes it). This reads the
 * descriptor as a stream instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
    }
}
