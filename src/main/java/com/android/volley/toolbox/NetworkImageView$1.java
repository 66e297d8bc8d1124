/*
 * Image listener that applies an image-load result to its view: the bitmap when present, else the
 * default resource, and the error resource on failure. When postDelivery is set, immediate
 * responses are deferred through view.post.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;

class NetworkImageView$1 implements ImageLoader.ImageListener {
    final NetworkImageView view;
    final boolean postDelivery;

    NetworkImageView$1(NetworkImageView view, boolean postDelivery) {
        this.view = view;
        this.postDelivery = postDelivery;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (this.view.mErrorImageId != 0) {
            this.view.setImageResource(this.view.mErrorImageId);
        }
    }

    @Override
    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
        // The posted runnable calls back with isImmediate false, so the second call skips this
        // branch and falls through to the bitmap or default-image branch.
        if (isImmediate && this.postDelivery) {
            // Re-deliver the immediate response later on the view's message queue.
            view.post(new NetworkImageView$1$1(this, response));
        } else if (response.getBitmap() != null) {
            this.view.setImageBitmap(response.getBitmap());
        } else if (this.view.mDefaultImageId != 0) {
            this.view.setImageResource(this.view.mDefaultImageId);
        }
    }
}
