package com.solsabex.framework.database;

/**
 * Base type of a row object that a {@link BaseDao} reads from and writes to its table.
 */
public class BaseItem {
}
