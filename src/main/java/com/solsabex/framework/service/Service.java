package com.solsabex.framework.service;

/**
 * 服务组件的标记接口
 */
public interface Service {
}
