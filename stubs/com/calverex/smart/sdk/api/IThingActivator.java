// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.api;

public interface IThingActivator {
    void start();

    void stop();

    void onDestroy();
}
