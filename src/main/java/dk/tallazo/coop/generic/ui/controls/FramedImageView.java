/*
 * Draws a nine-patch frame over an ImageView's picture, sized to the area a bitmap fills when
 * scaled to fit inside the view with its aspect ratio kept. setImageBitmap records the bitmap's
 * size. onDraw then draws the picture, decodes the frame resource and lays it over the rectangle
 * that getNinePatchBoundsRect works out.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;

public class FramedImageView extends ImageView {

	/**
	 * Only setImageBitmap sets these; while either is 0 no frame is drawn, and images given
	 * through other setters leave the last recorded size in place.
	 */
	protected int sourceBitmapWidth;
	protected int sourceBitmapHeight;
	public int overlayImageId;
	
	private static final String TAG = FramedImageView.class.getSimpleName();

	public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FramedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FramedImageView(Context context) {
		super(context);
	}
	
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		
		sourceBitmapHeight = bm.getHeight();
		sourceBitmapWidth = bm.getWidth();
		LogWrapper.i(TAG, "setImageBitmap()");		
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The picture is drawn first so the frame lands on top of it.
		super.onDraw(canvas);
		
		LogWrapper.i(TAG, "onDraw()");
		
		if (sourceBitmapHeight != 0 && sourceBitmapWidth != 0) {
			Resources resources = getResources();
			
			// The frame bitmap and its nine-patch chunk are decoded again on every draw; the chunk
			// tells NinePatchDrawable which parts stretch.
			Bitmap borderNinePatchBitmap = BitmapFactory.decodeResource(resources, R.drawable.frame);
			byte[] ninePatchChunk = borderNinePatchBitmap.getNinePatchChunk();
			NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(borderNinePatchBitmap, ninePatchChunk, new Rect(), null);
			Rect ninePatchBoundsRect = getNinePatchBoundsRect();

			ninePatchDrawable.setBounds(ninePatchBoundsRect);
			
			ninePatchDrawable.draw(canvas);
			
		}
		

	}

	/**
	 * Calculates the rectangle that sourceBitmap contentView occupies considering that 
	 * scaletype is centerInside
	 * @return Rect with the bounds of the source Bitmap
	 */
	private Rect getNinePatchBoundsRect() {
		int imageViewHeight = getHeight();
		int imageViewWidth = getWidth();
		
		float widthCoefficient = imageViewWidth / (float)sourceBitmapWidth;
		float heightCoefficient = imageViewHeight / (float)sourceBitmapHeight;
		
		// The smaller factor makes the scaled bitmap fit both ways, as center-inside scaling does.
		// Example: a 400x300 view and a 200x100 bitmap give factors 2.0 and 3.0, so 2.0 is used,
		// the image becomes 400x200, the spaces are 0 and 100, and the rectangle is left 0, top
		// 50, right 400, bottom 250.
		float globalCoefficient = Math.min(widthCoefficient, heightCoefficient);
		
		LogWrapper.i(TAG, " " + imageViewHeight + " " + imageViewWidth + " " + sourceBitmapHeight + " " + sourceBitmapWidth + " " + widthCoefficient + " " + heightCoefficient);
		
		int leftRightSpace = (int) (imageViewWidth - (sourceBitmapWidth * globalCoefficient));
		int topBottomSpace = (int) (imageViewHeight - (sourceBitmapHeight * globalCoefficient));
		
		int left = leftRightSpace / 2;
		int right = imageViewWidth - leftRightSpace / 2;
		
		int top = topBottomSpace / 2;
		int bottom = imageViewHeight - topBottomSpace / 2;
		
		Rect rect = new Rect(left, top, right, bottom);
		
		LogWrapper.i(TAG, "left, top, right, bottom: " + left + " " + top + " " + right + " " + bottom);
		
		return rect;
		
	}
	
}
