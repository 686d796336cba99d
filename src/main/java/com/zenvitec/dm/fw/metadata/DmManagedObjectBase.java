/*
 * Base for index objects, identified by a settable entity ID string.
 */
package com.zenvitec.dm.fw.metadata;

/**
 * メタデータ管理オブジェクトの基底 (entityId で識別する)
 */
public class DmManagedObjectBase {

	private String _entityId;

	public String getEntityId() {
		return _entityId;
	}

	public void setEntityId(String entityId) {
		_entityId = entityId;
	}
}
