/*
 * A LinearLayout that logs each lifecycle, focus, size and state callback it overrides to logcat,
 * then hands the call on to the superclass unchanged. Every message goes through the nested LogP
 * helper, which prefixes a sequence number from one counter shared by all instances, so the
 * numbers give the order of callbacks across every view of this class. The log tag is the
 * instance's own toString(), so messages from two views can be told apart. The class adds no
 * behaviour of its own.
 */
package dk.tallazo.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * turn logcat filter on to minimum "Log.d"
 * (without quotation marks)
 *
 */
public class ViewLifecycleTest extends LinearLayout {

    private static final String TAG = ViewLifecycleTest.class.getSimpleName();
    /**
     * Assigned only after the constructor's log call, so that message reads the context parameter,
     * not this field.
     */
    private final Context context;

    public ViewLifecycleTest(Context context) {
        super(context);
        // The overridden toString() is safe here before any field is set, because it uses only the
        // static TAG and hashCode().
        LogP.d(toString(), String.format("<ctor after super> CustomView(Context=%s)", context.toString()));
        this.context = context;
        inflateControlLayout();
    }

	public ViewLifecycleTest(Context context, AttributeSet attrs) {
		super(context, attrs);
        LogP.d(toString(), String.format("<ctor after super> CustomView(Context=%s, AttributeSet=%s)",
            context.toString(), attrs.toString()));
        this.context = context;
        inflateControlLayout();
	}

    private void inflateControlLayout() {

    }

    /**
     * The simple class name and the hash code in hex, so instances stay distinguishable in the
     * log tag. (View.toString() has no '@' on this Android version.)
     */
    @Override
    public String toString() {
        return TAG + '@' + Integer.toHexString(hashCode());
    }

    @Override
    protected void onAttachedToWindow() {
        LogP.d(toString(), String.format("onAttachedToWindow()"));
        // Logging before the super call numbers this entry ahead of anything logged while the
        // superclass handles the callback.
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogP.d(toString(), String.format("onDetachedFromWindow()"));
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        LogP.d(toString(), String.format("onFinishInflate()"));
        super.onFinishInflate();
    }

    @Override
    public void onFinishTemporaryDetach() {
        LogP.d(toString(), String.format("onFinishTemporaryDetach()"));
        super.onFinishTemporaryDetach();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // The previously focused rectangle can be null, which is logged as "(null)"; otherwise its
        // compact toShortString() form is used.
        LogP.d(toString(), String.format("onFocusChanged(gainFocus=%s, direction=%s, previouslyFocusedRect=%s)",
            String.valueOf(gainFocus), String.valueOf(direction),
            previouslyFocusedRect != null ? previouslyFocusedRect.toShortString() : "(null)"));
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        LogP.d(toString(), String.format("onRestoreInstanceState(Parcelable=%s)", state.toString()));
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass runs first so the logged state is exactly the object returned; it may be
        // null, hence the check before toString().
        Parcelable onSaveInstanceState = super.onSaveInstanceState();
        String stateText = onSaveInstanceState != null ? onSaveInstanceState.toString() : "(null)";
        LogP.d(toString(), String.format("onSaveInstanceState(): onSaveInstanceState=%s", stateText));
        return onSaveInstanceState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogP.d(toString(), String.format("onSizeChanged(w=%s, h=%s, oldw=%s, oldh=%s)",
            String.valueOf(w), String.valueOf(h), String.valueOf(oldw), String.valueOf(oldh)));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onStartTemporaryDetach() {
        LogP.d(toString(), String.format("onStartTemporaryDetach()"));
        super.onStartTemporaryDetach();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        LogP.d(toString(), String.format("onWindowFocusChanged(hasWindowFocus=%s)",
                String.valueOf(hasWindowFocus)));
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        LogP.d(toString(), String.format("onWindowVisibilityChanged(visibility=%s)", String.valueOf(visibility)));
        super.onWindowVisibilityChanged(visibility);
    }


    /**
     * Logs at debug level, so the logcat filter must include Log.d to show these messages.
     */
    private static class LogP {
        /**
         * Static, so one counter is shared by every instance; AtomicInteger keeps numbers unique
         * even if d is called from several threads.
         */
        private static AtomicInteger counter = new AtomicInteger(0);
        static void d(String tag, String msg) {
            int next = counter.incrementAndGet();
            // The number goes before the message, e.g. "7: onSizeChanged(...)".
            Log.d(tag, String.valueOf(next) + ": " + msg);
        }
    }

}
