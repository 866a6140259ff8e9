/*
 * Shows drawable resources as swipeable, zoomable full-screen pages in a dialog. onCreate sizes
 * the window and finds the pager and close button. setPictures then wraps the resource ids in a
 * list and gives them to the pager through an inner adapter, which builds one
 * SubsamplingScaleImageView per page. setPictures only has an effect once the dialog has been
 * created, because the pager field is null before that.
 */
package com.fentalio.simaid.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fentalio.simaid.R;

import java.util.ArrayList;
import java.util.List;

public class PlayPictureDialog extends ProgressDialog implements
        View.OnClickListener {
    private ViewPager dialog_picture_vp;
    private ImageView dialog_picture_close;
    private Context mContext;

    public PlayPictureDialog(Context context) {
        super(context, R.style.PlayPictureDialog);
        this.mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_picture_layout);
        // The window attributes are overwritten after setContentView so the dialog window covers
        // the full screen width and height.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        getWindow().setWindowAnimations(R.style.user_popwindow);
        dialog_picture_vp = (ViewPager) findViewById(R.id.dialog_picture_vp);
        dialog_picture_close = (ImageView) findViewById(R.id.dialog_picture_close);
        dialog_picture_close.setOnClickListener(this);
    }

    /**
     * 设置数据
     *
     * @param pictures
     */
    public void setPictures(int[] pictures) {
        // If this is called before the dialog is shown, the pager does not exist yet and nothing
        // happens, so show() must come first. An empty array leaves any earlier adapter in place.
        if (dialog_picture_vp == null) return;
        if (pictures.length > 0) {
            List<Integer> picturesList = new ArrayList<>();
            for (int picture : pictures) {
                picturesList.add(picture);
            }
            MyPageAdapter adapter = new MyPageAdapter(mContext, picturesList);
            dialog_picture_vp.setAdapter(adapter);
        }

    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }


    public class MyPageAdapter extends PagerAdapter {

        private Context mContext;
        private List<Integer> mDrawableResIdList;

        public MyPageAdapter(Context context, List<Integer> drawableResIdList) {
            this.mContext = context;
            this.mDrawableResIdList = drawableResIdList;
        }

        @Override
        public int getCount() {
            return mDrawableResIdList != null ? mDrawableResIdList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the view itself, because instantiateItem returns the image view
            // it added.
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // 得到当前项的 View 对象
            if (object != null && mDrawableResIdList != null) {
                // The tag set in instantiateItem holds the resource id. The page's position is the
                // first list index holding that id, e.g. a tag equal to the id at index 2 gives 2.
                // An id that appears twice always maps to its first occurrence.
                Integer id = (Integer) ((ImageView) object).getTag();
                if (id != null) {
                    for (int i = 0; i < mDrawableResIdList.size(); i++) {
                        // 查找当前项的 View 对象与 mDrawableResIdList 中第几项相等
                        if (id.equals(mDrawableResIdList.get(i)))
                            return i;
                    }
                }
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            if (mDrawableResIdList != null && position < mDrawableResIdList.size()) {
                Integer id = mDrawableResIdList.get(position);
                if (id != null) {
                    SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(mContext);
                    imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    // Each page starts at scale 1, centred on source point (0.5, 0), with no
                    // rotation. The centre-crop minimum keeps the image from shrinking below
                    // filling the view.
                    imageView.setImage(ImageSource.resource(id), new ImageViewState(1.0f, new PointF(0.5f, 0), 0));
                    imageView.setTag(id);
                    ((ViewPager) container).addView(imageView);
                    return imageView;
                }
            }
            // A position out of range or a null id adds no view and returns null as the page key.
            return null;
        }

        public void updateData(List<Integer> drawableResIdList) {
            // A null list is ignored. Otherwise notifyDataSetChanged makes the pager ask
            // getItemPosition about each existing page.
            if (drawableResIdList == null) return;
            this.mDrawableResIdList = drawableResIdList;
            this.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (object != null) {
                ViewGroup group = (ViewGroup) container;
                int childCount = group.getChildCount();
                // Only the first child identical to the page key is removed. A null key, from a
                // page that instantiateItem could not build, removes nothing.
                for (int i = 0; i < childCount; i++) {
                    View child = group.getChildAt(i);
                    if (child == object) {
                        group.removeView(child);
                        return;
                    }
                }
            }
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No pager state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }


}
