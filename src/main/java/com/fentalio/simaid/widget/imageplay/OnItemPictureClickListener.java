/*
 * Callback for a tap on a grid picture, giving the list row, the picture index, its URL, all URLs
 * in the grid and the tapped view.
 */
package com.fentalio.simaid.widget.imageplay;

import android.widget.ImageView;

import java.util.List;

/**
 * <pre>
 * desc:  图片组件点击监听
 * </pre>
 */
public interface OnItemPictureClickListener {

    void onItemPictureClick(int itemPosition, int i, String url, List<String> urlList, ImageView imageView);

}
