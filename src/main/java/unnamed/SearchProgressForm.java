package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class SearchProgressForm extends Form implements CommandListener, Runnable
{
    private Command cancelCommand;
    private MainMidlet midlet;
    private ReaderCanvas searcher;
    private Gauge progressGauge;
    private boolean cancelled;

    SearchProgressForm(MainMidlet midlet2, ReaderCanvas canvas)
    {
        super("Search progress");
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        cancelled = false;
        midlet = midlet2;
        searcher = canvas;
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * current is ignored and the gauge starts at 0. Resetting cancelled keeps an earlier cancel
     * from stopping this search. Earlier form contents are replaced.
     */
    public final void startProgress(int current, int max)
    {
        cancelled = false;
        progressGauge = new Gauge("Progress :", false, max, 0);
        progressGauge.setPreferredSize(getWidth(), 10);
        deleteAll();
        append(progressGauge);
    }

    /**
     * Requires startProgress first, since the gauge is null until then. Gauge clamps values above
     * its maximum.
     */
    public final void setProgress(int current)
    {
        progressGauge.setValue(current);
    }

    /**
     * On success, returns to the reader canvas after refreshing its find commands. Otherwise a
     * warning alert is shown, queued on the event thread behind the showing of this form, so that
     * the alert returns to the reader canvas and not to this form.
     */
    public final void showResult(boolean found)
    {
        if(found)
        {
            searcher.updateFindCommands();
            midlet.getController().showScreen(searcher, null);
        } else
        {
            Display.getDisplay(midlet).callSerially(this);
        }
    }

    public final void run()
    {
        midlet.getController().showScreen(searcher, new Alert("String not found", "String not found", null, AlertType.WARNING));
    }

    /**
     * Cancel only raises a flag for the search to poll through isCancelled. The screen stays
     * unchanged.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == cancelCommand)
            cancelled = true;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
