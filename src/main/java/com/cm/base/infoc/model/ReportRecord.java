/*
 * One report: type 4 makes ReportManager upload it at once.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

public class ReportRecord {
    public int type;
    public ContentValues values;
    public String tableName;
}
