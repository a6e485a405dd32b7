/*
 * Picks, from the platform API level, which implementation to build for video preview and for
 * image or video thumbnail generation. Callers therefore work only with VideoPreview,
 * IImageThumbnail and IVideoThumbnail, and never test the version themselves.
 */
package com.dalvato.sync.client.media;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

/**
 * Factory that abstract the version that we operate
 */
public class MediaFactory {
    /**
     * Create a video preview objet
     * @param a_Context the application context
     * @param a_ImageView the preview image
     * @param a_VideoView the video view
     * @return the video preview objet
     */
    public static VideoPreview createVideoPreview(Context a_Context, ImageView a_ImageView, MyVideoView a_VideoView) {
        // Build.VERSION.SDK holds the API level as a string. Level 5 and above gets the "20"
        // class, and anything lower gets the "15" class. The same test is repeated in each method.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return new VideoPreview20(a_Context, a_ImageView, a_VideoView);
        }
        return new VideoPreview15(a_Context, a_ImageView, a_VideoView);
    }

    /**
     * Create an image thumbnail generator
     * @return the image thumbnail generator
     */
    public static IImageThumbnail createThumbnailGenerator() {
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return new ImageThumbnail20();
        }
        return new ImageThumbnail15();
    }

    /**
     * Create a video thumbnail generator
     * @return the video thumbnail generator
     */
    public static IVideoThumbnail createVideoThumbnailGenerator() {
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return new VideoThumbnail20();
        }
        return new VideoThumbnail15();
    }

    /**
     * Create an audio thumbnail generator
     * @return the audio thumbnail generator
     */
    public static IVideoThumbnail createAudioThumbnailGenerator() {
        // Audio thumbnails always use VideoThumbnail15, whatever the API level.
        return new VideoThumbnail15();
    }
}
