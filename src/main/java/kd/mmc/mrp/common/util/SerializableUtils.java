package kd.mmc.mrp.common.util;

import com.alibaba.fastjson.JSON;

/** Turns a struct kept in a table cell into text and back. */
public class SerializableUtils {
    private SerializableUtils() {
    }

    public static String toSerializedString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromSerializedString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
