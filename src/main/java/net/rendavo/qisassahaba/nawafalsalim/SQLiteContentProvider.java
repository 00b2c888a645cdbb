/*
 * Abstract ContentProvider base that keeps a separate transaction flag for each thread.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
