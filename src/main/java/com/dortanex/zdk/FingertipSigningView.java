/*
 * Captures a finger-drawn signature by forwarding drawing, sizing and touch events to an internal
 * SigningView, and lets callers clear it, read the bitmap and check that a signature exists. save
 * looks the reservation up by UUID with CACHED_ONLY, then registers the bitmap on it. A missing
 * signature, a failed or throwing lookup and a failed registration all reach the caller's listener
 * as onSignatureRegisterFailed.
 */
package com.dortanex.zdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.dortanex.sdk.SigningView;

public class FingertipSigningView extends View {
    private static final String TAG = FingertipSigningView.class.getSimpleName();
    private SigningView mSigView;

    public FingertipSigningView(Context context) {
        super(context);

        // Built with no attribute set and style 0; the SigningView holds all stroke state, and
        // this view only delegates to it.
        mSigView = new SigningView(context, null, 0);
    }

    public void clear() {
        mSigView.clear();
    }

    public Bitmap getSignature() {
        return mSigView.getSignatureBitmap();
    }

    public boolean isSignatureValid() {
        return mSigView.getSignatureExists();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mSigView.draw(canvas);
        // Invalidating inside onDraw schedules another draw, so the view keeps repainting and new
        // strokes show up.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mSigView.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // performClick runs for each touch, as Android expects of views that handle touches; the
        // SigningView's result is what gets returned.
        performClick();
        return mSigView.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void save(String reservationUUID, final Reservation.OnSignatureRegisterListener listener) {
        try {
            // The bitmap is read inside the callback, so it holds the strokes present when the
            // lookup finishes.
            ZDK.getDortanexManager().fetchReservation(CachePolicy.CACHED_ONLY, reservationUUID, new DortanexManager.OnFetchReservationListener() {
                @Override
                public void onFetchReservationFinished(Reservation reservation) {
                    final Bitmap bitmap = mSigView.getSignatureBitmap();
                    // Registration needs both a non-null bitmap and SigningView's existence flag;
                    // otherwise an INVALID_SIGNATURE error goes to the listener.
                    if (null != bitmap && mSigView.getSignatureExists()) {
                        reservation.registerSignature(bitmap, new Reservation.OnSignatureRegisterListener() {
                            @Override
                            public void onSignatureRegistered() {
                                listener.onSignatureRegistered();
                            }

                            @Override
                            public void onSignatureRegisterFailed(ErrorType error) {
                                listener.onSignatureRegisterFailed(error);
                            }
                        });
                    } else {
                        ErrorType error = ZDKErrorType.registerError(ZDKErrorType.INVALID_SIGNATURE.name(), "Signature missing");
                        listener.onSignatureRegisterFailed(error);
                    }
                }

                @Override
                public void onFetchReservationFailed(ErrorType error) {
                    // A lookup failure is passed through unchanged as a registration failure.
                    listener.onSignatureRegisterFailed(error);
                }

            });
        } catch (DortanexException e) {
            // A DortanexException thrown by the fetch call is turned into a RESERVATION_NOT_FOUND
            // failure for the listener.
            e.printStackTrace();
            ErrorType error = ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(), "Couldn't fetch reservation.");
            listener.onSignatureRegisterFailed(error);
        }
    }

}
