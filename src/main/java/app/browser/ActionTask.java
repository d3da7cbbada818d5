/*
 * Runs one of many timed jobs for the browser UI on a java.util.Timer, with the job chosen by the
 * integer action code fixed at construction. Most jobs read and change shared state on the
 * AppController held in screen (current page, display, flags, other tasks) or on Globals
 * (downloadTask, ftpClient, pending mode). Callers set the public fields a job needs before
 * scheduling it. Repeating jobs end themselves with cancel once their condition lapses, while
 * one-off jobs simply return. Some jobs build and schedule further ActionTask instances, such as a
 * show step followed by a later layout step, or a hint followed by its hiding.
 */
package app.browser;

import java.util.TimerTask;
import java.util.Vector;

import runtime.BaseCanvas;
import javax.microedition.lcdui.Alert;

/**
 * Timer job whose work is selected by the action code given at construction.
 */
public final class ActionTask extends TimerTask {
	/**
	 * Action code; case 4 rewrites it to 5, so running this same instance again performs the
	 * layout step instead.
	 */
	private int action;
	private AppController screen;
	public BrowserPage page;
	public PagedTextBox editedBox;
	public PagedTextBox countedBox;
	public MediaScreen tapTarget;
	public Vector closables;
	public String title;
	/**
	 * Stamp compared with page.lastActionTime in case 11, and base time for the timeouts in cases
	 * 20 and 22.
	 */
	public long startTime;
	/**
	 * Start time for the progress bar in case 17; -1 makes the task cancel on its next run.
	 */
	public long progressStart;
	public boolean confirmed;
	public int focusedIndex;
	/**
	 * Captured only for action 16, from the page current at construction, so later page changes do
	 * not retarget the auto-refresh.
	 */
	private PageWriter writer;

	/**
	 * Every public construction binds the task to Globals.ui as its controller.
	 */
	public ActionTask(int actionType) {
		this(Globals.ui, actionType);
	}

	private ActionTask(AppController ctrl, int actionType) {
		screen = ctrl;
		action = actionType;
		if (action == 16 && this.screen.currentPage != null && this.screen.currentPage.writer != null) {
			writer = this.screen.currentPage.writer;
		}
		if (action == 26) {
			closables = new Vector(4);
		}
	}

