package com.evvirio.neckmassager.view;

/**
 * Scrolling Entity 接口
 * <p/>
 */
public interface IWheelEntity {

    /**
     * Wheel item text.
     *
     * @return the text.
     */
    String getWheelText();
}
