package com.zenvitec.df.model;

/**
 * 後始末時のコンテキスト。
 */
public class ModelManagerCleanupContext {
}
