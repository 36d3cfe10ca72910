package com.qualeno.core.entity;

public interface Entity {

    /**
     * @return The name of the entity. This value is useful in displaying your interface to the user.
     */
    String getName();

    /**
     * @return The unique local id of the entity.
     */
    LUID getId();

    /**
     * Group's version has the form "group_id:" followed by its id.
     */
    String getSelectorName();
}
