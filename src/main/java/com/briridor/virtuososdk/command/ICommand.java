package com.briridor.virtuososdk.command;

import android.content.Context;

/**
 * A command that does not return any data.
 */
public interface ICommand {
	
	/**
	 * The method that encapsulates the command.
	 */
	public void execute();

	/**
	 * This should be called to initialise the object once it has been constructed
	 * 
	 * @param c The context
	 * @param a The Authority
	 * @return An object supporting the ICommand interface
	 */
	public ICommand init(Context c,String a);
}
