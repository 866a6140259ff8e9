// Stand-in for XSnow's IEvent: marker interface for events posted on the BusManager bus.
package com.vise.xsnow.event;

public interface IEvent {
}
