/*
 * Shows the gallery's images in a swipeable pager, opening at the index passed to getInstance,
 * with buttons that edit, share or delete the image on the current page. getInstance stores the
 * index in the arguments. onCreate reads it into mIndexTo and mCurrentPosition. onCreateView
 * starts the loader, and onLoadFinished builds the adapter on the first load and swaps cursors
 * after that. onPageSelected keeps mCurrentPosition current for onClick. The host activity must
 * implement OnPicDetailActionListener, which receives edit and delete events and is asked to close
 * the page when a reload finds no pictures.
 */
package kx.photo.editor.effect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.photoeditor.effecttools.R;

import kx.photo.editor.effect.adapter.DetailPagerAdapter;
import kx.photo.editor.effect.dao.GalleryDao;
import kx.photo.editor.effect.entity.ImageEntry;

/**
 * 查看图片详情Fragment
 *
 */
public class LauncherPicDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * The same id is used by initLoader and restartLoader, so a reload replaces the one loader
     * instead of adding another.
     */
    private static final int LOADER_ID = 1;
    private ViewPager mViewPager;
    private DetailPagerAdapter mAdapter;
    private ImageButton mEditBtn;
    private ImageButton mShareBtn;
    private ImageButton mDeleteBtn;
    private LoaderManager mLoaderManager;
    private Context mContext;
    private OnPicDetailActionListener mActionListener;
    /**
     * Starting page from the arguments; it is 0 when there are no arguments or no index.
     */
    private int mIndexTo;
    /**
     * The page the buttons act on; it starts equal to mIndexTo.
     */
    private int mCurrentPosition;

    private static final String ARGS_KEY_INDEX = "indexTo";

    private static final int HANDLE_WHAT_NO_PIC = 101;

    /**
     * The "no pictures" case is queued as a message, so the host's finish runs only after
     * onLoadFinished has returned.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (HANDLE_WHAT_NO_PIC == msg.what) {
                if (null != mActionListener) {
                    mActionListener.onPictureDetailPageNeedFinish();
                }
            }
        }

    };

    /**
     * Get instance of LauncherPicDetailFragment.
     * @param indexTo
     * @return
     */
    public static LauncherPicDetailFragment getInstance(
            final int indexTo) {
        // The index goes into the arguments, which the framework keeps when it re-creates the
        // fragment.
        LauncherPicDetailFragment f = new LauncherPicDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_INDEX, indexTo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIndexTo = 0;
        Bundle args = getArguments();
        if (null != args) {
            mIndexTo = args.getInt(ARGS_KEY_INDEX, 0);
        }
        mCurrentPosition = mIndexTo;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if (null != activity) {
            try {
                // A host that does not implement the listener fails here at attach, with a clearer
                // message, instead of failing later on the first callback.
                mActionListener = (OnPicDetailActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(
                        "Must implements OnPicDetailActionListener "
                                + "in parent activity.");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.launcher_pic_detail_fragment, null);
        // This context is later used for the loader query, the delete dialog and
        // ImageEntry.delete.
        mContext = v.getContext();
        mViewPager = (ViewPager) v.findViewById(R.id.image_pager);

        // The pager has no adapter yet, so the index is applied again in onLoadFinished once the
        // adapter exists.
        mViewPager.setCurrentItem(mIndexTo);
        mViewPager.setOnPageChangeListener(this);

        // Initialize views on action bar
        mEditBtn = (ImageButton) v.findViewById(R.id.pic_edit);
        mShareBtn = (ImageButton) v.findViewById(R.id.pic_share);
        mDeleteBtn = (ImageButton) v.findViewById(R.id.pic_delete);

        mEditBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        mLoaderManager = getLoaderManager();
        // Starts the query through onCreateLoader; its cursor arrives in onLoadFinished.
        mLoaderManager.initLoader(LOADER_ID, null, this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mAdapter) {
            // Skipped when no load ever finished, because the adapter is only created on the first
            // load.
            mAdapter.onHostDestroy();
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Every action targets the page last reported by onPageSelected, or the initial index.
        // Before the first load, or with no picture at that index, the buttons do nothing.
        ImageEntry entry = null == mAdapter ? null : mAdapter.getItem(mCurrentPosition);
        if (null == entry) {
            return;
        }
        if (R.id.pic_edit == id) {
            if (null != mActionListener) {
                mActionListener.onPictureEdit(entry.getContentUri());
            }
        } else if (R.id.pic_share == id) {
            // 点击分享奖给其他App
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Sends the image's content URI as EXTRA_STREAM and lets the user pick any app that
            // accepts images.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.putExtra(Intent.EXTRA_STREAM, entry.getContentUri());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (R.id.pic_delete == id) {
            // Only asks for confirmation here; the file is removed in the dialog's positive
            // handler.
            doDelete(entry);
        }
    }

    // ViewPager的监听器.

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position,
            final float positionOffset,
            final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Only a change of page updates the target; scrolling alone leaves it as it is.
        mCurrentPosition = position;
    }

    /**
     * This is the purpose of assigning callback to fragment host.
     */
    public interface OnPicDetailActionListener {

        /**
         * Called when picture edit.
         * @param uri The content URI of the picture needs to edit
         */
        void onPictureEdit(final Uri uri);

        /**
         * Called when picture deleted.
         */
        void onPictureDeleted();

        /**
         * This callback will be called when no image exists any more.
         */
        void onPictureDetailPageNeedFinish();
    }

    /**
     * Delete the photos.
     * @param entry The image entry
     */
    private void doDelete(final ImageEntry entry) {
        // The cancel button does nothing, so dismissing the dialog leaves the image in place.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.delete_hint)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        // Deletes the image, then restarts the loader so the pager gets a fresh
                        // cursor, then informs the host. If that was the last image, the reload
                        // returns an empty cursor and the page asks to be closed.
                        entry.delete(mContext);
                        reLoadDataSet();
                        if (null != mActionListener) {
                            mActionListener.onPictureDeleted();
                        }
                    }
                }).setNegativeButton(net.coocent.promotionsdk.R.string.cancel,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {

            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Each start or restart of LOADER_ID builds a new cursor loader over the same image query.
        return GalleryDao.createSupportSelfMakeIamgeCursorLoader(mContext);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader,
            final Cursor data) {
        // The first load creates the adapter and moves to the starting index. Later loads only
        // swap the cursor. The empty check runs only on later loads, so an empty first load leaves
        // an empty pager open. Example: deleting the only image gives a reload with getCount() 0,
        // which sends HANDLE_WHAT_NO_PIC, and the host ends the page.
        if (null == mAdapter) {
            mAdapter = new DetailPagerAdapter(mContext, data, true,
                    ImageView.ScaleType.FIT_CENTER, null);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(mIndexTo);

        } else {
            mAdapter.changeCursor(data);
            if (null == data || (null != data && data.getCount() <= 0)) {
                mHandler.obtainMessage(HANDLE_WHAT_NO_PIC).sendToTarget();
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Clears the adapter's cursor so it holds none after the loader resets.
        mAdapter.changeCursor(null);
    }

    private void reLoadDataSet() {
        // Restarting drops the old cursor and runs the query again, which delivers a new result to
        // onLoadFinished.
        mLoaderManager.restartLoader(LOADER_ID, null, this);
    }

}
