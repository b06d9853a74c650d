/*
 * Reporting on or off; tests show CLOSED drops reports.
 */
package com.cm.base.infoc.model;

public enum ReportState {
    OPEN,
    CLOSED
}
