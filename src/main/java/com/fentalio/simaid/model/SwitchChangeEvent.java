package com.fentalio.simaid.model;

import com.vise.xsnow.event.IEvent;

/**
 * Description:切换更新事件
 */
public class SwitchChangeEvent implements IEvent {
}
