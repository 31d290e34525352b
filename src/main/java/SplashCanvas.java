/*
 * Shows a splash screen with a centred logo, a version line and a "Loading" caption that becomes
 * "Press any key" once loaded is set from outside. A thread started in the constructor polls every
 * 50 ms. Once loaded, it leaves after a key press or when timeoutMillis has passed since the
 * thread started. It then opens the alternate view if timeoutMillis equals 1000000 and the main
 * view otherwise. If full screen was requested, it stores the size last seen by paint under "x"
 * and "y" plus the profile key; if the thread cannot start, keyPressed does this switch itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

	private Image logoImage = null;
	
	public boolean loaded =false; // set once loading has finished
	private boolean keyPressedFlag = false;  
	
	private Thread loaderThread; 

	private long startTime=0;
	public long timeoutMillis = 3000; 

	private boolean initFailed = false;
	private boolean fullScreenRequested = false;
	private int canvasWidth;
	private int canvasHeight;
	
	public SplashCanvas(){
		// Counts construction steps, so the logged tag "a"+line shows how far the constructor got.
		int line=0;
		try { 

			logoImage = ErrorLog.loadImage(14);

			main.setCurrent(this,null);

			line++;
			try{
				loaderThread = new Thread(this);
				line++;
				startTime= System.currentTimeMillis();
				loaderThread.start();
				line++;
			}
			catch(Exception e) {
				ErrorLog.log("aa",this,e);
				initFailed=true;
			}

			// Full screen is requested only when it is not disabled and the profile setting is 1;
			// fullScreenRequested later decides whether the canvas size is stored.
			if(!main.isFullScreenDisabled()){
				if(main.settings.getInt(main.profileKey)==1) {
					if (!DeviceInfo.isSonyEricsson()) {
						setFullScreenMode(true);
					} else {
						// switched on later from paint()
						main.pendingFullScreen=true;
					}
					fullScreenRequested=true;
				}
			}
		} catch(Exception e) {
			ErrorLog.log("a"+line,this,e);
		}
	}
	
	protected final void paint(Graphics g) {
		try {

			if(main.pendingFullScreen) {
				setFullScreenMode(true);
				main.pendingFullScreen=false;
			}

			main.updateCurrent(this);
			canvasWidth = getWidth();
			canvasHeight = getHeight();

			// white background
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(0x000000);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			g.setFont(font);

			if(logoImage!=null) {
				g.drawImage(logoImage, (canvasWidth-logoImage.getWidth())/2, (canvasHeight-logoImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
			}

			// captions use the small font, positioned by the height of the large one
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			String caption = null;
			if(loaded) {

				caption = main.translator.translate("Press any key");
				g.drawString(caption, canvasWidth/2, canvasHeight-font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			} else {
				caption =  main.translator.translate("Loading");
				g.drawString(caption, canvasWidth/2, canvasHeight-font.getHeight(), Graphics.TOP | Graphics.HCENTER);						
			}

			String s = "Ver. "+main.version+" (build "+main.build+")  ";
			g.drawString(s,2,2, Graphics.LEFT | Graphics.TOP);

		}
		catch(Exception e) {			
			// paint errors are ignored
		}
	}

	protected final void keyPressed(int keyCode) {
		// without the loader thread the key press has to leave the splash screen itself
		if(initFailed && loaded) {
			
			// Same exit as run: a timeout of 1000000 picks the alternate view.
			if(timeoutMillis==1000000) main.getController().showAlternate(0);
			else main.getController().showMain(-1);
			
			if(fullScreenRequested) {
				main.settings.setInt("x"+main.profileKey, canvasWidth);
				main.settings.setInt("y"+main.profileKey, canvasHeight);	
			}
		}
		keyPressedFlag=true;
	}

	public final void run() {
		try{
			boolean repaintPending = true;
			while(true) {
				// leave once loaded and either a key was pressed or the timeout passed
				if(loaded) {
					// The timeout counts from thread start, not from the end of loading. With 3000
					// ms and loading done after 4000 ms, the loop breaks at its first check,
					// before the caption repaint.
					if(keyPressedFlag || System.currentTimeMillis() - startTime >= timeoutMillis) break;
					// Auto start shows the main view at once and sets timeoutMillis to 0 and
					// keyPressedFlag, so the next pass breaks. After the loop, the !main.autoStart
					// test prevents a second showMain, and the zero timeout rules out the
					// alternate view.
					if(loaded && main.autoStart) {
						timeoutMillis=0;
						keyPressedFlag=true;
						main.getController().showMain(-1);
					}	
				}				
				// repaint once to show the "Press any key" caption
				if(loaded && repaintPending) {
					repaintPending = false;					
					repaint();					
				}							
				Thread.sleep(50);
			}
			
			if(timeoutMillis==1000000) main.getController().showAlternate(0);														
			else if(!main.autoStart)main.getController().showMain(-1);	
			if(fullScreenRequested) {
				main.settings.setInt("x"+main.profileKey, canvasWidth);
				main.settings.setInt("y"+main.profileKey, canvasHeight);
			}
			
		} catch(Exception e) {
		} 
	}
}
