package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.obscured.KeyTag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JustIN mobile SDK's mobile key (outside code): the key data is hex of
 * tag-length-value entries (KeyTag); an exchange adds its own tags, such as the lock's RESULT.
 */
public class MobileKey {

    private final Map<Integer, byte[]> tags = new HashMap<>();

    public MobileKey(String keyData) {
        final byte[] data = HexUtils.isHex(keyData) ? HexUtils.toBytes(keyData) : new byte[0];
        int i = 0;
        while (i + 2 <= data.length && i + 2 + (data[i + 1] & 0xFF) <= data.length) {
            final int end = i + 2 + (data[i + 1] & 0xFF);
            tags.put(data[i] & 0xFF, Arrays.copyOfRange(data, i + 2, end));
            i = end;
        }
    }

    public KeyTag getKeyTag(KeyTag tag) {
        final KeyTag found = new KeyTag(tag.getTag());
        found.setValue(tags.get(tag.getTag()));
        return found;
    }

    public void setKeyTag(KeyTag tag) {
        tags.put(tag.getTag(), tag.getValue());
    }
}
