/*
 * Contract for announcing a named UI event with its texts and the component concerned.
 */
package com.eldanex.server.ui;

import com.vaadin.ui.AbstractComponent;

public interface IUIEvents {
    
    public enum EVENT {
        CONNECTION_ERROR
    }
    
    public void notifyEvent(String eventName, String mainText, String extraText, AbstractComponent referenceObject);
}
