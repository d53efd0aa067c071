/*
 * Returns null as the key for every item, whatever the argument.
 */
package io.torvoza.app.ui

class WordbooksNullKey : Function1<Any?, Void?> {
    override operator fun invoke(item: Any?): Void? = null

    companion object {
        @JvmField
        val INSTANCE = WordbooksNullKey()
    }
}
