package com.briridor.virtuososdk.command;

import android.content.Context;

/**
 * This Command includes services that are useful
 * for all commands.
 */
public abstract class AbstractCommand implements ICommand {

	protected Context context;
	protected String	authority;

	/**
	 * Must run before execute. Keeps the application context rather than the caller's, so the
	 * command never holds on to an Activity.
	 */
	@Override
	public ICommand init(Context c, String s) {
		context = c.getApplicationContext();
		authority = s;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.command.ICommand#execute()
	 */
	@Override
	public abstract void execute();

}
