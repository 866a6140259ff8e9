/*
 * Grid of pictures that loads each image with Glide and passes image clicks on to an
 * OnItemPictureClickListener, tagged with the list row set through setItemPosition. On API 21 and
 * later each image gets a transition name built from the row and the picture index, so another
 * screen can match it with the same name for a shared element transition.
 */
package com.fentalio.simaid.widget.imageplay;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentalio.simaid.R;
import com.fentalio.simaid.model.GlideApp;

import java.util.List;

public class NineGridTestLayout extends NineGridLayout {

    private Context context;
    /**
     * List row this grid belongs to; set it before images are displayed, since it goes into both
     * the click callback and the transition name.
     */
    private int itemPosition;
    private OnItemPictureClickListener listener;

    public void setItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;
    }

    public void setListener(OnItemPictureClickListener listener) {
        this.listener = listener;
    }

    public NineGridTestLayout(Context context) {
        this(context, null);
    }

    public NineGridTestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onClickImage(int i, String url, List<String> urlList, ImageView imageView) {
        // With no listener set, clicks are silently dropped.
        if(listener != null){
            listener.onItemPictureClick(itemPosition, i, url, urlList, imageView);
        }

    }

    @Override
    protected void displayImage(int i, RatioImageView imageView, String url) {
        // Returns early without loading when no context was kept; the load itself uses the
        // inherited mContext.
        if(context == null)
            return;
        // centerInside scales the image down to fit without cropping; white shows during loading
        // and on a failed load.
        GlideApp.with(mContext).load(url)
                .disallowHardwareConfig() //不使用Hardware Bitmap
                .centerInside()
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.color.white)
                .error(R.color.white)
                .into(imageView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {      //转场动画相同的名称
            // Row 3, picture 2 gives the name "3_2", which is unique per picture across the list.
            imageView.setTransitionName(itemPosition + "_" + i);
        }
    }
}
