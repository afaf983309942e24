package com.eldanex.vaadin;

/**
 * Receives the actions of a form that a view provider builds (marker: the form decides what it reports).
 */
public interface IFormActionHandler {
}
