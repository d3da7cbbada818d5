/*
 * Runs the MIDlet lifecycle around one shared canvas held in Globals.ui. The first start loads
 * settings, storage, resources and timers, builds an AppController, then either shows screen 1
 * after a completed restore or queues the canvas with callSerially. Destroy releases the canvas,
 * drops its overlay and history, clears the shared reference and then calls Globals.shutdown.
 */
package app.browser;

import runtime.BaseApp;
import runtime.Dispatcher;
import javax.microedition.lcdui.Alert;

/**
 * MIDlet entry point. One Globals.ui is shared across start, resume and destroy.
 */
public class Browser extends BaseApp {
   public Dispatcher display;
   private boolean paused;

   public Browser() {
      super(18, 1);
   }

   public void startApp() {
      this.display = Dispatcher.getDisplay(this);
      Globals.$initclass();
      if (Globals.ui != null) {
         Globals.$initclass();
         // This check runs before the paused test, so a resume also puts the canvas back when an
         // alert was pending or is still on screen.
         if (Globals.alertPending || this.display.getCurrent() instanceof Alert) {
            Globals.$initclass();
            // The canvas gets the current display before it is repainted and set current,
            // replacing the alert.
            Globals.ui.display = this.display;
            Globals.$initclass();
            Globals.alertPending = false;
            Globals.$initclass();
            Globals.ui.repaint();
            Globals.$initclass();
            this.display.setCurrent(Globals.ui);
         }
      }

      // A resume after pauseApp only clears the flag, so the setup below is not repeated.
      if (this.paused) {
         this.paused = false;
      } else {
         Globals.$initclass();
         if (Globals.needsInit) {
            Globals.$initclass();
            // The flag is cleared first, so a later start never repeats the setup.
            Globals.needsInit = false;
            Globals.loadSettings();
            Globals.initStorage();
            Globals.bindApp(this);
            Globals.initResources();
            Globals.initTimers();
            AppController canvas = new AppController(this);
            Globals.$initclass();
            Globals.ui = canvas;
            Globals.loadCanvasSize();
            Globals.$initclass();
            Globals.alertPending = false;
            AppController.$initclass();
            // When a restore was attempted and succeeded, screen 1 is shown and the callSerially
            // step is skipped.
            if (AppController.restoring) {
               AppController.$initclass();
               if (AppController.restored) {
                  Globals.showScreen(1);
                  return;
               }
            }

            Globals.$initclass();
            this.display.callSerially(Globals.ui);
         }
      }
   }

   public void destroyApp(boolean unconditional) {
      Globals.$initclass();
      if (Globals.ui != null) {
         Globals.$initclass();
         Globals.ui.release();
         Globals.$initclass();
         Globals.ui.overlay = null;
         Globals.$initclass();
         Globals.ui.history = null;
         Globals.$initclass();
         Globals.ui = null;
      }

      Globals.shutdown();
   }

   public void pauseApp() {
      this.paused = true;
   }
}
