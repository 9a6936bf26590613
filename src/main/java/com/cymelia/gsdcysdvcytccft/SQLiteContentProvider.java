/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each thread.
 */
package com.cymelia.gsdcysdvcytccft;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
