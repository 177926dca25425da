package com.evraren.internal.event;

/**
 * An event page: shows its content (true) or its progress bar (false) after 150 ms times index.
 */
public interface ISelvasEventPage {
    void setVisibility(boolean isVisible, int index);
}
