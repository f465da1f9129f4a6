/*
 * Robolectric tests of the list adapters, their resource provider, the toggle group and the
 * lifecycle view. show() gives lists a fixed 480 by 1600 size, so they create rows without a
 * window. Rows are read by child index, which equals the list position because nothing scrolls.
 * Clicks from the section adapter and the toggle group are recorded as strings in clicks and
 * compared at the end.
 */
package dk.tallazo.android.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import dk.tallazo.android.core.ui.flexiblearrayadapter.Category;
import dk.tallazo.android.core.ui.flexiblearrayadapter.FlexibleArrayAdapter;
import dk.tallazo.android.core.ui.flexiblearrayadapter.FlexibleArrayAdapterAbstractResourceProvider;
import dk.tallazo.android.core.ui.flexiblearrayadapter.FlexibleCategorizedAdapter;
import dk.tallazo.android.core.ui.flexiblearrayadapter.ResourceWrapper;
import dk.tallazo.android.view.ViewLifecycleTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
	private static final int TEXT = android.R.id.text1, ICON = android.R.id.icon;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> clicks = new ArrayList<String>();

	/**
	 * Gives each row its item as text under TEXT, and imageUrl for any other view id, such as
	 * ICON.
	 */
	static class Names extends FlexibleArrayAdapterAbstractResourceProvider {
		String imageUrl;
		protected ResourceWrapper createResource(int viewId, int position, Object object) {
			return new ResourceWrapper(viewId == TEXT ? object : imageUrl);
		}
	}

	/**
	 * A category whose header and child rows both bind only TEXT. Child clicks on TEXT are
	 * recorded as viewId/position/item.
	 */
	class Section extends Category {
		final String title;
		Section(String title, String... children) {
			super(android.R.layout.simple_list_item_1, new int[] { TEXT }, android.R.layout.activity_list_item, new int[] { TEXT },
					Arrays.asList(children));
			this.title = title;
			childrenClickListeningViewIdList = Arrays.asList(TEXT);
			childrenClickListener = new FlexibleArrayAdapter.ItemClickListener() {
				public void onItemElementClicked(int viewId, int position, Object object) {
					clicks.add(viewId + "/" + position + "/" + object);
				}
			};
		}
		public ResourceWrapper getResourceWrapper(int viewId) {
			return new ResourceWrapper(title);
		}
		/**
		 * position is the row's place in the whole list. Subtracting the category's start and one
		 * more for its header row gives the child index; for example, Gulerod at 4 under Grønt at
		 * 3 gives 4 - 3 - 1 = 0.
		 */
		public ResourceWrapper getChildResourceWrapper(int categoryStartIndex, int position, int viewId) {
			return new ResourceWrapper(children.get(position - categoryStartIndex - 1));
		}
	}

	/**
	 * Measures and lays out at an exact size, so the ListView creates its child rows without being
	 * attached to a window.
	 */
	private static ListView show(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	private static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(TEXT)).getText().toString();
	}

	// L4
	@Test
	public void listShowsEachItemsTextAndImageFromItsURL() throws Exception {
		File png = File.createTempFile("apple", ".png");
		// Writes a real 4 by 4 PNG to a temp file, whose file URI becomes the image URL.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		Names names = new Names();
		names.imageUrl = png.toURI().toString();
		ListView list = new ListView(ctx);
		list.setAdapter(new FlexibleArrayAdapter<String>(ctx, new String[] { "Æbler", "Pærer" }, android.R.layout.activity_list_item,
				new int[] { TEXT, ICON }, names, true));
		show(list);
		assertEquals("Æbler", text(list, 0));
		assertEquals("Pærer", text(list, 1));
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(ICON);
		// The icon arrives later, so the loop idles the main looper up to 100 times at 20 ms until
		// a drawable is set.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(icon.getDrawable() != null);
	}

	@Test
	public void providerCacheIsDroppedFromTheGivenPositionOn() {
		Names names = new Names();
		ResourceWrapper first = names.getResourceForViewIdAndPosition(TEXT, 0, "a");
		ResourceWrapper second = names.getResourceForViewIdAndPosition(TEXT, 1, "b");
		// The same view id and position returns the cached wrapper itself.
		assertSame(second, names.getResourceForViewIdAndPosition(TEXT, 1, "b"));
		// clearCache(1) drops positions from 1 on and keeps 0. The clearCache(-1) call below drops
		// every position.
		names.clearCache(1);
		assertSame(first, names.getResourceForViewIdAndPosition(TEXT, 0, "a"));
		assertNotSame(second, names.getResourceForViewIdAndPosition(TEXT, 1, "b"));
		names.clearCache(-1);
		assertNotSame(first, names.getResourceForViewIdAndPosition(TEXT, 0, "a"));
	}

	// The click ids and listener are set after a row was inflated; the row is bound again.
	@Test
	public void clickIdsSetAfterARowWasInflatedReachTheListener() {
		FlexibleArrayAdapter<String> adapter = new FlexibleArrayAdapter<String>(ctx, new String[] { "a", "b" },
				android.R.layout.activity_list_item, new int[] { TEXT }, new Names());
		// Inflates a row before any click ids exist. The later getView(1, row, null) reuses that
		// row, so binding must add the click listener to a recycled row and report position 1 with
		// item b.
		View row = adapter.getView(0, null, null);
		adapter.setClickListeningViewIds((viewId, position, object) -> clicks.add(position + "/" + object), ICON);
		adapter.getView(1, row, null).findViewById(ICON).performClick();
		assertEquals(Arrays.asList("1/b"), clicks);
	}

	// An item is removed while the pre-cache job waits on its first resource.
	@Test
	public void itemRemovedWhileTheListPreCachesIsNotReadByThePreCacheJob() throws Exception {
		final CountDownLatch paused = new CountDownLatch(1), go = new CountDownLatch(1);
		final List<Exception> failures = new Vector<Exception>();
		class Slow extends FlexibleArrayAdapter<String> {
			Slow() {
				// The items are a modifiable ArrayList copy, since the test removes one of them
				// through the adapter.
				super(ctx, new ArrayList<String>(Arrays.asList("a", "b")), android.R.layout.activity_list_item, new int[] { TEXT }, new Names());
			}
			/**
			 * Signals paused and then blocks until go, holding the pre-cache job inside its first
			 * resource lookup.
			 */
			public ResourceWrapper getResourceForViewIdAndPosition(int position, int id) {
				paused.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				return super.getResourceForViewIdAndPosition(position, id);
			}
			/**
			 * Any RuntimeException from doPreCache is kept in failures, which is a Vector because
			 * the worker thread adds to it. The test requires the list to stay empty.
			 */
			void preCache() {
				try {
					doPreCache();
				} catch (RuntimeException e) {
					failures.add(e);
				}
			}
		}
		final Slow adapter = new Slow();
		Thread worker = new Thread(adapter::preCache);
		worker.start();
		paused.await();
		Thread remover = new Thread(() -> adapter.remove("a"));
		remover.start();
		// Gives the removal up to 200 ms while the job is blocked, then releases the job whether
		// or not the removal has ended.
		remover.join(200);
		go.countDown();
		worker.join();
		remover.join();
		assertEquals(Collections.emptyList(), failures);
	}

	@Test
	public void sectionedListShowsTitlesWithTheirChildrenAndChildClicksReachTheListener() {
		FlexibleCategorizedAdapter adapter = FlexibleCategorizedAdapter.createAdapter(ctx,
				new Category[] { new Section("Frugt", "Æbler", "Pærer"), new Section("Grønt", "Gulerod") }, false);
		ListView list = show(new ListView(ctx));
		list.setAdapter(adapter);
		show(list);
		String[] rows = { "Frugt", "Æbler", "Pærer", "Grønt", "Gulerod" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], text(list, i));
		}
		// Position 4, Gulerod, belongs to the category whose header is at 3.
		assertEquals(3, adapter.findCategoryIndexByItemPosition(4));
		// There are two view types, header and child, and both headers share one type.
		assertEquals(2, adapter.getViewTypeCount());
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(3));
		// The header click at 0 records nothing, because only child clicks have a listener.
		list.getChildAt(4).findViewById(TEXT).performClick();
		list.getChildAt(0).findViewById(TEXT).performClick();
		assertEquals(Arrays.asList(TEXT + "/4/Gulerod"), clicks);
	}

	// L5
	@Test
	public void toggleGroupKeepsOneButtonCheckedAndTellsItsListener() {
		final ToggleButtonGroup<ToggleButton> group = new ToggleButtonGroup<ToggleButton>();
		for (int i = 0; i < 3; i++) {
			group.addToggleButton(new ToggleButton(ctx));
		}
		group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				clicks.add(group.indexOf((ToggleButton) button) + " " + isChecked);
			}
		});
		group.getButtonAtIndex(1).performClick();
		// Checking button 2 unchecks button 1 without a call to the listener, and the checked
		// button is no longer clickable.
		group.getButtonAtIndex(2).performClick();
		assertEquals(2, group.getCheckedIndex());
		assertFalse(group.getButtonAtIndex(1).isChecked());
		assertFalse(group.getButtonAtIndex(2).isClickable());
		assertEquals(Arrays.asList("1 true", "2 true"), clicks);
		group.uncheckAll();
		assertNull(group.getCheckedButton());
		assertFalse(group.getButtonAtIndex(2).isChecked());
	}

	// L7
	@Test
	public void lifecycleViewLogsItsAttachment() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view logs under its own toString as tag: first from its constructor, then its
		// attachment once setContentView and the idle have run.
		ViewLifecycleTest view = new ViewLifecycleTest(activity);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(view.toString());
		assertTrue(logs.get(0).msg.contains("CustomView(Context="));
		boolean attached = false;
		for (ShadowLog.LogItem item : logs) {
			attached |= item.msg.endsWith("onAttachedToWindow()");
		}
		assertTrue(attached);
	}
}
