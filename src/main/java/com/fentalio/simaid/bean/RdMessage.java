/*
 * Card-write payload: a list of entries that each expose one appSDKData string. Both levels are
 * read-only and stay null unless filled reflectively.
 */
package com.fentalio.simaid.bean;

import java.util.List;

/**
 * @Description: 套餐写卡数据
 */
public class RdMessage {

    private List<RdMessageOut> rdMessageOuts;

    public List<RdMessageOut> getRdMessageOuts() {
        return rdMessageOuts;
    }

    public static class RdMessageOut {

        private String appSDKData;

        public String getAppSDKData() {
            return appSDKData;
        }
    }
}
