/*
 * Pages through image rows of a MediaStore cursor, with one ImageView per page loaded by Glide
 * from the row's DATA path. instantiateItem reuses views from a small pool that destroyItem
 * refills, and keeps each view's holder in a tag so findViewById runs once per inflated view.
 * changeCursor swaps in new data and closes the old cursor, and getItemPosition answering
 * POSITION_NONE makes the pager rebuild every page after the swap. getItem and instantiateItem
 * both move the one shared cursor, and onHostDestroy closes it when the host goes away.
 */
package kx.photo.editor.effect.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.util.Pools;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.photoeditor.effecttools.R;

import kx.photo.editor.effect.entity.ImageEntry;

public class DetailPagerAdapter extends PagerAdapter {

    private Cursor mCursor;
    private int mLayout;
    /**
     * Picks the page layout; with the gesture layout the caller's scale type is not applied.
     */
    private boolean mIsGesture;
    private Context context;
    private ImageView.ScaleType mScaleType;
    private AdapterView.OnItemClickListener mListener;
    private Pools.SimplePool<View> mViewPool;
    /**
     * Holder of the most recently instantiated page, overwritten on each instantiateItem call.
     */
    private DetailEntity entity;


    /**
     * Caches the page's image view; it is stored on the page view under save_tag1.
     */
    public class DetailEntity {
        public ImageView item ;
        public DetailEntity(View view) {
            this.item = (ImageView) view.findViewById(R.id.eidt_pic);
        }
    }

    public DetailPagerAdapter(Context context, Cursor cur, boolean useGesture, ImageView.ScaleType scaleType, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        mCursor = cur;
        mScaleType = scaleType;
        mIsGesture = useGesture;
        if (mIsGesture) {
            mLayout = R.layout.imageviewpager_item_gesture;
        } else {
            mLayout = R.layout.imageviewpage_item_normal;
        }
        mListener = itemClickListener;
        // At most five detached page views are kept for reuse; a view released while the pool is
        // full is not kept.
        mViewPool = new Pools.SimplePool<View>(5);
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    private Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor stops changeCursor from closing the cursor that is
        // still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public ImageEntry getItem(int position) {
        // Returns null when the position is past the end, the cursor cannot move there, or the
        // projection lacks the DATA column.
        if (position < getCount() && mCursor.moveToPosition(position)) {
            int idColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int dataColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataColumnIndex != -1) {
                int id = mCursor.getInt(idColumnIndex);
                String path = mCursor.getString(dataColumnIndex);
                return new ImageEntry(id, path);
            }
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
            // Detached pages go back to the pool so instantiateItem can rebind them to another
            // position.
            mViewPool.release((View) object);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View v = mViewPool.acquire();
        if (v == null) {
            v = LayoutInflater.from(context).inflate(mLayout, null);
            entity = new DetailEntity(v);
            v.setTag(R.id.save_tag1,entity);
        } else {
            entity = (DetailEntity) v.getTag(R.id.save_tag1);
        }
        if (mCursor == null) {
            return null;
        }

        // Fails loudly rather than binding a page to the wrong row.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        int index = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String displayPath = mCursor.getString(index);
        // The path is kept on the image view under tag_data1, so code holding only the view can
        // find which file it shows.
        entity.item.setTag(R.id.tag_data1, displayPath);
        if (!mIsGesture) {
            entity.item.setScaleType(mScaleType);
        }
        Glide.with(context).load(displayPath).into(entity.item);
        container.addView(v, 0);
        // A new listener is set on every bind, because a pooled view would otherwise report the
        // position it was first bound to; the listener gets no AdapterView, only the page view,
        // its position and the view id.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(null, v, position, v.getId());
                }
            }
        });
        return v;
    }

    @Override
    public int getCount() {
        // A closed cursor counts as empty so the pager never reads from it.
        return (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and re-create every page on notifyDataSetChanged, so a new
        // cursor is never shown with stale pages.
        return POSITION_NONE;
    }

    public void onHostDestroy() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }
}
