// Stand-in for the host platform: entity types by id, from the metadata file.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return (MainEntityType) Meta.type(entityId);
    }
}
