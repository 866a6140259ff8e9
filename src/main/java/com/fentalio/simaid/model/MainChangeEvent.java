package com.fentalio.simaid.model;

import com.vise.xsnow.event.IEvent;

/**
 * Description:主页更新事件
 * 
 */
public class MainChangeEvent implements IEvent {
}
