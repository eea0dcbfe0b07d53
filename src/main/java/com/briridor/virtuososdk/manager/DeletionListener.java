/*
 * Callback contract: itemDeleted reports one deleted item, and deleteComplete signals the end.
 */
package com.briridor.virtuososdk.manager;

interface DeletionListener {
	void itemDeleted(int i, FileManager.FileDeletionObject obj);
	void deleteComplete();
}
