/*
 * Sends debug, info and warning messages to Log and keeps each formatted message in a shared
 * in-memory list that getBuffer joins into one string. Each overload adds to the buffer first and
 * then calls Log with the same text and arguments. All buffer reads and writes in this class take
 * lockObject.
 */
package com.qualeno.core.util

class LogBuffer {

    companion object {
        val maxBufferEntries = 256
        var buffer = mutableListOf<String>()
        val lockObject = Any()

        @JvmStatic
        fun d(prefix: String, message: String, vararg args: Any?) {
            // The prefix is joined with a space before formatting, so the format arguments apply
            // across the whole combined string.
            addToBuffer("$prefix $message", *args)
            Log.d("$prefix $message", *args)
        }

        @JvmStatic
        fun d(message: String, vararg args: Any?) {
            addToBuffer(message, *args)
            Log.d(message, *args)
        }

        @JvmStatic
        fun i(prefix: String, message: String, vararg args: Any?) {
            addToBuffer("$prefix $message", *args)
            Log.i("$prefix $message", *args)
        }

        @JvmStatic
        fun i(message: String, vararg args: Any?) {
            addToBuffer(message, *args)
            Log.i(message, *args)
        }

        @JvmStatic
        fun w(prefix: String, message: String, vararg args: Any?) {
            addToBuffer("$prefix $message", *args)
            Log.w("$prefix $message", *args)
        }

        @JvmStatic
        fun w(message: String, vararg args: Any?) {
            addToBuffer(message, *args)
            Log.w(message, *args)
        }

        private fun addToBuffer(string: String, vararg args: Any?) {
            synchronized(lockObject) {
                buffer.add(String.format(string, *args))
                // Keep only the newer half once the buffer is full
                if (buffer.size >= maxBufferEntries) {
                    // When the list reaches 256 entries, indices 128 to 255 are copied into a new
                    // list, leaving the newest 128.
                    buffer = buffer.subList((maxBufferEntries / 2), maxBufferEntries).toMutableList()
                }
            }
        }

        @JvmStatic
        fun getBuffer(): String {
            // Holding the lock stops the list from being grown or replaced while it is joined, and
            // each entry ends with a newline.
            synchronized(lockObject) {
                val builder = StringBuilder()
                buffer.forEach {
                    builder.append("$it\n")
                }
                return builder.toString()
            }
        }
    }
}
