package com.centrixlink.SDK;

import java.util.Map;

/**
 * Stand-in for the Centrixlink ad SDK's listener (an ad service, not to be had here).
 */
public interface CentrixlinkVideoADListener {
    void centrixLinkHasPreloadAD(boolean hasAD);

    void centrixLinkVideoADWillShow(Map resultMap);

    void centrixLinkVideoADDidShow(Map map);

    void centrixLinkVideoADClose(Map map);

    void centrixLinkVideoADShowFail(Map errorInfo);

    void centrixLinkVideoADAction(Map map);
}
