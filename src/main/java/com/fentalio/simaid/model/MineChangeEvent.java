package com.fentalio.simaid.model;

import com.vise.xsnow.event.IEvent;

/**
 * Description:我的页面更新事件
 * 
 */
public class MineChangeEvent implements IEvent {
}
