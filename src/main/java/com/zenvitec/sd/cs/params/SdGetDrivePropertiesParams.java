package com.zenvitec.sd.cs.params;

/**
 * ドライブのプロパティ取得 (executeGetDrivePropertiesWithParams) のパラメーター。
 * 対象のドライブは SdCloudService が持つ。
 */
public class SdGetDrivePropertiesParams
{
}
