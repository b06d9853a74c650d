/*
 * Process-wide singleton holding the collector hostname, the common values appended to every
 * report line, a type and an initialized flag.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

/**
 * InfocClient.init 的配置
 */
public final class ReportConfig {
    private static final ReportConfig instance = new ReportConfig();

    public String hostname;
    public ContentValues commonValues = new ContentValues();
    public int type;
    public boolean initialized;

    public static ReportConfig getInstance() {
        return instance;
    }
}
