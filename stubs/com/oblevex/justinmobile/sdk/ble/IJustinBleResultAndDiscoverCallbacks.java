package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/** Stand-in for the JustIN mobile SDK's opening callbacks (outside code). */
public interface IJustinBleResultAndDiscoverCallbacks {

    void onFailure(JustinException e);

    void onPeripheralFound();

    void onSuccess(Result result);
}
