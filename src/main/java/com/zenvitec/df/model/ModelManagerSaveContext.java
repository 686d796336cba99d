package com.zenvitec.df.model;

/**
 * 保存時のコンテキスト。
 */
public class ModelManagerSaveContext {
}
