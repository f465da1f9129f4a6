package dk.tallazo.coop.generic.core;

import android.graphics.Bitmap;

import dk.tallazo.coop.generic.core.rlz.MemoryCache;

import java.util.LinkedList;

/**
 * Bitmap cache bounded by the total bytes of pixel data. The order list tracks the keys, and
 * eviction takes them from one end or the other.
 */
public class MemoryLimitedCacheBitmap extends MemoryCache<String, Bitmap> {
	private static final long serialVersionUID = 5295640167233404983L;
	private LinkedList<String> order = new LinkedList<String>();
	private int totalSize = 0, maxSize = DEFAULT_MAX_CACHE_SIZE;
	public static final int DEFAULT_MAX_CACHE_SIZE = 8388608; // 8mb

	public MemoryLimitedCacheBitmap(int maxSize) {
		super(0, false);
		this.maxSize = maxSize;
	}

	public MemoryLimitedCacheBitmap() {
		this(DEFAULT_MAX_CACHE_SIZE);
	}

	@Override
	public Bitmap get(Object key) {
		return super.get(key);
	}

	@Override
	public Bitmap put(String key, Bitmap value) {
		return put(key, value, true);
	}

	/**
	 * last picks the end of the order list the key joins. Eviction during this call takes keys
	 * from the opposite end.
	 */
	public Bitmap put(String key, Bitmap value, boolean last) {
		Bitmap currentValue = remove(key);
		monitorSize(value, last);
		super.put(key, value);
		if (last)
			order.addLast(key);
		else
			order.addFirst(key);
		return currentValue;
	}

	@Override
	public Bitmap remove(Object key) {
		Bitmap currentValue = super.remove(key);
		order.remove(key);
		if (currentValue != null)
			totalSize -= calcBitmapSizeBytes(currentValue);
		return currentValue;
	}

	/**
	 * Bytes held by the pixel rows; for example, 100 rows of 400 bytes give 40000.
	 */
	private int calcBitmapSizeBytes(Bitmap b) {
		return b.getRowBytes() * b.getHeight();
	}

	/**
	 * Runs before the new bitmap is stored, so room is made first. Eviction continues while the
	 * total is at or above maxSize and keys are left, so a bitmap that alone reaches maxSize is
	 * still stored.
	 */
	private void monitorSize(Bitmap addedBitmap, boolean last) {
		int extraSize = calcBitmapSizeBytes(addedBitmap);
		totalSize += extraSize;
		while (totalSize >= maxSize && !order.isEmpty()) {
			String oldest;
			if (last) {
				oldest = order.removeFirst();
			} else {
				oldest = order.removeLast();
			}
			Bitmap currentValue = super.remove(oldest);
			totalSize -= calcBitmapSizeBytes(currentValue);
		}
	}
}
