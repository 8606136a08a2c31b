/*
 * Entry point that shows a CardGameCanvas from the constructor, then runs that canvas on its own
 * thread once startApp is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet {
	private Display display = null;
	private CardGameCanvas loop;
	public final void startApp(){
		// The null check keeps a later resume from starting a second thread.
		if(loop.thread == null){
		loop.thread = new Thread(loop);
		loop.thread.start();}	
		}
	public final void pauseApp(){
		}
	public final void destroyApp(boolean unconditional){
		notifyDestroyed();
		}
	public EMidlet(){
		display = Display.getDisplay(this);
		loop = new CardGameCanvas(this);
		display.setCurrent(loop);
		}
	}
