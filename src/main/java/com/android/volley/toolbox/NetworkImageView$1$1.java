/*
 * Runnable that replays a stored image response to its listener with the immediate flag false, so
 * the listener applies it rather than posting it again.
 */
package com.android.volley.toolbox;

class NetworkImageView$1$1 implements Runnable {
    final NetworkImageView$1 listener;
    final ImageLoader.ImageContainer response;

    NetworkImageView$1$1(NetworkImageView$1 listener, ImageLoader.ImageContainer response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        this.listener.onResponse(this.response, false);
    }
}
