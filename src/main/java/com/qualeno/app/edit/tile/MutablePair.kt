/*
 * A two-value holder whose parts change only together through setValues, with equality and hashing
 * based on both current values.
 */
package com.qualeno.app.edit.tile

class MutablePair<A, B>(
    first: A,
    second: B
) {

    var first = first
        private set

    var second = second
        private set

    fun setValues(first: A, second: B) {
        this.first = first
        this.second = second
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other is MutablePair<*, *>) {
            val otherPair = other as MutablePair<*, *>?
            return this.first == otherPair!!.first && this.second == otherPair.second
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        val firstHash = if (this.first != null) this.first!!.hashCode() else 0
        val secondHash = if (this.second != null) this.second!!.hashCode() else 0
        // Null parts hash as 0, and for part hashes 1 and 2 the result is 1*31+2 = 33. Because the
        // hash follows the current values, calling setValues changes it.
        return firstHash * 31 + secondHash
    }

    override fun toString(): String {
        return "MutablePair(first=$first, second=$second)"
    }
}
