import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet {
	private Display d = null;
	private CardGameCanvas loop;
	public final void startApp(){
		// The thread field is null only before the first start, so resuming after a pause does not
		// spawn a second game loop.
		if(loop.thread == null){
		loop.thread = new Thread(loop);
		loop.thread.start();}	
		}
	public final void pauseApp(){
		}
	public final void destroyApp(boolean B){
		notifyDestroyed();
		}
	public EMidlet(){
		d = Display.getDisplay(this);
		loop = new CardGameCanvas(this);
		d.setCurrent(loop);
		}
	}
