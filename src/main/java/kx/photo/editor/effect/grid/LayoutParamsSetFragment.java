/*
 * Shows a paged grid of layout icons for a photo count and reports the tapped icon to the host
 * activity. getInstance stores the count in the arguments, and onCreate reads it back.
 * onCreateView loads the icon resource ids through getLayoutIconList and hands them to
 * LayoutStylePageAdapter. That adapter shows up to eight icons per page and keeps a single
 * selected icon across pages. onAttach requires the activity to implement
 * OnLayoutParamsSetChangedListener.
 */
package kx.photo.editor.effect.grid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.photoeditor.effecttools.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutParamsSetFragment extends Fragment{

    private static final String ARGS_KEY_LAYOUT_COUNT = "layout_count";

    private int mLayoutForCount = 0;

    private ViewPager mViewPager;

    private OnLayoutParamsSetChangedListener mLayoutChangedListener;

    private Context mContext;
    private Resources mRes;

    public static LayoutParamsSetFragment getInstance(int layoutForCount){
        LayoutParamsSetFragment f = new LayoutParamsSetFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_LAYOUT_COUNT, layoutForCount);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            mLayoutForCount = args.getInt(ARGS_KEY_LAYOUT_COUNT, 0);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener.
        mLayoutChangedListener = (OnLayoutParamsSetChangedListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // With no container, null is returned and no pager is set up.
        View v = container == null ? null :
                inflater.inflate(R.layout.grid_edit_layoutparams_panel, container, false);

        if(container != null){
            mContext = v.getContext();
            mRes = mContext.getResources();

            mViewPager = (ViewPager)v.findViewById(R.id.layout_viewpager);
            mViewPager.setAdapter(new LayoutStylePageAdapter(mContext,
                    getLayoutIconList(mRes, mLayoutForCount)));
        }
        return v;
    }

    public static List<Integer> getLayoutIconList(Resources res, int photoCount){
        List<Integer> data = new ArrayList<>();
        TypedArray indexs = res.obtainTypedArray(R.array.editer_grid_layout_icons_for_count);

        if(photoCount > 1){
            // Each entry of the outer array is itself a typed array of icon ids for one photo
            // count. For example, four photos read entry 2. A count of one or less yields an empty
            // list.
            int index = photoCount - 2; // 第一项对应两张图
            int resId = indexs.getResourceId(index, 0);
            TypedArray layoutIcons = res.obtainTypedArray(resId);

            for(int i = 0; i < layoutIcons.length(); i++){
                data.add(layoutIcons.getResourceId(i, 0));
            }
            // Typed arrays are recycled once their ids have been copied.
            layoutIcons.recycle();
        }
        indexs.recycle();
        return data;
    }

    private class LayoutStylePageAdapter extends PagerAdapter{
        /**
         * Matches the eight icon slots in layoutIconsId.
         */
        private static final int PAGE_MAX_ICON_COUNT = 8;
        private int pageCount = 0;
        private int iconCount = 0;

        private List<Integer> data;

        private LayoutInflater inflater;

        private int mSelectionPos = 0;
        private View mSelectionView;

        private int[] layoutIconsId = new int[]{
                R.id.icon_1, R.id.icon_2, R.id.icon_3, R.id.icon_4,
                R.id.icon_5, R.id.icon_6, R.id.icon_7, R.id.icon_8};

        public LayoutStylePageAdapter(Context context, List<Integer> data){
            this.data = data;
            inflater = LayoutInflater.from(context);
            iconCount = this.data.size();
            // Ceiling division: 17 icons give 3 pages, 16 give 2, and 0 give none.
            if(iconCount % PAGE_MAX_ICON_COUNT != 0){
                pageCount = iconCount / PAGE_MAX_ICON_COUNT + 1;
            }else{
                pageCount = iconCount / PAGE_MAX_ICON_COUNT;
            }
        }

        @Override
        public int getCount(){
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // Index of the page's first icon; for example, page 2 starts at 16.
            final int pos = position * PAGE_MAX_ICON_COUNT;
            View page = inflater.inflate(R.layout.grid_edit_layout_icon_item, null);

            for(int i = 0; i < PAGE_MAX_ICON_COUNT; i++){
                int index = pos + i;
                if(index < iconCount){
                    setPageIcon(page, i, index);
                }else{
                    // On the last page, slots past the final icon keep the layout's defaults.
                    break;
                }
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // The pager calls this for pages that leave its kept range; they are re-created
            // through instantiateItem.
            container.removeView((View)object);
        }

        private void setPageIcon(View page, int indexInPage, final int pos){
            ImageView icon = (ImageView)page.findViewById(layoutIconsId[indexInPage]);
            icon.setImageResource(data.get(pos));

            // 默认选中第一个图标
            if(pos == mSelectionPos){
                // When a page is rebuilt, the icon at mSelectionPos is reselected and the
                // previously held view is deselected.
                if(mSelectionView != null){
                    mSelectionView.setSelected(false);
                }

                mSelectionView = icon;
                mSelectionView.setSelected(true);
            }

            icon.setOnClickListener(new View.OnClickListener(){
                private int location = pos;

                @Override
                public void onClick(View v){
                    // Without a listener, a tap neither notifies nor changes the selection.
                    if(mLayoutChangedListener != null){
                        mLayoutChangedListener.OnLayoutParamsSetChanged(location);
                        // Stored so that rebuilt pages reselect this icon.
                        mSelectionPos = location;

                        if(mSelectionView != null){
                            mSelectionView.setSelected(false);
                        }

                        mSelectionView = v;
                        mSelectionView.setSelected(true);
                    }
                }
            });
        }
    }

    public interface OnLayoutParamsSetChangedListener{
        /**
         * pos is the icon's index across all pages, which is also its index in the icon list.
         */
        public void OnLayoutParamsSetChanged(int pos);
    }
}
