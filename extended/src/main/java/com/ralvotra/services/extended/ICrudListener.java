/*
 * Paired before and after callbacks for creating, updating, opening and removing an entity, each
 * passed untyped as Object.
 */
package com.ralvotra.services.extended;

public interface ICrudListener {
    void beforeCreate(Object entity);
    void afterCreate(Object entity);
    void beforeUpdate(Object entity);
    void afterUpdate(Object entity);
    void beforeOpen(Object entity);
    void afterOpen(Object entity);
    void beforeRemoveEntity(Object entity);
    void afterRemoveEntity(Object entity);
}
