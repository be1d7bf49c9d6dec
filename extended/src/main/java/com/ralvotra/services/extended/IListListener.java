/*
 * Hooks around a list query; the after hook also gets the result.
 */
package com.ralvotra.services.extended;

public interface IListListener {
    void beforeList(Object queryParameter);
    void afterList(Object queryParameter, Object entityList);
    
}
