/*
 * Server constants, held as implicitly public static final interface fields. Base_URL is handed to
 * ViseHttp by MyApplication. The endpoint paths are relative to it, and each ends in '?' so query
 * parameters can follow directly. Two int codes and seven string tags complete it.
 */
package com.fentalio.simaid.api;

/**
 * @Description: Base API
 */

public interface BaseApi {
    static final String Base_URL = "https://www.vendor.example/wx/";
    static final String sendVerCode = "jk/reg_yzm.php?";
    static final String bindUserPhone = "jk/zs_creatuser.php?";
    static final String bindUserPW = "jk/zs_gluser.php?";
    static final String getMasterID = "jk/zs_masterid.php?";
    static final String getComBoList = "jk/zs_gettclist.php?";
    static final String getComBoData = "jk/zs_setmeal.php?";
    static final String sendComBoDataStats = "jk/zs_writeover.php?";

    static final int S_code = 0;
    static final int S_status =1;
    static final String HTTP_TAG_1 = "HTTP_TAG_1";
    static final String HTTP_TAG_2 = "HTTP_TAG_2";
    static final String HTTP_TAG_3 = "HTTP_TAG_3";
    static final String HTTP_TAG_4 = "HTTP_TAG_4";
    static final String HTTP_TAG_5 = "HTTP_TAG_5";
    static final String HTTP_TAG_6 = "HTTP_TAG_6";
    static final String HTTP_TAG_7 = "HTTP_TAG_7";

}
