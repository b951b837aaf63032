/*
 * Runs the MIDlet lifecycle and a repaint loop for the game screen. The first startApp hands
 * control to a new Game built from this MIDlet, and later startApp calls go to resumeGame.
 * startGame creates the GameScreen, publishes this MIDlet through the static instance, starts a
 * thread running run(), and shows the screen. run() sleeps SLEEP_INTERVAL ms, counts a frame in
 * frame_c and repaints, until destroyApp clears gameThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   static short SLEEP_INTERVAL = 100;
   static int frame_c = 0;
   static GameMIDlet instance;
   GameScreen gameCanvas;
   Thread gameThread;
   public static int flag = 0;

   public GameMIDlet() {
   }

   public void startApp() {
      // flag is 0 only before the first start, so a Game is created once and later calls resume
      // instead.
      if(flag == 0) {
         (new Game(this)).startThread();
         ++flag;
      } else {
         this.resumeGame();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.gameThread = null;
   }

   public static void exitGame() {
      // Clearing gameThread in destroyApp makes run() leave its loop at its next check; instance
      // is set only in startGame, so exitGame needs startGame to have run.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   /**
    * Repaints about every 100 ms until destroyApp clears gameThread; exceptions are ignored so the
    * loop keeps running.
    */
   public void run() {
      while(this.gameThread != null) {
         try {
            ++frame_c;
            Thread.sleep(SLEEP_INTERVAL);
            this.gameCanvas.repaint();
         } catch (Exception e) {
            ;
         }
      }
   }

   public void startGame() {
      this.gameCanvas = new GameScreen();
      // instance is set before the repaint thread starts so that exitGame can reach this MIDlet
      // from static code.
      instance = this;
      this.gameThread = new Thread(this);
      this.gameThread.start();
      Display.getDisplay(this).setCurrent(this.gameCanvas);
   }

   public void resumeGame() {
   }

   public void onStart() {
      this.startGame();
   }

   public void onResume() {
      this.resumeGame();
   }
}
