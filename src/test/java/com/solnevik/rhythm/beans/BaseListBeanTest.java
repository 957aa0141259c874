/*
 * Checks BaseListBean's failure and data rules by parsing reply JSON with Gson and turning each
 * result into a short label.
 */
package com.solnevik.rhythm.beans;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;

import org.junit.Test;

public class BaseListBeanTest {
    /** An empty list is no data as much as a missing one; a null reply or any status but 200 is a failure. */
    @Test
    public void dataAndFailureRules() {
        // Gson returns null for null JSON, so this checks isFail on a null bean.
        assertEquals("fail", rules(null));
        assertEquals("fail noData", rules("{\"status\":400,\"msg\":\"missing parameter Area\",\"data\":null}"));
        // A status of 500 still fails even though data is present.
        assertEquals("fail haveData", rules("{\"status\":500,\"data\":[\"a\"]}"));
        assertEquals("ok noData", rules("{\"status\":200,\"data\":null}"));
        assertEquals("ok noData", rules("{\"status\":200,\"data\":[]}"));
        assertEquals("ok haveData", rules("{\"status\":200,\"data\":[\"a\"]}"));
    }

    private static String rules(String json) {
        BaseListBean<String> bean = new Gson().fromJson(json, new TypeToken<BaseListBean<String>>() { }.getType());
        String fail = BaseBeanExtKt.isFail(bean) ? "fail" : "ok";
        if (bean == null) {
            return fail;
        }
        // Every parsed bean must have haveData and noData opposite, e.g. data [] gives haveData
        // false and noData true.
        assertEquals(bean.haveData(), !bean.noData());
        return fail + (bean.haveData() ? " haveData" : " noData");
    }
}
