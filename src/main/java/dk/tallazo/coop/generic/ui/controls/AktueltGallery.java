/*
 * A composite control that inflates a layout containing a CustomGallery, a DotsPageIndicator and
 * an error view. Every constructor calls inflateControlLayout, so those fields are set before any
 * other method runs. Gallery selection changes drive the dots, and the adapter's arrow clicks move
 * the gallery and the dots one step together. setAdapter fills the gallery and sizes the
 * indicator. showErrorView puts the error view on top with a retry button that hides it and then
 * forwards the click.
 */
package dk.tallazo.coop.generic.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.AktueltGalleryAdapter;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.db.DatabaseHelper;

public class AktueltGallery extends RelativeLayout {
	public static final String TAG = AktueltGallery.class.getSimpleName();

	protected Context context;
	protected DotsPageIndicator dotsPageIndicator;
	protected DatabaseHelper databaseHelper;
	protected CustomGallery testGallery;
	protected AktueltGalleryAdapter mGalleryAdapter;
	protected ViewFlipper gallery;
	protected View errorView;

	public AktueltGallery(Context context) {
		super(context);
		this.context = context;
		inflateControlLayout();
	}

	public AktueltGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflateControlLayout();
	}

	public AktueltGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		inflateControlLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go only to the inner gallery, so keys are handled exactly as the gallery
		// handles them.
		return testGallery.onKeyDown(keyCode, event);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		testGallery.setOnItemClickListener(l);
	}

	public void setAdapter(AktueltGalleryAdapter adapter) {
		mGalleryAdapter = adapter;
		// The arrow listener is attached to the adapter before it is handed to the gallery, so
		// arrow clicks move this control's gallery and dots.
		mGalleryAdapter.setOnArrowClickListener(arrowOnClickListener);
		testGallery.setAdapter(mGalleryAdapter);
		// The dot count is read from the adapter only now. A later count change reaches the
		// indicator only through finishItemsInsertion.
		dotsPageIndicator.setItemsCount(adapter.getCount());
	}

	public Adapter getAdapter() {
		return mGalleryAdapter;
	}

	protected void inflateControlLayout() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Using this as root attaches the layout's views directly to this control, so the
		// findViewById calls below find them.
		ViewGroup item = (ViewGroup) inflater.inflate(R.layout.control_frontpage_aktueltgallery, this);
		dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.aktueltgallery_dotsIndicator);
		databaseHelper = MyApplication.getInstance().getDatabaseHelper();
		errorView = findViewById(R.id.aktueltgallery_error);
		testGallery = (CustomGallery) findViewById(R.id.aktueltgallery_gallery);

		// The gallery shows this empty view while it has no adapter or the adapter has no items.
		testGallery.setEmptyView(findViewById(R.id.aktueltgallery_emptyview));
		testGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Each selection change moves the dots to the same position, including selections
				// made by the arrow handlers.
				if (dotsPageIndicator != null) {
					dotsPageIndicator.setSelectedItem(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		showEmptyView();
	}

	protected void updatePagesIndicator(long id) {
		// The id is narrowed to int before it is used as a dot position.
		dotsPageIndicator.setSelectedItem((int) id);
	}

	protected OnClickDispatcher arrowOnClickListener = new OnClickDispatcher() {

		@Override
		public void dispatchClick(int n) {
		}

		@Override
		public void onLeftArrow() {
			// The gallery and the dots are moved back one step together so the highlighted dot
			// follows the shown page.
			testGallery.setSelection(testGallery.getSelectedItemPosition() - 1);
			dotsPageIndicator.moveSelectionBack();
		}

		@Override
		public void onRightArrow() {
			testGallery.setSelection(testGallery.getSelectedItemPosition() + 1);
			dotsPageIndicator.moveSelectionForward();
		}
	};

	/**
	 * Updates indicators with the count of items, if there are any
	 */
	@Deprecated
	public void finishItemsInsertion() {
		int itemsCount = mGalleryAdapter.getCount();
		// A count of zero leaves the indicator unchanged.
		if (itemsCount > 0) {
			dotsPageIndicator.setItemsCount(itemsCount);
		}
	}

	public void showEmptyView() {
		createEmptyView();
	}

	protected ViewGroup createEmptyView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root with attachToRoot false gives the view no parent layout params, and it is
		// not added to any view.
		ViewGroup item = (ViewGroup) inflater.inflate(R.layout.control_aktueltgallery_progress_item, null, false);
		return item;
	}

	/**
	 * Displays an error view for the AktueltGallery
	 * 
	 * @param errorMessage
	 *            Not used.
	 * @param onClick
	 *            The action to perform when the button is clicked.
	 */
	public void showErrorView(String errorMessage, final OnClickListener onClick) {
		// bringToFront puts the error view above its siblings in this RelativeLayout, so it covers
		// the gallery.
		errorView.bringToFront();
		errorView.setVisibility(View.VISIBLE);

		// The update button is enabled again and its listener replaced on every call, so only the
		// latest onClick runs.
		errorView.findViewById(R.id.update).setEnabled(true);
		errorView.findViewById(R.id.update).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The error view is hidden before the callback runs, so the callback can show it
				// again with a new call.
				errorView.setVisibility(View.GONE);

				onClick.onClick(v);
			}
		});
	}
}
