package com.youdao.ydasr.asrengine.utils

/**
 * Same output as HexByteFormatter: two lowercase hex digits per byte.
 */
class HexByteFormatter2 private constructor() : (Byte) -> String {
    override fun invoke(p1: Byte): String {
        return "%02x".format(p1)
    }

    companion object {
        val formatter = HexByteFormatter2()
    }
}
