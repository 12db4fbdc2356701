/*
 * Loads remote images into ImageViews through Picasso, trying the local cache before the network.
 * Each loader encodes spaces as %20, decodes in RGB_565, and makes a first request with
 * NetworkPolicy.OFFLINE so only a cached copy can satisfy it. From that request's error callback
 * it repeats the request without the policy, so it may download. The overloads differ in
 * placeholder and error drawables, in fit versus fixed resizing, and in whether a caller's
 * callback hears of success. loadImageWithThumbnail chains two loads into one view: the thumbnail,
 * then loadImageWithoutPlaceholder for the full image.
 */
package ir.oblenix.clubico.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ir.oblenix.clubico.app.G;

public class ImageHelper {

    /**
     * A null or empty url does nothing, so the view keeps what it showed; this overload sets no
     * placeholder or error drawable.
     */
    public static void loadImage(final String url, final ImageView imgView) {


        if (url != null && !url.isEmpty()) {
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. fit() waits until the
            // view is measured and scales to its bounds, and centerCrop fills them by cropping the
            // overflow.
            Picasso.with(G.context)
                    .load(url.replace(" ", "%20"))
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imgView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // loaded from offline
                        }

                        @Override
                        public void onError() {
                            // Retry without the offline policy so Picasso may download; with no
                            // error drawable, a failed download leaves the view as it was.
                            Picasso.with(G.context)
                                    .load(url.replace(" ", "%20"))
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(imgView);
                        }
                    });
        }


    }

    /**
     * Drops Picasso's memory-cached copy for this exact string. The loaders request urls with
     * spaces replaced by %20, so callers must pass that form to reach the same entry.
     */
    public static void invalidateImage(String url) {
        Picasso.with(G.context).invalidate(url);
    }

    /**
     * Placeholder and error are the same drawable. A cache miss sets the error image, then the
     * network retry sets its placeholder, so nothing visibly changes before the image arrives.
     */
    public static void loadImage(final String url, final ImageView imgView, final int imgDefault) {


        if (url != null && !url.isEmpty()) {
            Picasso.with(G.context)
                    .load(url.replace(" ", "%20"))
                    .placeholder(imgDefault)
                    .error(imgDefault)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imgView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // loaded from offline
                        }

                        @Override
                        public void onError() {
                            Picasso.with(G.context)
                                    .load(url.replace(" ", "%20"))
                                    .placeholder(imgDefault)
                                    .error(imgDefault)
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(imgView);
                        }
                    });
        } else {
            // Unlike the two-argument overload, a null or empty url shows the default image at
            // once.
            imgView.setImageResource(imgDefault);
        }
    }

    public static void loadImageWithoutPlaceholder(final String url, final ImageView imgView, final int imgDefault) {

        if (url != null && !url.isEmpty()) {
            // No placeholder, and no error image on the cached attempt, so an image already
            // shown, such as a thumbnail, stays visible until the full image or the last error
            // replaces it.
            Picasso.with(G.context)
                    .load(url.replace(" ", "%20"))
                    .noPlaceholder()
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imgView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // loaded from offline
                        }

                        @Override
                        public void onError() {
                            // The error drawable is set only here, so only a failed network
                            // attempt replaces the visible image with the default.
                            Picasso.with(G.context)
                                    .load(url.replace(" ", "%20"))
                                    .noPlaceholder()
                                    .error(imgDefault)
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(imgView);
                        }
                    });
        } else {
            imgView.setImageResource(imgDefault);
        }
    }

    /**
     * The thumbnail is tried from cache only, never downloaded. Either way that ends, the full
     * image then loads over it without a placeholder, so a cached thumbnail stays until the full
     * image arrives. On a thumbnail cache miss the default shows meanwhile.
     */
    public static void loadImageWithThumbnail(final String thumbnailUrl, final String url, final ImageView imgView, final int imgDefault) {

        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            Picasso.with(G.context)
                    .load(thumbnailUrl.replace(" ", "%20"))
                    .placeholder(imgDefault)
                    .error(imgDefault)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imgView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ImageHelper.loadImageWithoutPlaceholder(url, imgView, imgDefault);
                        }

                        @Override
                        public void onError() {
                            ImageHelper.loadImageWithoutPlaceholder(url, imgView, imgDefault);
                        }
                    });
        } else {
            // With no thumbnail url this is the ordinary load with placeholder.
            loadImage(url, imgView, imgDefault);
        }
    }


    /**
     * url must be non-null, as it is dereferenced before any check. No fit or crop is applied, so
     * the image is decoded at full size. With no placeholder, the view keeps its old content while
     * loading.
     */
    public static void loadImage(final ImageView imageView, final String url, final int imgDefault, final OnSuccessPicasso onSuccessPicasso) {
        if (url.isEmpty()) {
            imageView.setImageDrawable(G.resources.getDrawable(imgDefault));
            return;
        }

        Picasso.with(G.context)
                .load(url.replace(" ", "%20"))
                .config(Bitmap.Config.RGB_565)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // The optional callback fires after whichever attempt succeeds, the cached
                        // one or the network one.
                        if (onSuccessPicasso != null)
                            onSuccessPicasso.onSuccess();
                    }

                    @Override
                    public void onError() {
                        Picasso.with(G.context)
                                .load(url.replace(" ", "%20"))
                                .config(Bitmap.Config.RGB_565)
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        if (onSuccessPicasso != null)
                                            onSuccessPicasso.onSuccess();
                                    }

                                    @Override
                                    public void onError() {
                                        // The default is set only after both the cached and the
                                        // network attempts fail.
                                        imageView.setImageDrawable(G.resources.getDrawable(imgDefault));
                                    }
                                });
                    }
                });
    }

    /**
     * resize with onlyScaleDown shrinks only images larger than width by height. For a 400 by 400
     * target, a 2000 by 1000 image is scaled down and center-cropped to 400 by 400, while a 300 by
     * 200 image is not enlarged.
     */
    public static void loadImage(final String url, final ImageView imgView, final int imgDefault, final int width, final int height) {


        if (url != null && !url.isEmpty()) {
            Picasso.with(G.context)
                    .load(url.replace(" ", "%20"))
                    .placeholder(imgDefault)
                    .error(imgDefault)
                    .resize(width, height)
                    .onlyScaleDown()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imgView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // loaded from offline
                        }

                        @Override
                        public void onError() {
                            Picasso.with(G.context)
                                    .load(url.replace(" ", "%20"))
                                    .placeholder(imgDefault)
                                    .error(imgDefault)
                                    .resize(width, height)
                                    .onlyScaleDown()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .into(imgView);
                        }
                    });
        } else {
            imgView.setImageResource(imgDefault);
        }


    }


    /**
     * Called only by the view-first loadImage overload, on the success of either attempt.
     */
    public interface OnSuccessPicasso {
        void onSuccess();
    }
}
