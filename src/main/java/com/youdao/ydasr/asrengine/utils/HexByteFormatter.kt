/*
 * Turns a byte into two lowercase hex digits, so 10 gives 0a and -1 gives ff.
 */
package com.youdao.ydasr.asrengine.utils

class HexByteFormatter private constructor() : (Byte) -> String {
    override fun invoke(p1: Byte): String {
        return "%02x".format(p1)
    }

    companion object {
        val formatter=HexByteFormatter()
    }
}
