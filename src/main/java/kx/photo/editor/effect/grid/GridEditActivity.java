/*
 * Lets the user arrange a set of picked pictures in a grid, swap them by drag and drop, and save
 * the composed grid as one image. onCreate reads the picked Uris from the launching intent and
 * builds a square GridEditView. It then posts a message whose handler starts a background task
 * that parses the layout asset matching the picture count. When that task finishes, the first
 * layout set is applied, the adapter is attached and a layout-choice panel is shown, whose
 * selections come back as an index through OnLayoutParamsSetChanged. Saving runs through an
 * optional interstitial, a confirmation dialog, a background draw into a bitmap and a bound
 * SaveService, whose onBitmapSaved callback returns the saved Uri as the activity result.
 */
package kx.photo.editor.effect.grid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.photoeditor.effecttools.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.coocent.kximagefilter.filtershow.util.Utils;

import picture.image.photo.gallery.folder.CCGallery;

public class GridEditActivity extends ActionBarActivity implements
		LayoutParamsSetFragment.OnLayoutParamsSetChangedListener,
		SaveService.SaveServiceListener {

	private static final String TAG = "GridEditActivity";

	private Toolbar mToolbar;
	private View mBaseContainer;
	private FrameLayout mEditContainer;
	private GridEditView mGridEditView;
	private GridEditViewAdapter mGridEditAdapter;
	private ArrayList<Uri> mDataSet;
	private Resources mRes;
	private float mDensity = 0f;
	private List<LayoutParamsSet> mLayoutParamList = null;
	public static final int LOAD_LAYOUT_PARAMS = 1;
	/**
	 * Created on the main thread, so its messages run there. Posting LOAD_LAYOUT_PARAMS from
	 * onCreate defers loading until the current lifecycle callback has returned.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case LOAD_LAYOUT_PARAMS:
				startLoadLayoutParamsTask();
				break;
			}
		}
	};
	private InterstitialAd mSaveInterstitial;

	private ProgressDialog mSaveProgressDialog;

	private SaveService mSaveService;
	/**
	 * The service is reachable only between onServiceConnected and unbinding in onStop;
	 * mSaveService stays null before the connection completes.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (mSaveService != null) {
				mSaveService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSaveService = ((SaveService.LocalBinder) service)
					.getSaveService();
			// Registers this activity so the service's onBitmapSaved and onQueueStatus calls land
			// here.
			mSaveService.setListener(GridEditActivity.this);
		}
	};

	// Highlights the drop target while an image is dragged over it
	private View.OnDragListener mDragEventListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean handled = false;
			final int action = event.getAction();
			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				// Returning true only for a URI-list clip is what makes this view receive the
				// later events of that drag. The clips built in onLongClick with
				// ClipData.newRawUri carry that MIME type.
				if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
					handled = true;
				}
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				handled = true;
				break;
			case DragEvent.ACTION_DROP: {
				// The dragged picture's Uri comes from the clip and the target's Uri from the view
				// tag set in onBindView. The adapter then exchanges their positions.
				ClipData.Item item = event.getClipData().getItemAt(0);
				Uri clipUri = item.getUri();
				Uri selfUri = (Uri) v.getTag();
				mGridEditAdapter.swapOfPosition(clipUri, selfUri);
				handled = true;
				break;
			}
			case DragEvent.ACTION_DRAG_ENDED:
				((ImageView) v).clearColorFilter();
				v.invalidate();
				handled = true;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				((ImageView) v).setColorFilter(Color.GREEN, PorterDuff.Mode.LIGHTEN);
				v.invalidate();
				handled = true;
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				((ImageView) v).clearColorFilter();
				v.invalidate();
				handled = true;
				break;
			default:
				Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
				break;
			}
			return handled;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseContainer = this.getLayoutInflater().inflate(
				R.layout.activity_grid_edit, null);
		setContentView(mBaseContainer);
		Intent intent = getIntent();
		// This list's size later selects which layout asset is parsed, and the adapter shares this
		// same list object.
		mDataSet = CCGallery.getMultiPickedResult(intent);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getTitle());
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mRes = getResources();
		mDensity = mRes.getDisplayMetrics().density;
		mEditContainer = (FrameLayout) findViewById(R.id.container);
		// The grid is square: its side is the screen width minus the horizontal margin, for
		// example 1080 px minus 60 px gives a 1020 x 1020 view.
		int groupViewWidth = mRes.getDisplayMetrics().widthPixels - mRes.getDimensionPixelSize(R.dimen.editer_gridview_marginLR);
		int groupViewHeight = groupViewWidth;
		mGridEditView = new GridEditView(this, groupViewWidth, groupViewHeight);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(groupViewWidth, groupViewHeight, Gravity.CENTER_HORIZONTAL);
		lp.topMargin = mRes.getDimensionPixelSize(R.dimen.editer_gridview_marginTop);
		mEditContainer.addView(mGridEditView, lp);
		mMainHandler.obtainMessage(LOAD_LAYOUT_PARAMS).sendToTarget();

		mSaveProgressDialog = new ProgressDialog(this);

		AdView top_banner = new AdView(this);
		top_banner.setAdSize(AdSize.SMART_BANNER);
		top_banner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Added after the grid view, so the banner is drawn above the grid's top edge.
		mEditContainer.addView(top_banner, params);
		AdRequest adRequest = new AdRequest.Builder().build();
		top_banner.loadAd(adRequest);

		mSaveInterstitial = new InterstitialAd(this);
		mSaveInterstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		AdRequest adSaveRequest = new AdRequest.Builder().build();
		mSaveInterstitial.loadAd(adSaveRequest);
		mSaveInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				mSaveProgressDialog.show();
				showSaveDialog();
				super.onAdClosed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grid_edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();
		if (android.R.id.home == id) {
			// Going up finishes without setting a result.
			finish();
		} else if (R.id.action_save == id) {

			// Show the interstitial first if ready; the save dialog follows when it closes
			if (mSaveInterstitial.isLoaded()) {
				mSaveInterstitial.show();
			}else {
				mSaveProgressDialog.show();
				showSaveDialog();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding here and unbinding in onStop ties the save service to the visible lifetime of
		// the activity.
		bindSaveService();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindSaveService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The normal dispatch runs first, then the grid view gets its end-of-dispatch call after
		// every touch event, whatever the dispatch returned.
		boolean dispatchResult = super.dispatchTouchEvent(ev);
		mGridEditView.onFinishParentDispatchTouchEvent();
		return dispatchResult;
	}

	@Override
	public void onQueueStatus(boolean full) {

	}

	@Override
	public void onBitmapSaved(Uri uri, String type) {
		// Closes the progress dialog opened before the save, then hands the saved image's Uri back
		// to the caller.
		mSaveProgressDialog.dismiss();
		Intent data = new Intent();
		data.setData(uri);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void OnLayoutParamsSetChanged(int location) {
		// location indexes the parsed list, so this relies on the load task having filled
		// mLayoutParamList.
		LayoutParamsSet layoutParamsSet = mLayoutParamList.get(location);
		mGridEditView.setLayoutParamsSet(layoutParamsSet);
	}

	private void startLoadLayoutParamsTask() {
		// The picture count and screen density are captured now and passed to the background task.
		LoadLayoutParamsTask task = new LoadLayoutParamsTask(
				mDataSet.size(), mDensity);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private List<LayoutParamsSet> loadLayoutParamsFromXML(
			int imageCount, float density) {
		// For example, three picked pictures read "layouts/layout_3.xml". This method runs on a
		// worker thread and assigns mLayoutParamList from there. On any failure it logs the error
		// and returns the field's previous value, which is null on the first load.
		String file = "layouts/layout_" + imageCount + ".xml";
		try (InputStream is = getAssets().open(file)) {
			LayoutXMLParser parser = new PullLayoutXMLParser();
			mLayoutParamList = parser.parse(is, density);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mLayoutParamList;
	}

	private void doAfterLoadLayoutParams() {
		// The adapter wraps mDataSet itself, so swaps made through it reorder the activity's list
		// too.
		mGridEditAdapter = new GridEditViewAdapter(this,
				mDataSet);
		mGridEditView.setAdapter(mGridEditAdapter);

		Fragment layoutOptionsPanel = LayoutParamsSetFragment.getInstance(mDataSet.size());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Puts the layout-choice panel, sized for the picture count, into the bottom container.
		ft.replace(android.support.design.R.id.bottom, layoutOptionsPanel);
		ft.commit();
	}

	private void bindSaveService() {
		final Intent intent = new Intent(this, SaveService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindSaveService() {
		if (mConnection != null) {
			unbindService(mConnection);
		}
	}

	/**
	 * Delegates both shadow size and drawing to the default builder, so the shadow is a copy of
	 * the pressed view.
	 */
	private static class GridEditItemDragShadowBuilder extends
			View.DragShadowBuilder {

		public GridEditItemDragShadowBuilder(View v) {
			super(v);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			super.onDrawShadow(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize,
				Point shadowTouchPoint) {
			super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
		}

	}

	private class GridEditViewAdapter extends BaseAdapter {

		private final ArrayList<Uri> data;
		private LayoutInflater mInflater;

		public GridEditViewAdapter(Context context,
				ArrayList<Uri> data) {
			this.data = data;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Uri getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh item is inflated on every call and convertView is ignored. Binding only
			// takes effect when the inflated root is an ImageView.
			View item = mInflater.inflate(R.layout.grid_editor_item, null);
			GridEditView.LayoutParams lp = new GridEditView.LayoutParams();
			item.setLayoutParams(lp);
			onBindView(position, item);
			return item;
		}

		/**
		 * Swaps the two pictures in the list and shows each in the other's cell.
		 */
		public void swapOfPosition(Uri clipFrom, Uri pasteTo) {
			// indexOf returns the first match, so with duplicate Uris the first occurrence moves.
			// For example, with [A, B, C] and C dropped on A, from is 2 and to is 0; the list
			// becomes [C, B, A] and children 2 and 0 are rebound. This assumes child order matches
			// list order.
			int from = data.indexOf(clipFrom);
			int to = data.indexOf(pasteTo);
			if (from < 0 || to < 0) {
				return;
			}
			Collections.swap(data, from, to);
			onBindView(from, mGridEditView.getChildAt(from));
			onBindView(to, mGridEditView.getChildAt(to));
		}

		private void onBindView(int position, View convertView) {
			// Null or non-image views are skipped silently.
			if (convertView != null && convertView instanceof ImageView) {
				final ImageView v = (ImageView) convertView;
				final Uri imageUri = data.get(position);
				// The view carries its picture's Uri for the drop target; a long press drags it.
				v.setTag(imageUri);
				v.setOnDragListener(mDragEventListener);
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The drag carries only the picture's Uri. The drop handler uses it to
						// find the source position.
						return view.startDrag(ClipData.newRawUri("", imageUri),
								new GridEditItemDragShadowBuilder(view), null, 0);
					}
				});
				// Glide decodes the picture into a 100 x 100 target before setting it on the cell.
				Glide.with(GridEditActivity.this).load(imageUri).asBitmap().into(new SimpleTarget<Bitmap>(100, 100){

					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
						v.setImageBitmap(bitmap);
					}
				});

			}
		}
	}

	private class LoadLayoutParamsTask extends
			AsyncTask<Void, Void, List<LayoutParamsSet>> {
		private float density;
		private int imageCount;

		public LoadLayoutParamsTask(int imageCount, float density) {
			this.imageCount = imageCount;
			this.density = density;
		}

		@Override
		protected List<LayoutParamsSet> doInBackground(Void... nothings) {
			return loadLayoutParamsFromXML(imageCount, density);
		}

		@Override
		protected void onPostExecute(List<LayoutParamsSet> result) {
			// A null result leaves the grid without an adapter or a layout panel. An empty list
			// would throw at get(0).
			if (result != null) {
				LayoutParamsSet item = result.get(0);
				mGridEditView.setLayoutParamsSet(item);
				doAfterLoadLayoutParams();
			}
		}
	}

	private void showSaveDialog() {
		// Cancel and back both close the progress dialog. OK starts the save, and the progress
		// dialog stays up until onBitmapSaved or a failed save closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.title_save_dialog);
		builder.setNegativeButton(net.coocent.promotionsdk.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mSaveProgressDialog != null
								&& mSaveProgressDialog.isShowing()) {
							mSaveProgressDialog.dismiss();
						}
					}
				});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveBitmapToDisk();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mSaveProgressDialog != null
						&& mSaveProgressDialog.isShowing()) {
					mSaveProgressDialog.dismiss();
				}
			}
		});
		Dialog saveDialog = builder.create();
		saveDialog.show();
	}

	private void saveBitmapToDisk() {
		// Draws the current grid and saves it under the default save path from Utils.
		GridEditActivity.SavePictureTask task = new SavePictureTask(mGridEditView, Utils.DEFAULT_SAVE_PATH);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class SavePictureTask extends AsyncTask<Void, Void, Bitmap> {
		private View targetView;
		private String storageDir;
		private int originalWidth;
		private int originalHeight;

		public SavePictureTask(View targetView, String storageDir) {
			this.targetView = targetView;
			this.storageDir = storageDir;
			// The size is read on the UI thread at construction, before the task leaves it.
			originalWidth = targetView.getWidth();
			originalHeight = targetView.getHeight();
		}

		@Override
		protected Bitmap doInBackground(Void... nothings) {
			Bitmap bitmap = null;
			try {
				// ARGB_8888 takes 4 bytes per pixel, so a 1020 x 1020 grid needs about 4.2 MB. An
				// OutOfMemoryError makes the task return null instead of crashing.
				bitmap = Bitmap.createBitmap(originalWidth, originalHeight,
						Bitmap.Config.ARGB_8888);
				// The grid view must be a BaseEditor, which draws its own content onto the
				// bitmap-backed canvas.
				Canvas canvas = new Canvas(bitmap);
				((BaseEditor) targetView).drawToCanvas(canvas);
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				Log.e(TAG, "SavePictureTask OutOfMemoryError");
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The image is queued only when the service is bound at that moment. Otherwise the
			// bitmap is dropped and the progress dialog closes.
			if (result != null && mSaveService != null) {
				// Queues the bitmap as a JPEG at quality 100. The service reports completion
				// through onBitmapSaved.
				mSaveService.addImage(result,
						Bitmap.CompressFormat.JPEG,
						100, storageDir,
						getContentResolver());
			} else {
				mSaveProgressDialog.dismiss();
			}
		}
	}
}
