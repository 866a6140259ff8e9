/*
 * Holds a package list: a count string plus a list of package entries. MyNumberEntity has no
 * setters, so its fields are set only by something that writes private fields directly. Any absent
 * value stays null, or 0 for isrepeat.
 */
package com.fentalio.simaid.bean;

import java.util.List;

/**
 * @Description: 套餐列表
 */
public class ComBoEntity {

    private String num;
    private List<MyNumberEntity> tclist;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public List<MyNumberEntity> getTclist() {
        return tclist;
    }

    public void setTclist(List<MyNumberEntity> tclist) {
        this.tclist = tclist;
    }

    /**
     * 套餐信息
     */
    public static class MyNumberEntity {

        private String id;
        private int isrepeat;       //1--与已启用套餐重复
        /**
         * The status is a string code, so callers must compare it as text, for example
         * "2".equals(...), not as a number.
         */
        private String ts_stats;    //0/1--未下载，2--未写卡，3--已写卡
        private String slot;
        private String msisdn;
        private String quyuname;    //地区
        private String name;        //套餐名称
        private String wctime;      //下载日期
        /**
         * The validity arrives as a string, so turning it into a day count is up to the caller and
         * can fail on text that is not numeric.
         */
        private String buynum;      //有效期（天）
        private String addtime;     //购买日期

        public String getId() {
            return id;
        }

        public int getIsrepeat() {
            return isrepeat;
        }

        public String getTs_stats() {
            return ts_stats;
        }

        public String getSlot() {
            return slot;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getQuyuname() {
            return quyuname;
        }

        public String getName() {
            return name;
        }

        public String getWctime() {
            return wctime;
        }

        public String getBuynum() {
            return buynum;
        }

        public String getAddtime() {
            return addtime;
        }
    }
}
