/*
 * Runs the game's MIDlet lifecycle. The first startApp initializes the engine and shows and starts
 * a new GameScreen. It then configures Launcher and ScreenLayout with the soft-key codes and a
 * flag for a screen wider than tall. Later starts after a pause only re-show the same canvas.
 * pauseApp asks the screen to hide and clears started, so the next startApp takes the resume path.
 * showError shows an alert that stays up until dismissed, and commandAction then destroys the app;
 * code 0 exits at once.
 */
package cynolia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameScreen;
import unnamed.Launcher;
import unnamed.MainCanvas;
import unnamed.ScreenLayout;

public class CTMIDlet extends MIDlet implements CommandListener
{
    private Display display;
    private GameScreen canvas;
    /**
     * Set by startApp and cleared by pauseApp, so repeated startApp calls without a pause do
     * nothing.
     */
    private boolean started;
    /**
     * Appended to the alert text by showError, so callers can set it before reporting an error.
     */
    public String errorMessage;
    public Alert alert;

    public CTMIDlet()
    {
        errorMessage = "no error string set";
    }

    public void startApp()
    {
        if(!started)
        {
            // Display is null only before the first start, so engine and canvas setup happens
            // once; a later start reuses the existing canvas.
            if(display == null)
            {
                Engine.init();
                display = Display.getDisplay(this);
                canvas = new GameScreen(this, display);
                display.setCurrent(canvas);
                canvas.start();
                // -6, -7, -5: left soft key, right soft key, select key
                Launcher.init(this, canvas, -6, -7, -5, GameScreen.getScreenWidth() > GameScreen.getScreenHeight(), false, 50);
                // Receives the same key codes and the same width-greater-than-height flag as
                // Launcher.
                ScreenLayout.init(this, -6, -7, -5, GameScreen.getScreenWidth() > GameScreen.getScreenHeight(), false, 50, 320, 240);
                MainCanvas.setMessage("http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID");
            } else
            if(canvas != null)
            {
                display = Display.getDisplay(this);
                display.setCurrent(canvas);
                GameScreen.requestShow();
            }
            started = true;
        }
    }

    public void pauseApp()
    {
        if(canvas != null)
        {
            GameScreen.requestHide();
        }
        started = false;
    }

    public void destroyApp(boolean flag)
    {
        if(canvas != null)
        {
            GameScreen.stop();
            canvas = null;
        }
        notifyDestroyed();
    }

    public final void showError(int code)
    {
        if(code != 0)
        {
            alert = new Alert((new StringBuffer()).append("Error (").append(code).append(")").toString(), (new StringBuffer()).append("Reboot your handset then restart the game. Error:").append(code).append(" ").append(errorMessage).toString(), null, AlertType.ERROR);
            // With no timeout the alert stays until the user dismisses it, which reaches
            // commandAction and ends the app.
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(this);
            display.setCurrent(alert);
        } else
        {
            // Code 0 means no error, so the app exits without showing anything.
            destroyApp(false);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Only dismissing the error alert ends the app; any other command is ignored.
        if(displayable == alert && command == Alert.DISMISS_COMMAND)
        {
            destroyApp(false);
        }
    }
}
