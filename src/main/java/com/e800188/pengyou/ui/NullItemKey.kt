/*
 * Returns null for any argument, and its Nothing? type allows no other result.
 */
package com.e800188.pengyou.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
