/*
 * One callback that hands a SmartButtonModel.SmartButton to whatever class implements it.
 */
package com.quadazo.brambleton.interfaces;

import com.quadazo.brambleton.model.SmartButtonModel;

public interface SmartButtonDialogClickHandler {
    void SmartButtonDialogClick(SmartButtonModel.SmartButton smartButton);

}
