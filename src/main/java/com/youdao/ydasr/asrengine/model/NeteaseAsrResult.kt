/*
 * Holds one Netease recognition reply as Gson parses it and maps it onto the shared AsrResult
 * model. When Gson reads the data field, it runs it through EmptyStringAsNullTypeAdapter.
 * toAsrResult copies the sentence fields from data.st and turns code into a readable message
 * through NeteaseResultCode.getMsg.
 */
package com.youdao.ydasr.asrengine.model

import com.google.gson.annotations.JsonAdapter

data class NeteaseAsrResult(
    val code: String?,
    val action: String?,
    val msg: String?,
    @JsonAdapter(EmptyStringAsNullTypeAdapter::class)
    val data: Data?,
    val sid: String?
) {
    /**
     * Always returns a one-element result list, even when data is null; in that case every St
     * field and seg_id are null. Language is fixed to Lang.CHS.
     */
    fun toAsrResult(): AsrResult {
        val ws = data?.st?.ws
        return AsrResult(
            result = listOf(
                Result(
                    st = St(
                        bg = data?.st?.bg,
                        type = data?.st?.type,
                        ws = ws?.map { w ->
                            W(w.w, w.wp, w.wb, w.we)
                        },
                        ed = data?.st?.ed
                    ),
                    seg_id = data?.seg_id
                )
            ),
            errorCode = code,
            msg = NeteaseResultCode.getMsg(code),
            lang = Lang.CHS,
            action = action
        )
    }
}
