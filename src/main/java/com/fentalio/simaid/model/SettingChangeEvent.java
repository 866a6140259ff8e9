package com.fentalio.simaid.model;

import com.vise.xsnow.event.IEvent;

/**
 * Description:设置更新事件
 * 
 */
public class SettingChangeEvent implements IEvent {
}
