package com.dorlenex.mdw.rhapsody.api.utils;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

public final class RhapsodyAccessor {

	/**
	 * The private constructor keeps this class from being instantiated; use the static method.
	 */
	private RhapsodyAccessor() {
	}

	/**
	 * @return the running tool's application
	 * @throws com.telelogic.rhapsody.core.RhapsodyRuntimeException when none runs
	 */
	public static IRPApplication getApplication(boolean isOnLinux) {
		return RhapsodyAppServer.getActiveRhapsodyApplication();
	}
}
