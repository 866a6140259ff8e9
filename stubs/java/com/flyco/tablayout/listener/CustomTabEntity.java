// Stand-in for FlycoTabLayout's CustomTabEntity: title and selected/unselected icons of one tab.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
