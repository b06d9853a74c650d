/*
 * Report level enum whose only constant is All.
 */
package com.cm.base.infoc.model;

public enum ReportLevel {
    All
}
