// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.TagEvent;
import java.util.List;

public interface IThingExtensionLogManager {
    interface IOnLogLoadListener {
        void onSuccess(int page, int total, List<TagEvent> result);

        void onFail(String error);
    }
}
