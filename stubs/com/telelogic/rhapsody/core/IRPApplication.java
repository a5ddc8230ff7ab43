/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See RhapsodyAppServer and the README.
 */
package com.telelogic.rhapsody.core;

public interface IRPApplication {

	IRPCollection getProjects();

	String getBuildNo();

	void writeToOutputWindow(String pane, String text);

	/**
	 * Runs the declared helper of that name with those parameters and returns when it ends.
	 */
	void runHelperWithParameters(String name, String params);
}
