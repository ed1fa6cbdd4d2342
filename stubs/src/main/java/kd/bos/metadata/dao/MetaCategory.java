// Stand-in for the host platform's metadata category (kd.bos.metadata.dao.MetaCategory).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
