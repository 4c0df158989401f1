/*
 * Lists the Netease result codes with their Chinese descriptions. NeteaseAsrResult calls getMsg
 * with a reply's code string to fill AsrResult.msg.
 */
package com.youdao.ydasr.asrengine.model

enum class NeteaseResultCode(val code: String, val des: String) {
    SUCCESS("10000", "成功"),

    IDENTITY_MISSING("10101", "缺少认证参数"),
    IDENTITY_CHECK_FAILED("10102", "缺少认证参数"),

    OVER_MAX_CONNECT_LIMIT("10103", "超过连接授权的连接数"),
    NO_AUTHENTICATION("10104", "未认证"),

    APPLY_SESSION_FAILED_INTERNAL_ERROR("10201", "识别进程启动失败"),
    APPLY_SESSION_FAILED_OVERLOAD("10202", "服务端过载"),
    APPLY_SESSION_FAILED_UUID_CONFLICT("10203", "Session id 冲突"),

    RECOGNITION_TIMEOUT("10301", "超时"),
    RECOGNITION_SESSION_CLOSED("10302", "识别进程已停止"),
    RECOGNITION_FAILED("10303", "服务端错误"),

    ;

    companion object {
        /**
         * A null code gives the missing-code text. For a code not in the list, such as "99999",
         * first throws NoSuchElementException and the catch returns the unknown-error text.
         */
        fun getMsg(code: String?): String {
            if (code == null) return "错误码缺失"
            return try {
                values().first { it.code == code }.des
            } catch (e: Exception) {
                "未知错误"
            }
        }
    }
}
