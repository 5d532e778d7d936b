/*
 * Shows the same self-made pictures as the grid mode, one page each, in a ViewPager. The pager's
 * adapter is built from a cursor, so the first onLoadFinished creates it with CENTER_CROP and the
 * host's click listener, and every later load hands the new cursor to that same adapter. Until
 * that first load mAdapter is null, which is why onDestroy and onLoaderReset check it; each load
 * also tells the host whether any picture exists.
 */
package kx.photo.editor.effect.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.photoeditor.effecttools.R;

import kx.photo.editor.effect.adapter.DetailPagerAdapter;
import kx.photo.editor.effect.dao.GalleryDao;

/**
 * The app's own pictures one at a time in a pager; a tap goes to the host's item click listener.
 * The host must implement ModeCallback and AdapterView.OnItemClickListener.
 */
public class LauncherFragmentSingleViewMode extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 1;
    private ViewPager mViewPager;
    private DetailPagerAdapter mAdapter;
    private ModeCallback mModeCallback;
    private AdapterView.OnItemClickListener mItemClickListener;

    public static LauncherFragmentSingleViewMode getInstance() {
        return new LauncherFragmentSingleViewMode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mModeCallback = (ModeCallback) context;
        mItemClickListener = (AdapterView.OnItemClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.launcher_fragment_single_mode, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.single_pager);
        // The pager stays without an adapter until the loader delivers its first cursor.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mAdapter) {
            // Only an adapter that was actually created needs to hear that its host is going away.
            mAdapter.onHostDestroy();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return GalleryDao.createSelfMakeIamgeCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (null == mAdapter) {
            mAdapter = new DetailPagerAdapter(getActivity(), data, false,
                    ImageView.ScaleType.CENTER_CROP, mItemClickListener);
            mViewPager.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(data);
        }
        // A null cursor or zero rows reports that there is nothing to show.
        mModeCallback.onLoadEditedRes(data != null && data.getCount() > 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (null != mAdapter) {
            mAdapter.changeCursor(null);
        }
    }
}