	public final void run() {
		int i;
		long currentTime;
		switch (this.action) {
		case 0:
			// Reloads only when the current page is idle; during a load it only updates the view,
			// so a reload never interrupts a load in progress.
			if (!this.screen.currentPage.isLoading()) {
				this.screen.reloadPage();
			} else {
				this.screen.updateView();
			}
			return;
		case 1:
			this.screen.refreshPage();
			return;
		case 2:
			currentTime = System.currentTimeMillis();
			if (this.screen.pressPending) {
				if (this.screen.display.getCurrent() != this.screen) {
					this.screen.pressPending = false;
					return;
				}
				// While armed, repeats wait for the hold delay since the last repeat: 500 ms in
				// fast mode, Globals.holdDelayMs otherwise. The break leaves the switch, which is
				// the same as returning.
				if (this.screen.armed && this.screen.lastRepeatTime >= currentTime - (this.screen.fastRepeat ? 500 : Globals.holdDelayMs)) {
					break;
				}
				this.screen.armed = false;
				// After disarming, onRepeat fires only when skipRepaint is off and enough time has
				// passed since the last repaint (Globals.repeatDelayMs in fast mode, 50 ms
				// otherwise). Its second argument is the total hold time, e.g. 1200 for a key
				// pressed at repeatStart 1200 ms ago.
				if (!this.screen.skipRepaint && currentTime - this.screen.lastRepaint > (this.screen.fastRepeat ? Globals.repeatDelayMs : 50)) {
					this.screen.wasFast = this.screen.fastRepeat;
					this.screen.onRepeat(this.screen.repeatKey, (int) (currentTime - this.screen.repeatStart));
				}
				// Stamped even when onRepeat was skipped, which also restarts the 20000 ms idle
				// shutdown below.
				this.screen.lastRepeatTime = currentTime;
				return;
			}
			// With no key held for over 20000 ms, the repeat timer shuts itself down and clears
			// the fast-repeat flags and repeatTask.
			if (this.screen.lastRepeatTime < currentTime - 20000) {
				this.screen.wasFast = false;
				this.screen.fastRepeat = false;
				this.screen.repeatTask = null;
				this.cancel();
				return;
			}
			break;
		case 3:
			this.screen.tick();
			// tick runs on every pass, but the view updates only while busy or urgent, so idle
			// ticks cause no redraw.
			if (this.screen.isBusy() || this.screen.urgent) {
				this.screen.updateView();
			}
			return;
		case 4:
			Globals.showScreen(this.screen);
			// Showing the screen and setting the view height are split. The height is applied 50
			// ms later by a separate case 5 task that carries the same editedBox.
			this.action = 5;
			ActionTask task = new ActionTask(5);
			task.editedBox = this.editedBox;
			this.screen.timer.schedule(task, 50L);
			return;
		case 5:
			this.screen.currentPage.keepFieldInView(this.editedBox.model);
			return;
		case 6:
			this.screen.showScreen(Globals.startScreen);
			return;
		case 7:
			try {
				// platformRequest returns true when the suite must exit before the request is
				// served. The task returns early only when it returns false and the URL names
				// neither .jad nor .jar; such URLs go on to the exit path even when it returns
				// false.
				if (!this.screen.midlet.platformRequest(this.screen.currentPage.writer.platformUrl) && this.screen.currentPage.writer.platformUrl.indexOf(".jad") == -1 && this.screen.currentPage.writer.platformUrl.indexOf(".jar") == -1) {
					return;
				}
				// The app exits only if confirmed was set before scheduling; otherwise the request
				// stays issued and the app keeps running.
				if (!this.confirmed) {
					return;
				}
				Globals.setExiting(true, false);
				this.screen.midlet.destroyApp(true);
				this.screen.midlet.notifyDestroyed();
			} catch (SecurityException e) {
				this.screen.showError(Globals.getText(39));
			} catch (Throwable e) {
				this.screen.showError(e.toString());
			}
			return;
		case 9:
			if (this.screen == null) {
				return;
			}
			PageWriter pageWriter = new PageWriter(this.screen, this.screen.currentPage, null, null, null, false);
			if (this.screen.currentPage != null) {
				this.screen.currentPage.loadingWriter = pageWriter;
			}
			// result stays 0 when no proxyUrl is set or openConnection throws. It becomes 1 when
			// the connection opens and 2 when a stop was requested; 2 ends the task with no alert.
			int result = 0;
			if (Globals.proxyUrl != null) {
				Globals.inPageLoad = true;
				try {
					pageWriter.openConnection("", false, true, Globals.proxyUrl);
					if (pageWriter.stopRequested) {
						result = 2;
					} else {
						result = 1;
					}
				} catch (Throwable e) {
					this.screen.showError(e.toString());
				} finally {
					// Runs in finally, so inPageLoad is cleared and the writer released even when
					// the connection failed.
					Globals.inPageLoad = false;
					pageWriter.releaseResources();
				}
			}
			if (result == 2) {
				return;
			}
			if (result == 1) {
				pageWriter.setStatus(8);
				this.screen.showAlert(null, Globals.getText(101), null, 0);
			} else {
				pageWriter.setStatus(8);
				this.screen.showAlert(null, Globals.format(102, Globals.errorDetail) + pageWriter.formatError(""), null, 0);
			}
			return;
		case 11:
			// Watchdog for one action: startTime holds the page stamp taken at scheduling. A
			// newer action or a -1 reset makes this task obsolete, so it cancels.
			if (this.page.lastActionTime == -1L || this.page.lastActionTime != this.startTime) {
				this.cancel();
				return;
			}
			currentTime = System.currentTimeMillis();
			if (currentTime >= this.page.lastActionTime + Globals.timeoutLimitMs) {
				this.page.lastActionTime = -1L;
				if (this.page != null) {
					this.page.stopLoading(true);
				}
				this.cancel();
				return;
			}
			break;
		case 12:
			this.screen.longPress = true;
			this.screen.setHeld(true);
			return;
		case 13:
			// Run by the hideTask that case 24 schedules; it clears the hint and direction flags
			// and forces a full redraw.
			this.screen.leftDown = false;
			this.screen.hintShown = false;
			this.screen.upDown = false;
			this.screen.currentPage.needsRedraw = true;
			this.screen.repaint();
			return;
		case 14:
			// Cancels itself once it has refilled and shown the menu; while the menu is already
			// current it does nothing and stays scheduled.
			if (this.screen.display.getCurrent() != this.screen.currentMenu) {
				this.cancel();
				this.screen.currentMenu.refill();
				Globals.showScreen(this.screen.currentMenu);
			}
			return;
		case 15:
			// Hides the panel only when no alert is pending and a BaseCanvas is current; otherwise
			// it clears the pending flag and shows the panel.
			if (!Globals.alertPending && this.screen.display.getCurrent() instanceof BaseCanvas) {
				Globals.showPanel(false);
			} else {
				Globals.alertPending = false;
				Globals.showPanel(true);
			}
			return;
		case 16:
			// Reloads on every run while the captured page has autoRefresh on and its URL is not
			// reserved; the first run that fails this check cancels the task.
			if (this.writer != null && this.writer.page != null && this.writer.page.autoRefresh && !this.writer.isReservedUrl()) {
				this.writer.page.reload();
				return;
			}
			this.cancel();
			return;
		case 17:
			if (this.progressStart == -1L) {
				this.cancel();
				return;
			}
			if (this.screen.currentPage.mode == 2) {
				boolean inProgress = false;
				BrowserPage progressPage = null;
				if (Globals.downloadTask != null && Globals.downloadTask.progressView != null && !Globals.downloadTask.progressView.ftpJob && this.progressStart != -1L) {
					if (Globals.downloadTask.stage == 1) {
						Globals.downloadTask.progressView.barTotal = 100L;
						// barValue is elapsed time as a percentage of timeoutLimitMs: with a 30000
						// ms limit the divisor is 300, so 6000 ms elapsed gives 20.
						Globals.downloadTask.progressView.barValue = (System.currentTimeMillis() - this.progressStart) / (Globals.timeoutLimitMs / 100);
					}
					inProgress = true;
					progressPage = Globals.downloadTask.progressView.owner;
				} else if (Globals.ftpClient != null && Globals.ftpClient.progress != null && Globals.ftpClient.progress.ftpJob && this.progressStart != -1L) {
					if (Globals.ftpClient.state == 1) {
						Globals.ftpClient.progress.barTotal = 100L;
						Globals.ftpClient.progress.barValue = (System.currentTimeMillis() - this.progressStart) / (Globals.timeoutLimitMs / 100);
					}
					inProgress = true;
					progressPage = Globals.ftpClient.progress.owner;
				}
				// The progress update and the 30 ms pause happen only when the job's owner page is
				// the page on screen.
				if (inProgress && progressPage != null && progressPage == this.screen.currentPage) {
					this.screen.updateProgress();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e) {
					}
				}
			}
			return;
		case 18:
			try {
				if (this.countedBox != null && this.screen.display.getCurrent() == this.countedBox || this.screen.display.getCurrent() instanceof Alert) {
					// The title shows used and maximum size before the stored title, e.g. "12/160
					// Note". The counter stops only once neither the box nor an Alert is current,
					// and any exception is swallowed.
					this.countedBox.setTitle(String.valueOf(this.countedBox.size()) + '/' + String.valueOf(this.countedBox.getMaxSize()) + ' ' + this.title);
				} else {
					this.cancel();
				}
			} catch (Exception e) {
			}
			return;
		case 19:
			// Sets the current displayable to itself, so the display shows it again.
			this.screen.display.setCurrent(this.screen.display.getCurrent());
			return;
		case 20:
			if (Globals.downloadTask != null && Globals.downloadTask.timeoutClock != -1L) {
				// Each run adds 1000 ms: if timeoutClock starts equal to startTime with a 30000 ms
				// limit, the 30th run trips the timeout. Setting it to -1 first sends any later
				// run to the stop branch.
				Globals.downloadTask.timeoutClock += 1000L;
				if (Globals.downloadTask.timeoutClock >= this.startTime + Globals.timeoutLimitMs) {
					Globals.downloadTask.timeoutClock = -1L;
					try {
						if (Globals.downloadTask != null) {
							Globals.downloadTask.requestStop();
						}
					} catch (Exception e) {
					}
					Globals.ui.showError(Globals.getText(269));
					this.cancel();
				}
			} else {
				// A clock already at -1, or no download at all, stops the ticker and ends this
				// task.
				if (Globals.downloadTask != null) {
					Globals.downloadTask.stopTicker();
				}
				this.cancel();
			}
			return;
		case 21:
			if (Globals.ftpClient != null && Globals.ftpClient.isIdle()) {
				// logout runs once idleSeconds reaches idleLimit, and again on every later tick.
				// The count returns to 0 only when isIdle is false.
				if (++Globals.ftpClient.idleSeconds >= Globals.ftpClient.idleLimit) {
					Globals.ftpClient.logout();
				}
			} else {
				if (Globals.ftpClient != null) {
					Globals.ftpClient.idleSeconds = 0;
				}
				this.cancel();
			}
			return;
		case 22:
			// Same one-second countdown as for downloadTask, applied to ftpClient. On timeout the
			// writer is flagged cancelled before it is stopped and disconnected.
			if (Globals.ftpClient != null && Globals.ftpClient.tickStart != -1L) {
				Globals.ftpClient.tickStart += 1000L;
				if (Globals.ftpClient.tickStart >= this.startTime + Globals.timeoutLimitMs) {
					Globals.ftpClient.tickStart = -1L;
					try {
						if (Globals.ftpClient != null) {
							Globals.ftpClient.cancelled = true;
							Globals.ftpClient.progress.stop();
							Globals.ftpClient.disconnect();
							if (Globals.ftpClient.phase == 21) {
								Globals.ftpClient.finish();
							}
						}
					} catch (Exception e) {
					}
					this.screen.showError(Globals.getText(269));
					this.cancel();
				}
			} else {
				if (Globals.ftpClient != null) {
					Globals.ftpClient.stopWatchdog();
				}
				this.cancel();
			}
			return;
		case 23:
			// Clears the exiting state unless the left soft key is the home button, and only while
			// this screen is shown or no display is set.
			if (this.screen.currentPage.writer.leftSoftKey == null || this.screen.currentPage.writer.leftSoftKey != Globals.homeButton) {
				if (this.screen.display == null || this.screen.display.getCurrent() == this.screen) {
					Globals.setExiting(false, false);
				}
			}
			return;
		case 24:
			// Acts only when no hideTask is pending and the focused item's byte is 76. The task
			// cancels itself either way, so it runs once.
			if (this.screen.hideTask == null && this.screen.currentPage.writer.getByte(this.screen.currentPage.focusedItemIndex) == 76) {
				this.screen.hideTask = new ActionTask(13);
				this.screen.hideTask.focusedIndex = this.screen.currentPage.focusedItemIndex;
				this.screen.hintShown = true;
				this.screen.timer.schedule(this.screen.hideTask, 2500L);
				this.screen.hintTask = null;
				this.screen.currentPage.needsRedraw = true;
				this.screen.repaint();
			}
			this.cancel();
			return;
		case 25:
			// With a tapTarget set, this run only resets its tap count.
			if (this.tapTarget != null) {
				this.tapTarget.tapCount = 0;
				this.tapTarget = null;
			} else {
				// On this internal URL the task returns without cancel, so a periodic schedule
				// keeps running it.
				if (this.screen.currentPage.writer.getUrl().equals(Globals.internalUrl(53265))) {
					return;
				}
				// Otherwise it sets the navigation flags and picks a screen by URL, list type and
				// the focused item's byte; in file or FTP lists, a byte other than 76 shows no
				// screen.
				this.screen.navigating = true;
				this.screen.navigatingBack = true;
				if (this.screen.currentPage.writer.getUrl().equals(Globals.internalUrl(61446))) {
					this.screen.showScreen(295);
				} else if (this.screen.isFtpList() || this.screen.isFileList()) {
					if (this.screen.currentPage.writer.getByte(this.screen.currentPage.focusedItemIndex) == 76) {
						this.screen.showScreen(294);
					}
				} else if (this.screen.currentPage.writer.getByte(this.screen.currentPage.focusedItemIndex) == 76) {
					this.screen.showScreen(288);
				} else {
					this.screen.showScreen(289);
				}
			}
			this.cancel();
			return;
		case 26:
			// closables is not cleared, so a repeated run delivers the same events again.
			for (i = 0; i < this.closables.size(); ++i) {
				Globals.closeQuietly(this.closables.elementAt(i));
			}
			return;
		case 27:
			// Applies the mode pending in Globals at run time, not the one pending at scheduling.
			Globals.applyMode(Globals.pendingMode);
			return;
		default:
			return;
		}
	}
}
