/*
 * Declares a single no-argument operation that implementations run on demand.
 */
package com.rendavo.controlcenterios.model;

public interface Action {
    void execute();
}
