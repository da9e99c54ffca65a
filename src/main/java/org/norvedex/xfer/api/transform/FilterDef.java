package org.norvedex.xfer.api.transform;

/**
 * Represents a filter, which is used to change the way in which records are fetched from the
 * data store of records. For now, no filter information can be specified.
 */
public abstract class FilterDef {
}
