package com.quadazo.brambleton.interfaces;

import com.quadazo.brambleton.model.SmartButtonModel;

/**
 * This interface is implemented for the On Each SmartButton Click.
 */
public interface SmartButtonClickHandler {

    /**
     * this method will invoke On SmartButton Click
     *
     * @param smartButton The smart button on which click is done
     */
    void onSmartButtonClick(SmartButtonModel.SmartButton smartButton);
}
