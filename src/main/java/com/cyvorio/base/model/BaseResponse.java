package com.cyvorio.base.model;

import com.solsabex.framework.network.HttpResult;

/**
 * Reply type of the base library's services (upload tokens); the envelope is that of
 * {@link HttpResult}.
 */
public class BaseResponse extends HttpResult {
}
