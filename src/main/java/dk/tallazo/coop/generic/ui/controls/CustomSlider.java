/*
 * A LinearLayout that hosts exactly one child, the thumb, which must contain four state subviews.
 * setThumbViewState shows one of those subviews and hides the others. Touching the thumb drags it
 * downward: the container grows and the thumb's top margin follows the finger up to
 * SLIDE_DISTANCE_LIMIT. Crossing SLIDE_DISTANCE_THRESHOLD in either direction vibrates and
 * switches the look. On release the sizes are restored, and if the last accepted travel reached
 * the threshold the callback fires and the released look stays; otherwise the normal look returns.
 * setCallback must have been called before a release past the threshold.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomSlider extends LinearLayout
{

    protected View thumbView;
    private View thumbView_Normal;
    private View thumbView_PreThreshold;
    private View thumbView_PostThreshold;
    private View thumbView_Released;


    public static final int SLIDE_STATE_NORMAL = 0;
    public static final int SLIDE_STATE_DRAGGING_PRETHRESHOLD = 1;
    public static final int SLIDE_STATE_DRAGGING_POSTTHRESHOLD = 2;
    public static final int SLIDE_STATE_RELEASED = 3;

    /**
     * Both distances are compared with differences of raw screen Y coordinates, so they are
     * measured in pixels.
     */
    public static final int SLIDE_DISTANCE_THRESHOLD = 75;
    public static final int SLIDE_DISTANCE_LIMIT = 150;
    public static final long SLIDE_ANIMATION_TIME = 200;


    protected Vibrator vibrator;

    /**
     * Vibrator.vibrate takes milliseconds, so these are vibration durations.
     */
    public static final long VIBRO_SLIDE_DISTANCE_LIMIT_REACHED = 200;
    public static final long VIBRO_SLIDE_THRESHOLD_PASSED = 100;
    /**
     * Holds one of the SLIDE_STATE values. ACTION_DOWN starts a drag only while it is
     * SLIDE_STATE_NORMAL.
     */
    protected int thumbState;


    public CustomSlider(Context context)
    {
        super(context);
        this.thumbState = SLIDE_STATE_NORMAL;
        init();
    }

    public CustomSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.thumbState = SLIDE_STATE_NORMAL;
        init();
    }

    private void init() {
    	this.vibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    @Override
    public void addView(View child)
    {
        // Every addView overload allows just one child and then wires it up as the thumb, so
        // adding a second child throws.
        int childCount = this.getChildCount();
        if (childCount > 0)
        {
            throw new IllegalStateException("DraggableBasePlate can host only one direct child");
        }

        super.addView(child);

        initThumb();
    }

    @Override
    public void addView(View child, int index)
    {
        int childCount = this.getChildCount();
        if (childCount > 0)
        {
            throw new IllegalStateException("DraggableBasePlate can host only one direct child");
        }
        super.addView(child, index);

        initThumb();
    }

    @Override
    public void addView(View child, int width, int height)
    {
        int childCount = this.getChildCount();
        if (childCount > 0)
        {
            throw new IllegalStateException("DraggableBasePlate can host only one direct child");
        }
        super.addView(child, width, height);

        initThumb();
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params)
    {
        int childCount = this.getChildCount();
        if (childCount > 0)
        {
            throw new IllegalStateException("DraggableBasePlate can host only one direct child");
        }
        super.addView(child, params);

        initThumb();
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params)
    {
        int childCount = this.getChildCount();
        if (childCount > 0)
        {
            throw new IllegalStateException("DraggableBasePlate can host only one direct child");
        }
        super.addView(child, index, params);

        initThumb();
    }

    public void setThumbView(View view)
    {
        // Calling super directly skips the one-child check, so any existing child is replaced. The
        // new thumb fills the parent's width.
        super.removeAllViews();
        super.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        initThumb();
    }

    private void initThumb()
    {
        // The thumb is child 0. It gets the drag listener, and each of the four state subviews
        // must exist inside it, or initThumb throws before any touch is handled.
        this.thumbView = this.getChildAt(0);
        this.thumbView.setOnTouchListener(new OnThumbTouchListenerImplementation());

        thumbView_Normal = thumbView.findViewById(R.id.slider_normal);
        if (thumbView_Normal == null)
        {
            throw new IllegalStateException("no slider_normal in slider_pack");
        }

        thumbView_PreThreshold = thumbView.findViewById(R.id.slider_dragging_prethreshold);
        if (thumbView_PreThreshold == null)
        {
            throw new IllegalStateException("no slider_dragging_prethreshold in slider_pack");
        }

        thumbView_PostThreshold = thumbView.findViewById(R.id.slider_dragging_postthreshold);
        if (thumbView_PostThreshold == null)
        {
            throw new IllegalStateException("no slider_dragging_postthreshold in slider_pack");
        }

        thumbView_Released = thumbView.findViewById(R.id.slider_released);
        if (thumbView_Released == null)
        {
            throw new IllegalStateException("no slider_released in slider_pack");
        }

        // Every new thumb starts in the normal look.
        setThumbViewState(SLIDE_STATE_NORMAL);
    }

    protected final class OnThumbTouchListenerImplementation implements OnTouchListener
    {
        /**
         * startY is the raw Y of the finger at ACTION_DOWN. initialHeight is the container height
         * at that moment, which stopDrag restores.
         */
        private int startY;
        private int initialHeight;
        
        /**
         * Last travel accepted by drag. stopDrag compares this value, not the final finger
         * position, with the threshold.
         */
        private int traveledDistance;

        private int dragPointOffset; // Where on the bar you picked it up

        private boolean dragMode; // Whether we're dragging

        /**
         * Records which side of the threshold the last accepted move was on, so vibration happens
         * only when the side changes.
         */
        private boolean statePostThreshold = false;
        
        public boolean onTouch(View view, MotionEvent motionEvent)
        {

            boolean handled = false;

            int action = motionEvent.getAction();

            // Raw coordinates are screen-relative, so moving the thumb inside the view does not
            // shift the reference point the travel is measured from.
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();

            // Every ACTION_DOWN turns drag mode on, but the down case below starts a drag only in
            // the normal state and otherwise leaves handled false.
            if (action == MotionEvent.ACTION_DOWN)
            {
                dragMode = true;
            }

            if (dragMode)
            {
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        if (thumbState == SLIDE_STATE_NORMAL)
                        {
                            int eventY = (int) motionEvent.getY();
                            int eventRawY = (int) motionEvent.getRawY();
                            this.dragPointOffset = eventY - (eventRawY - y);
                            startDrag(y);
                            // drag at the start point sees a travel of 0, so traveledDistance from
                            // an earlier drag is reset to 0 and a tap without movement cannot
                            // trigger the action.
                            drag(x, y);
                            handled = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        drag(x, y);
                        handled = true;
                        break;
                    // Up, cancel and any other action end the drag and restore the layout.
                    default:
                        stopDrag(y);
                        dragMode = false;
                        handled = true;
                        break;
                }
            }

            return handled;
        }

        private void drag(int x, int y)
        {
            if(thumbView == null) {
                throw new IllegalStateException("should set thumb View");
            }

            // Upward travel is ignored. Travel beyond the limit vibrates on each move event and
            // leaves the layout at the last accepted position. For example, startY 400 and y 560
            // give 160, which is over 150, so it only vibrates.
            if(getTraveledDistance(y)<0) {
                // we dont support upward sliding
            } else if(getTraveledDistance(y) > SLIDE_DISTANCE_LIMIT) {
                // vibrate when dragged past the limit
                vibrator.vibrate(VIBRO_SLIDE_DISTANCE_LIMIT_REACHED);
            } else {
                // slide it...
                traveledDistance = getTraveledDistance(y);

                boolean statePostThresholdPrev = statePostThreshold; 
                // For example, a travel of 80 is at least 75 and shows the post-threshold look,
                // while 60 shows the pre-threshold look.
                if(traveledDistance >= SLIDE_DISTANCE_THRESHOLD)
                {
                    setThumbViewState(SLIDE_STATE_DRAGGING_POSTTHRESHOLD);
                    statePostThreshold = true;
                }
                else
                {
                    setThumbViewState(SLIDE_STATE_DRAGGING_PRETHRESHOLD);
                    statePostThreshold = false;
                }

                // Vibration happens only on a change of side, both going past 75 and coming back
                // below it, not on every move.
                if(statePostThreshold != statePostThresholdPrev)
                {
                    // vibrate when threshold passed
                    vibrator.vibrate(VIBRO_SLIDE_THRESHOLD_PASSED);
                }

                ViewGroup.LayoutParams baseLayoutParams = CustomSlider.this.getLayoutParams();
                // The container grows by the travel so that the thumb's top margin fits inside it.
                // For example, an initial height of 100 and a travel of 80 give a height of 180
                // and a margin of 80.
                baseLayoutParams.height = initialHeight + getTraveledDistance(y);
                CustomSlider.this.setLayoutParams(baseLayoutParams);

                ViewGroup.MarginLayoutParams thumbLayoutParams = (ViewGroup.MarginLayoutParams) CustomSlider.this.thumbView.getLayoutParams();
                thumbLayoutParams.topMargin = getTraveledDistance(y);
                CustomSlider.this.updateViewLayout(thumbView, thumbLayoutParams);
            }

        }

        private int getTraveledDistance(int y) {
            return y - startY;
        }

        private void startDrag(int y)
        {
            setThumbViewState(SLIDE_STATE_DRAGGING_PRETHRESHOLD);
            View dragView = thumbView;
            if (dragView != null)
            {
                // The height is captured before any drag has changed it, so stopDrag can put it
                // back.
                initialHeight = CustomSlider.this.getHeight();
                this.startY = y;
            }
        }

        private void stopDrag(int y)
        {
            if (thumbView != null)
            {
                // The margin and the height are restored first, so the thumb snaps back whether or
                // not the action fires.
                setThumbViewState(SLIDE_STATE_RELEASED);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbView
                        .getLayoutParams();
                layoutParams.topMargin = 0;
                CustomSlider.this.updateViewLayout(thumbView, layoutParams);

                android.view.ViewGroup.LayoutParams baseLayoutParams = CustomSlider.this.getLayoutParams();
                baseLayoutParams.height = initialHeight;
                CustomSlider.this.setLayoutParams(baseLayoutParams);

                // Resetting the flag makes the next drag vibrate again when it first crosses the
                // threshold.
                statePostThreshold = false;
                if(traveledDistance >= SLIDE_DISTANCE_THRESHOLD)
                {
                    // sliderCallback must be non-null here. The thumb keeps the released look, so
                    // ACTION_DOWN will not start another drag until the state is set back to
                    // normal.
                    sliderCallback.triggerAction();
                    setThumbViewState(SLIDE_STATE_RELEASED);
                }
                else
                {
                    setThumbViewState(SLIDE_STATE_NORMAL);
                }
            }
        }
    }

    /**
     * The state is stored even for unknown values, which leave the subviews' visibility unchanged.
     */
    public void setThumbViewState(int slideState) 
    {
        thumbState = slideState;

        switch(slideState) {
            case SLIDE_STATE_RELEASED:
                thumbView_Normal.setVisibility(View.GONE);
                thumbView_PreThreshold.setVisibility(View.GONE);
                thumbView_PostThreshold.setVisibility(View.GONE);
                thumbView_Released.setVisibility(View.VISIBLE);
                break;
            case SLIDE_STATE_DRAGGING_POSTTHRESHOLD:
                thumbView_Normal.setVisibility(View.GONE);
                thumbView_PreThreshold.setVisibility(View.GONE);
                thumbView_PostThreshold.setVisibility(View.VISIBLE);
                thumbView_Released.setVisibility(View.GONE);
                break;
            case SLIDE_STATE_DRAGGING_PRETHRESHOLD:
                thumbView_Normal.setVisibility(View.GONE);
                thumbView_PreThreshold.setVisibility(View.VISIBLE);
                thumbView_PostThreshold.setVisibility(View.GONE);
                thumbView_Released.setVisibility(View.GONE);
                break;
            case SLIDE_STATE_NORMAL:
                thumbView_Normal.setVisibility(View.VISIBLE);
                thumbView_PreThreshold.setVisibility(View.GONE);
                thumbView_PostThreshold.setVisibility(View.GONE);
                thumbView_Released.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    protected ISliderCallback sliderCallback;
    public interface ISliderCallback {
        void triggerAction();
    }
    
    public void setCallback(ISliderCallback callback) 
    {
        this.sliderCallback = callback;
    }

	public void setLastUpdateDate(Date date) {
		// The date text lives inside the normal-state subview, so a thumb must already be set up
		// by initThumb.
		TextView updateDate = (TextView)thumbView_Normal.findViewById(R.id.stores_update_date);
        
        // The pattern gives day.month.year hours:minutes in 24-hour form, using the default locale
        // and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
         
		String dateOutput = dateFormat.format(date);
		// The formatted date is inserted into the last_update string resource as its argument.
		String stringLastUpdate = getContext().getString(R.string.last_update, dateOutput);
		
		updateDate.setText(stringLastUpdate);
	}
    
}
