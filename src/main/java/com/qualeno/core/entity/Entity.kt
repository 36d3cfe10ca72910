/*
 * Declares the identity every entity shares: a nullable display name, a non-null LUID, and a
 * selectorName string.
 */
package com.qualeno.core.entity

interface Entity {

    /**
     * @return The name of the entity. This value is useful in displaying your interface to the user.
     */
    val name: String?

    /**
     * @return The unique local id of the entity.
     */
    val id: LUID

    /**
     * Group's version has the form "group_id:" followed by its id.
     */
    val selectorName: String
}
