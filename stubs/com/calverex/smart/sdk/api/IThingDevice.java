// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.api;

public interface IThingDevice {
    void registerDevListener(IDevListener listener);

    void unRegisterDevListener();

    void onDestroy();

    void publishDps(String dps, IResultCallback callback);

    void renameDevice(String name, IResultCallback callback);

    void removeDevice(IResultCallback callback);
}
