/*
 * Lists the pictures from GalleryDao's self-made cursor loader in a grid, each cell loaded by
 * Glide from the row's file path. The loader starts when the view is created and is restarted
 * after a long-press delete, so the grid and the host's empty-state flag always come from the
 * latest query. onLoadFinished swaps the new cursor into the adapter and reports whether any row
 * came back; onLoaderReset takes the cursor away again.
 */
package kx.photo.editor.effect.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.photoeditor.effecttools.R;

import kx.photo.editor.effect.dao.GalleryDao;
import kx.photo.editor.effect.dialog.MenuDialog;
import kx.photo.editor.effect.entity.ImageEntry;

/**
 * The app's own pictures in a grid. A tap goes to the host's item click listener; a long press
 * offers to delete the picture. The host must implement ModeCallback and
 * AdapterView.OnItemClickListener.
 */
public class LauncherFragmentGridMode extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

    private static final int LOADER_ID = 1;
    private GalleryGridAdapter mAdapter;
    private ModeCallback mModeCallback;
    private AdapterView.OnItemClickListener mItemClickListener;

    public static LauncherFragmentGridMode getInstance() {
        return new LauncherFragmentGridMode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so both host references are set by the time the grid
        // is wired; a host lacking either interface fails here with ClassCastException.
        mModeCallback = (ModeCallback) context;
        mItemClickListener = (AdapterView.OnItemClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.launcher_fragment_grid_mode, container, false);
        GridView grid = (GridView) v.findViewById(R.id.gallery_grid);
        // The adapter starts without a cursor and shows nothing until onLoadFinished swaps one in.
        mAdapter = new GalleryGridAdapter(getActivity());
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(mItemClickListener);
        grid.setOnItemLongClickListener(this);
        // initLoader reuses a loader already registered under this id, so a recreated view gets
        // the last cursor again instead of a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return v;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, so the id
        // and path are copied into the entry now, before a later swap or move could change what
        // the cursor points at.
        Cursor c = (Cursor) mAdapter.getItem(position);
        final ImageEntry entry = new ImageEntry(
                c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID)),
                c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
        MenuDialog dialog = new MenuDialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setRemoveback(new MenuDialog.removeListCallback() {
            @Override
            public void remove() {
                entry.delete(getActivity());
                // Restarting runs a fresh query, which removes the cell and refreshes the host's
                // empty-state flag through onLoadFinished.
                getLoaderManager().restartLoader(LOADER_ID, null, LauncherFragmentGridMode.this);
            }
        });
        dialog.showDialog();
        // Consuming the long press keeps the grid from also treating it as a tap.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return GalleryDao.createSelfMakeIamgeCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // A null cursor or one with zero rows reports false, e.g. after the last picture is
        // deleted.
        mModeCallback.onLoadEditedRes(data != null && data.getCount() > 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    private static class GalleryGridAdapter extends CursorAdapter {

        GalleryGridAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.launcher_grid_item, parent,
                    false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // The cell layout's root must be an ImageView for this cast to hold.
            Glide.with(context).load(path).into((ImageView) view);
        }
    }
}
