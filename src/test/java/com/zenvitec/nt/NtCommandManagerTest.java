/*
 * Wraps an ICommandProcessor that records every performed command and inhibits only CMD_REDO. It
 * then drives NtCommandManager through execCommand. A command reaches performCommand only when it
 * is not set to Grayout.DISABLE and processInhibitCommand returns false for it.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;

import com.zenvitec.cm.CmContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Only a command that is enabled and not inhibited reaches its processor. */
@RunWith(RobolectricTestRunner.class)
public class NtCommandManagerTest {
	@Test
	public void disabledOrInhibitedCommandDoesNotRun() {
		final List<NtCommand> performed = new ArrayList<NtCommand>();
		NtCommandManager manager = new NtCommandManager(new ICommandProcessor() {
			public boolean performCommand(NtCommand command, CmContext options) {
				performed.add(command);
				return true;
			}
			public boolean processEnableCommand(NtCommand command, boolean enabled) {
				return false;
			}
			public boolean processSelectCommand(NtCommand command, int selected) {
				return false;
			}
			public boolean processInhibitCommand(NtCommand command) {
				return command == NtCommand.CMD_REDO;
			}
		});

		// UNDO is disabled, REDO is inhibited by the processor, and NEW_PAGE is neither, so only
		// NEW_PAGE is recorded.
		manager.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.DISABLE);
		manager.execCommand(NtCommand.CMD_UNDO, null);
		manager.execCommand(NtCommand.CMD_REDO, null);
		manager.execCommand(NtCommand.CMD_NEW_PAGE, null);
		assertEquals("[CMD_NEW_PAGE]", performed.toString());

		// Setting UNDO back to AUTO lets the next execCommand through.
		manager.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.AUTO);
		manager.execCommand(NtCommand.CMD_UNDO, null);
		assertEquals("[CMD_NEW_PAGE, CMD_UNDO]", performed.toString());
	}
}
