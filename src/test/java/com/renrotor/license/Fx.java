/*
 * Moves test steps onto the JavaFX application thread and blocks the test thread until their
 * result is ready. call starts the toolkit on first use and queues each task with
 * Platform.runLater. dialog, await and closeAll are all built on call, so every window lookup and
 * every UI read happens on that thread.
 */
package com.renrotor.license;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Runs test steps on the JavaFX thread; the toolkit starts once per JVM, headless (see pom.xml). */
final class Fx {

	private Fx() {
	}

	static <T> T call(final Callable<T> task) throws Exception {
		try {
			Platform.startup(() -> {});
			// With implicit exit off, the toolkit stays alive when closeAll shuts the last window;
			// once it has exited, a later test could not start it again.
			Platform.setImplicitExit(false);
		} catch (final IllegalStateException alreadyStarted) {
			// Started by an earlier test.
		}
		final FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		// A failure inside the task comes back wrapped in ExecutionException, and a task that
		// hangs ends in a TimeoutException after 20 seconds.
		return future.get(20, TimeUnit.SECONDS);
	}

	/** The pane of the showing dialog with this window title. */
	static DialogPane dialog(final String title) throws Exception {
		return call(() -> Window.getWindows().stream()
				.filter(window -> window instanceof Stage stage && title.equals(stage.getTitle()) && stage.isShowing())
				.map(window -> (DialogPane) window.getScene().getRoot())
				.findFirst().orElseThrow());
	}

	/** Waits up to 20 s for the condition, checked on the JavaFX thread. */
	static void await(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 20_000;
		while (!call(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 20 s");
			}
			Thread.sleep(50);
		}
	}

	static void closeAll() throws Exception {
		call(() -> {
			for (final Window window : Window.getWindows().toArray(Window[]::new)) {
				((Stage) window).close();
			}
			return null;
		});
	}
}
