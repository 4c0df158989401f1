/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.youdao.ydasr.asrengine.utils

class DefaultMarkerHolder {
    companion object
}
