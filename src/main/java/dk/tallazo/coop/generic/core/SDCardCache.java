/*
 * Loads images by URL through a memory-limited bitmap cache, with downloaded files kept on
 * external storage or, when that is not mounted, in the app's internal cache directory. On a cache
 * hit getImageAsync sets the image at once. On a miss it shows a placeholder and starts a
 * LoadResourceTask that carries an ImageRecipient. cacheFileFromUrl downloads a file, or on
 * external storage reuses it, and passes the decoded bitmap to a recipient through setBitmap.
 * apply then stores the bitmap in the shared static cache and shows it. setBitmap must run before
 * apply, and apply touches the ImageView, so it belongs on the thread that owns the view.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.j256.ormlite.dao.ForeignCollection;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.rlz.Utils;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;

public class SDCardCache {
	private static final String LOG_TAG = SDCardCache.class.getSimpleName();

	/**
	 * cacheFileFromUrl uses this whenever its cachePath argument is null or empty.
	 */
	public static String DEFAULT_CACHE_PATH = "/mnt/sdcard/Android/data/dk.tallazo.irma/cache";
	public static String PUBLIC_CACHE_PATH = "/mnt/sdcard/Android/data/dk.tallazo.irma/public";

	/**
	 * The static lookups here share this cache, and ImageRecipient.apply fills it. An image loaded
	 * for one view is then served from memory to the next request for the same URL.
	 */
	protected static MemoryLimitedCacheBitmap cache = new MemoryLimitedCacheBitmap();

	/**
	 * Returns null on a cache hit, because the bitmap is set synchronously, and otherwise returns
	 * the task it just started. A caller can pass that task back as cancelTask on its next request
	 * to stop the earlier load first.
	 */
	public static BaseDialogTask getImageAsync(String billedURL,
			boolean useDiskCache, ImageView imageView,
			BaseDialogTask cancelTask) {
		BaseDialogTask result = null;

		Bitmap image = cache.get(billedURL);
		if (image == null || image.isRecycled()) {
			Context context = MyApplication.getContext();

			Drawable recipeListDefaultPic = context.getResources().getDrawable(
					R.drawable.recipe_list_defailt_pic);
			// The placeholder replaces whatever the view showed before, so a reused view does not
			// keep an old image while the new one loads.
			imageView.setImageDrawable(recipeListDefaultPic);

			if (cancelTask != null) {
				cancelTask.cancelTask();
			}

			result = new LoadResourceTask(context, billedURL, new ImageRecipient(
					cache, billedURL, imageView));
			try {
				result.execute();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		} else {
			imageView.setImageBitmap(image);
		}

		return result;
	}

	/**
	 * Checks only the memory cache, never disk or network. Each miss, and a recycled bitmap,
	 * decodes the placeholder resource again.
	 */
	public static Bitmap getImage(ForeignCollection<Billed> billeder,
			String billedType) {
		String billedURL = Opskrift.findBilledOfType(billeder, billedType);
		Bitmap result = cache.get(billedURL);
		if (result == null || result.isRecycled()) {
			Resources resources = MyApplication.getContext().getResources();
			result = BitmapFactory.decodeResource(resources,
					R.drawable.recipe_list_defailt_pic);
		}

		return result;
	}

	/**
	 * Returns the cache file path whenever it got far enough to build one, even if the download or
	 * decode then failed. It returns an empty string when an exception came before the name was
	 * built. External files are named by the hash of the whole URI, internal ones by the hash of
	 * the last path segment plus the query.
	 */
	public static String cacheFileFromUrl(Context context,
			String cachePath, String fileUrl, BaseDialogTask task, ImageRecipient recipient) {
		Bitmap bitmap = null;
		String fileName = "";
		cachePath = TextUtils.isEmpty(cachePath) ? DEFAULT_CACHE_PATH : cachePath;
		Uri fileUri = Uri.parse(fileUrl);
		boolean extStorageAvailable = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (extStorageAvailable) {
			try {
				File dir = new File(cachePath);
				dir.mkdirs();
				fileName = cachePath + "/" + Utils.getMd5Hash(fileUri.toString());
				File file = new File(fileName);
				if (file.exists() && file.isFile() && file.length() >= 0) {
					// A file that fails to decode, such as a partial one, leaves bitmap null and
					// is downloaded again under the same name.
					bitmap = BitmapFactory.decodeFile(fileName);
				}
				if (bitmap == null) {
					download(fileUrl, file, task);
					// A cancelled copy leaves a partial file, which could decode and be reused.
					if (task != null && task.isCancelled()) {
						file.delete();
					}
				}
				if (recipient != null) {
					// The recipient gets whatever the file decodes to now, which is null after a
					// failed or cancelled download; ImageRecipient.apply ignores a null bitmap.
					bitmap = BitmapFactory.decodeFile(fileName);
					recipient.setBitmap(bitmap);
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "exception while loading to " + fileName, ex);
			}
		} else { // use internal cache
			try {
				String cacheDir = context.getCacheDir().getAbsolutePath();
				String fileLastSegment = fileUri.getLastPathSegment();
				String fileQuery = fileUri.getQuery();
				// With no query, getQuery returns null and string concatenation appends the text
				// "null", so "a.jpg" is hashed as "a.jpgnull".
				fileLastSegment += fileQuery;
				String fileNameHash = Utils.getMd5Hash(fileLastSegment);

				fileName = cacheDir + "/" + fileNameHash;
				File file = new File(fileName);
				// The internal branch downloads on every call. When there is a recipient it
				// deletes the file after decoding, so the returned path may no longer exist.
				download(fileUrl, file, task);
				if (recipient != null) {
					bitmap = BitmapFactory.decodeFile(fileName);
					recipient.setBitmap(bitmap);
					file.delete();
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "exception while loading to " + fileName, ex);
			}
		}

		return fileName;
	}

	/**
	 * The output file is opened, which creates or truncates it, before the stream is checked. A
	 * null stream therefore leaves an empty file at outFile.
	 */
	private static void download(String sourceUrl, File outFile, BaseDialogTask parentTask)
			throws ClientProtocolException, IOException {
		InputStreamDescriptor in = null;
		FileOutputStream out = null;
		try {
			in = NetworkManager.getInputStreamFromUrl(sourceUrl);
			out = new FileOutputStream(outFile);
			if (in != null && in.inputStream != null) {
				copyStream(in, out, parentTask);
				in.inputStream.close();
				// Nulling the stream after closing it keeps the finally block from closing it a
				// second time.
				in.inputStream = null;
				out.flush();
				out.close();

				String absolutePath = outFile.getAbsolutePath();
				String message = String.format(
						"source: %s; destination: %s;",
						sourceUrl, absolutePath);
				Log.d(LOG_TAG, message);
			}
		} finally {
			if (in != null && in.inputStream != null) {
				in.inputStream.close();
				in.inputStream = null;
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Any existing non-empty file is reused without checking that it decodes. I/O errors and a
	 * missing stream return null rather than a path.
	 */
	public static String cacheFileFromUrlOnExternalStorage(Context context,
			String cachePath, String fileUrl, BaseDialogTask task) {
		String fileName;
		InputStreamDescriptor in = null;
		FileOutputStream out = null;
		try {
			File dir = new File(cachePath);
			dir.mkdirs();
			Uri fileUri = Uri.parse(fileUrl);
			String fileLastSegment = fileUri.getLastPathSegment();
			String fileQuery = fileUri.getQuery();
			fileLastSegment += fileQuery;
			String fileNameHash = Utils.getMd5Hash(fileLastSegment);
			// This hashes the last path segment plus the query, as the internal branch of
			// cacheFileFromUrl does, not the whole URI as its external branch does. Files cached
			// by the two methods in one directory are therefore not shared.
			fileName = cachePath + "/" + fileNameHash;
			File file = new File(fileName);
			if (file.exists() && file.isFile() && file.length() > 0) {
				// already exists, return file
			} else {
				in = NetworkManager.getInputStreamFromUrl(fileUrl);
				if (in == null || in.inputStream == null) {
					return null;
				}
				out = new FileOutputStream(file);
				copyStream(in, out, task);
				in.inputStream.close();
				in.inputStream = null;
				out.flush();
				out.close();

				String message = String.format(
						"source: %s; destination: %s;", fileUrl, fileName);
				Log.d(LOG_TAG, message);
			}

			// A cancelled copy is deleted, but its path is still returned.
			if (task != null && task.isCancelled()) {
				file.delete();
			}
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "", e);
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "", e);
			return null;
		} finally {
			if (in != null) {
				NetworkManager.safelyConsumeInputStream(in.inputStream);
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}

		return fileName;
	}

	private static void copyStream(InputStreamDescriptor in, OutputStream out,
			BaseDialogTask parentTask) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int len = 0;
		int progress = 0;
		if (out == null || in == null || in.inputStream == null) {
			return;
		}
		// Progress is the running byte total. For reads of 65536, 65536 and 22000 bytes the task
		// is told 65536, 131072 and 153072, against in.length cast to int. Cancellation is checked
		// after each read and before its write, so the chunk just read is dropped.
		while ((len = in.inputStream.read(buf)) != -1) {
			progress += len;
			if (parentTask != null) {
				if (parentTask.isCancelled()) {
					break;
				}
				parentTask.publishProgressProxy((int) in.length, progress);
			}
			out.write(buf, 0, len);
		}
	}

	public static class ImageRecipient {
		/**
		 * A weak reference lets a destroyed view be collected while its load is still pending.
		 */
		private WeakReference<ImageView> mWeakImageView;
		private MemoryLimitedCacheBitmap mCache;
		private String mKey;
		private Bitmap mImage;

		public ImageRecipient(MemoryLimitedCacheBitmap cache, String key,
				ImageView imageView) {
			mWeakImageView = new WeakReference<ImageView>(imageView);
			mCache = cache;
			mKey = key;
		}

		public void setBitmap(Bitmap bmp) {
			mImage = bmp;
		}

		public void apply() {
			ImageView imageView = mWeakImageView.get();

			// The bitmap is cached even when the view has been collected; only the display step
			// needs the view.
			if (mImage != null) {
				cache.put(mKey, mImage);
				if (imageView != null) {
					// Because of the cast below, the tag under key 1 must be null or a String. A
					// view whose tag names a different URL keeps its current image, so a late load
					// cannot overwrite a view reused for another item.
					Object tag = imageView.getTag(1);
					// Only set bitmap if tag is null or equal to key
					if (tag == null || ((String) tag).equals(mKey)) {
						imageView.setImageDrawable(new BitmapDrawable(mImage));
					}
				}
			}
		}
	}

}
