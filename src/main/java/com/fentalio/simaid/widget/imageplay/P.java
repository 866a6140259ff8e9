package com.fentalio.simaid.widget.imageplay;

/**
 * <pre>
 * desc:  跳转页面值的key
 * </pre>
 */
public interface P {

    //起始列表的位置
    String START_ITEM_POSITION = "start_item_position";
    //起始列表的图片位置
    String START_IAMGE_POSITION = "start_item_image_position";
    //当前第几个列表
    String CURRENT_ITEM_POSITION = "current_item_position";
    //当前第几个列表的第几张图
    String CURRENT_IAMGE_POSITION = "current_item_image_position";

}
