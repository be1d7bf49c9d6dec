/*
 * Declares access to a server date, returned as an untyped Object.
 */
package com.ralvotra.services.extended.proxy;

public interface DateServiceLocalInterface {
    
    public Object getServerDate();
    
    
}
