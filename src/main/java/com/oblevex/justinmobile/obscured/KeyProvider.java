package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Hands the stack the key of the exchange; parseKey is for keys the lock rewrites (rw keys). */
public interface KeyProvider {

    MobileKey getMobileKey();

    Pair<MobileKey, Boolean> parseKey(String keyData);
}
