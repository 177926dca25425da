package com.evraren.internal.event;

/**
 * Receives an event popup's load result and, once, how it was closed: whether the "do not show
 * again" checkbox was checked.
 */
public interface SelvasEventPopupListener {
    void onLoad(ISelvasEventPage page, int bannerId, boolean isSuccess);

    void onFinish(int bannerId, boolean isChecked, boolean isLinkOpened);
}
