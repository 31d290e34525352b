/*
 * Draws its own pop-up command menu on the canvas when main.menuKeyCode is non-zero and the
 * profile setting is 1, instead of leaving commands to the system. Commands sit in a Vector kept
 * in ascending priority, with a separator of priority 0x10000 at the end. paint lays the menu out
 * from that list, handleKey moves the selection and returns the chosen Command, and
 * handlePointerAt turns touches into the same key actions. paint draws through the Oriented
 * helpers, which map an upright logical layout onto a screen turned by setOrientation.
 * showMultiCamView swaps in a temporary list that is put back after a command fires or after a
 * later menu toggle.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommandMenuCanvas extends Canvas {
	
	public boolean menuEnabled = false; // commands are drawn by this canvas instead of the system
	public boolean menuOpen = false;  // whether the drawn menu is showing
	private boolean initialized = false; // set after the first menu key toggle
	/**
	 * Menu entries in ascending priority; paint and handleKey treat the last element as the
	 * separator, which its priority of 0x10000 keeps at the end.
	 */
	private Vector commands;
	/**
	 * Holds the regular list while the multi-cam list is shown; non-null means a restore is still
	 * pending.
	 */
	private Vector savedCommands=null;
	/**
	 * The value -1 marks the layout as stale, so the next open paint remeasures every label,
	 * resets the selection and recomputes visibleRows.
	 */
	private int maxLabelWidth;
	private int rowHeight;
	/**
	 * Logical, upright sizes: when the screen is turned, viewWidth is the physical height and
	 * viewHeight the physical width.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Relative to firstRow; the command index is firstRow + selectedRow, wrapped once by
	 * subtracting commands.size().
	 */
	private int selectedRow;
	private int visibleRows;
	private int firstRow;
	private int padding = 10;
	private int orientation;
	private Font menuFont;
	public boolean useFullScreenLayout=false;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private int menuHeight;
	/**
	 * Rotated label images keyed by the label text followed by the decimal colour value.
	 */
	private Hashtable imageCache = new Hashtable();

	public CommandMenuCanvas() {
			
		menuEnabled = false;
		// see if device has some kind of menu key
		if(main.menuKeyCode!=0) {		
			
			if(main.settings.getInt(main.profileKey)==1){
				menuEnabled=true;
			}
		}		
		
		if(menuEnabled) { 
			
			menuOpen = false; // Initial state of menus
			// These are set to -1 and recalculated in paint()
			maxLabelWidth=-1;
			
			if(DeviceInfo.isSonyEricsson()) {
				useFullScreenLayout=true;	
			} else {
				setFullScreenMode(true);
			}
			
			commands = new Vector();
			
            // Insert a separator line
			addMenuCommand(null, "-", Command.ITEM, 0x10000);
			
			menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);				
			
			if(main.settings.getInt("fontse")==1) {
				menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}			
			
			rowHeight = menuFont.getHeight()+1;			
		}
		
		// Upright size; setOrientation and paint swap the two for a turned screen.
		viewWidth =  getWidth();
		viewHeight =  getHeight();
	}

	/**
	 * Orientation 0 is upright; any other value swaps width and height, and the draw helpers treat
	 * 1 as one rotation and every other non-zero value as the opposite one.
	 */
	public final void setOrientation(int orientationId) {
		orientation = orientationId;			

		if(orientation==0) {
			viewWidth =  getWidth();
			viewHeight =  getHeight();	

		} else {
			// the screen is turned, so width and height swap
			viewWidth =  getHeight();
			viewHeight =  getWidth();

		}						
	}
	
	/**
	 * Toggles the menu and replaces the list with a title entry (id 1000), four camera entries
	 * (ids 1001 to 1004) and a separator, keeping the current list in savedCommands. Clearing
	 * initialized makes the next toggle key skip the restore, so the camera list survives that
	 * toggle; the saved list returns when a command fires or on a later toggle.
	 */
	public final void showMultiCamView(int selected) {
		menuOpen = !menuOpen;

		savedCommands=commands;
		commands = new Vector();	
		
		initialized=false;
		maxLabelWidth=-1;
		
		int id = 1000;
		addMenuCommand(null, main.translator.translate("Multi-cam view"), Command.ITEM, 1000);
		for(int i=1;i<=4;i++) {
			id=id+1;
			addMenuCommand(null, main.translator.translate("Camera")+" "+i , Command.ITEM, id);
		}

		// Insert a separator line
		addMenuCommand(null, "-", Command.ITEM, 0x10000);				
		
		repaint();			
	}

	/**
	 * Maps a logical rectangle onto the turned screen by swapping axes. Example for orientation 1
	 * with viewHeight 240: x 10, y 20, width 100, height 30 becomes physical x 240-20-30 = 190, y
	 * 10, width 30, height 100. Orientation 2 mirrors along the other axis using viewWidth.
	 */
	public final void fillRectOriented(Graphics g, int x, int y, int width, int height) {
		if(orientation == 0) {
			g.fillRect(x, y, width, height);
		} else if(orientation == 1) {
			g.fillRect(viewHeight-y-height, x, height, width);
		} else {
			g.fillRect(y, viewWidth-x-width, height, width);
		}
	}	

	/**
	 * Same mapping as fillRectOriented, with one subtracted because a line endpoint names a pixel
	 * while the rectangle formula uses its exclusive far edge.
	 */
	private void drawLineOriented(Graphics g, int x1, int y1, int x2, int y2) {
		if(orientation == 0) {
			g.drawLine(x1, y1, x2, y2);
		} else if(orientation == 1) {
			g.drawLine(viewHeight-y1-1, x1, viewHeight-y2-1, x2);
		} else {			
			g.drawLine(y1, viewWidth-x1-1, y2, viewWidth-x2-1);
		}

	}

	/**
	 * Upright text is centred on x with its top at y. Turned text is rendered once into an
	 * offscreen image, rotated with a Sprite transform and cached for later paints.
	 */
	public final void drawStringOriented(Graphics g, String string, int x, int y) {

		if(orientation == 0) {	
			g.drawString(string, x, y, Graphics.HCENTER | Graphics.TOP);
		} else {

			Image img = (Image)imageCache.get(string+g.getColor());

			if(img==null) {

				// This also replaces menuFont with the Graphics font; handleKey reloads menuFont
				// on every toggle.
				menuFont = g.getFont();

				int w = menuFont.stringWidth(string);
				int h = menuFont.getHeight();

				Image img2 = Image.createImage(w, h);
				Graphics g2 = img2.getGraphics();

				// The background contrasts with the text colour, white for black text and black
				// otherwise, and fills the whole opaque image behind the label.
				if(g.getColor()==0x000000) {
					g2.setColor(0xffffff);
				} else {
					g2.setColor(0x000000);
				}


				g2.fillRect(0, 0, w, h);
				g2.setColor(g.getColor());
				g2.setFont(menuFont);
				g2.drawString(string, 0, 0, 0);				

				if(orientation==1) {
					// rotate 90 degrees
					img = Image.createImage(img2, 0, 0, w, h, Sprite.TRANS_ROT90);
				} else {
					// rotate 270 degrees
					img = Image.createImage(img2, 0, 0, w, h, Sprite.TRANS_ROT270);
				}

				// cached by text and colour
				imageCache.put(string+g.getColor(), img);		
			}

			if(orientation ==1) {
				// After rotation the image is h wide and w tall, so subtracting half its height
				// centres the label on x, matching the HCENTER anchor of the upright case.
				g.drawImage(img, viewHeight-y-img.getWidth(), x-img.getHeight()/2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(img, y, viewWidth-x-img.getHeight()/2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Recomputes the logical size on every call. If the menu is open, it draws a white centred box
	 * with a double frame. It then draws the visible rows from firstRow, wrapping to 0, with the
	 * selected row inverted and scroll arrows when needed. Exceptions are logged, not rethrown.
	 */
	protected void paint( Graphics g ) {				
		try {

			if(orientation==0) {		
				viewWidth =  getWidth();
				viewHeight =  getHeight();
			} else {
				viewWidth =  getHeight();
				viewHeight =  getWidth();
			}

			// Default to first menu choice				
			if(menuEnabled && !menuOpen) {
				selectedRow=0;
				firstRow=0;
			}

			if(menuEnabled && menuOpen) {		
				boolean drawPartialBorders = false;

				g.setFont(menuFont);
				if(maxLabelWidth == -1) {
					selectedRow = 0;
					firstRow = 0;
					for(int i=0;i<commands.size();i++) {
						// Every label is measured, the separator "-" included.
						int w = menuFont.stringWidth(((Command)commands.elementAt(i)).getLabel());
						if(w> maxLabelWidth) {
							maxLabelWidth = w;
						}
					}
					// Example: viewHeight 320, padding 10 and rowHeight 17 give 300/17 = 17 rows.
					// With five commands plus the separator, the cap cuts this to 5, so the
					// separator only shows once the list is scrolled and wraps.
					visibleRows = (viewHeight - padding*2)/rowHeight;
					if(visibleRows>commands.size()-1) visibleRows = commands.size()-1;
				}
				menuHeight = visibleRows*rowHeight + padding*2;
				if(menuHeight> viewHeight) menuHeight = viewHeight;
				menuWidth = maxLabelWidth + padding*4;
				int padding2 = padding;
				// Narrow screens try three fallbacks: extra width 2*padding with the highlight
				// inset halved, then extra width padding with inset padding/4 (10/4 = 2), then the
				// full width without side borders. Example: label 200 and viewWidth 230: 240 is
				// too wide but 220 fits, so menuWidth 220 and padding2 5.
				if(menuWidth> viewWidth) {											   
					// shrink the padding before using the full width
					if(maxLabelWidth + padding*2 <= viewWidth) {
						menuWidth = maxLabelWidth + padding*2;
						padding2= padding2/2;							
					} else if(maxLabelWidth <= viewWidth) {
						menuWidth = maxLabelWidth + padding;											
						padding2= padding2/4;
					} else {										
						menuWidth = viewWidth;											// in case too big	
						drawPartialBorders  = true;						
					}
				}				

				menuX = (viewWidth-menuWidth) / 2;
				menuY = (viewHeight-menuHeight) / 2;

				g.setColor(0xffffff);    // White
				fillRectOriented(g, menuX, menuY, menuWidth, menuHeight);    // Background
				g.setColor(0x000000);    // Black
				// Text starts one pixel below the top padding, so the highlight drawn from y-1
				// stays inside it.
				int y = menuY+padding+1;										
				int index = firstRow;
				for(int i=0;i<visibleRows;i++) {
					if(i == selectedRow) {
						g.setColor(0x000000);
						if(drawPartialBorders==false) fillRectOriented(g, menuX+padding2, y-1, menuWidth-(padding2*2), rowHeight+1);
						else fillRectOriented(g, 0, y-1, menuWidth, rowHeight+1);
						g.setColor(0xffffff);
					}
					if(index!=commands.size()-1) {
						// The x argument is the screen centre because drawStringOriented centres
						// text horizontally.
						drawStringOriented(g,((Command)commands.elementAt(index)).getLabel(), viewWidth/2, y);
					} else {
						// the last command is the separator
						drawLineOriented(g, menuX+(padding*2)+1, y+rowHeight/2-1,  menuX+menuWidth-(padding*2)-1,  y+rowHeight/2-1);
						// The separator is three stacked lines, the middle one a pixel longer at
						// each end.
						drawLineOriented(g, menuX+(padding*2), y+rowHeight/2,  menuX+menuWidth-(padding*2),  y+rowHeight/2);
						drawLineOriented(g, menuX+(padding*2)+1, y+rowHeight/2+1,  menuX+menuWidth-(padding*2)-1,  y+rowHeight/2+1);
					}
					if(i == selectedRow) g.setColor(0x000000);
					y+=rowHeight;
					index++;
					// Wrapping lets the rows scroll cyclically through the list.
					if(index>=commands.size()) index=0;
				}			
				
				// Double frame: an outer line on the edge and an inner one 3 pixels in; side lines
				// are left out when the menu fills the whole width.
				drawLineOriented(g, menuX, menuY, menuX+menuWidth, menuY); // top
				drawLineOriented(g, menuX, menuY+menuHeight, menuX+menuWidth, menuY+menuHeight); // bottom
				drawLineOriented(g, menuX+3, menuY+3, menuX+menuWidth-3, menuY+3); // top
				drawLineOriented(g, menuX+3, menuY+menuHeight-3, menuX+menuWidth-3, menuY+menuHeight-3); // bottom

				if(drawPartialBorders==false) {
					drawLineOriented(g, menuX, menuY, menuX, menuY+menuHeight); // left
					drawLineOriented(g, menuX+menuWidth, menuY, menuX+menuWidth, menuY+menuHeight); // right
					drawLineOriented(g, menuX+3, menuY+3, menuX+3, menuY+menuHeight-3); // left
					drawLineOriented(g, menuX+menuWidth-3, menuY+3, menuX+menuWidth-3, menuY+menuHeight-3);// right
				}

				// scroll arrows when not all commands fit
				if(visibleRows<commands.size()-1 || (visibleRows==commands.size()-1 && firstRow!=0)) {	
					for(int i=0;i<4;i++) {
						drawLineOriented(g, viewWidth / 2 - i, menuY + 5 + i, viewWidth / 2 + i, menuY + 5 + i);
					}

					for(int i=0;i<4;i++) {
						drawLineOriented(g, viewWidth / 2 - i, menuY + menuHeight - 5-i, viewWidth / 2 + i, menuY + menuHeight - 5-i);
					}										

				}
			}

		}
		catch(Exception e) {
			ErrorLog.log("mp", this, e);
		}
	}
	
	/**
	 * Inserts before the first entry whose priority is not lower, so ties go in front of existing
	 * equal entries. Example: priorities 1, 5, 0x10000 and a new 5 land at index 1, giving 1, 5
	 * (new), 5, 0x10000. In menu mode the displayable argument is dropped; the created command is
	 * returned in both modes.
	 */
	public final Command addMenuCommand(Displayable displayable, String s, int type, int priority) {		
		if(menuEnabled) displayable=null;
		Command  newCommand = ErrorLog.createCommand(displayable, s, type, priority);
		if(menuEnabled) {
			// keep the list ordered by priority
			int i=0;
			while (i<commands.size() && ((Command)commands.elementAt(i)).getPriority() < priority) {
				i++;
			}
			commands.insertElementAt(newCommand, i);
			maxLabelWidth=-1; // recalculate it in case there is a wider label
		}
		return newCommand;
	}

	/**
	 * Null is ignored. In menu mode the first equal element is removed from the list; otherwise
	 * the command is removed from the system set through Canvas.removeCommand.
	 */
	public final void removeMenuCommand(Command command) {
		if(command!=null) {
			if(menuEnabled) {
				commands.removeElement(command);
				maxLabelWidth=-1; // recalculate it in case there is a wider label
			} else {
				removeCommand(command);
			}
		}

		}

	// Manages moving around command menu
	public final Command handleKey(int keyCode) {
		
		if(	27==keyCode ||
			KEY_NUM5==keyCode ||
			(main.menuKeyCode!=0 && main.menuKeyCode==keyCode)) { // menu keys toggle the menu
				
			// Reloaded here because drawStringOriented may have replaced menuFont with the
			// Graphics font.
			menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);				
			
			if(main.settings.getInt("fontse")==1) {
				menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}	
			
			menuOpen = !menuOpen;
			repaint();
			
			// A saved list is restored only once initialized is set; showMultiCamView clears it,
			// so the toggle right after it leaves the camera list in place. Setting maxLabelWidth
			// to -1 forces a fresh layout.
			if(savedCommands!=null && initialized) {
				commands = savedCommands;

				viewWidth=0;

				maxLabelWidth=-1;

				savedCommands=null;
			}	
			
			initialized=true;

			return null;
		}
		
		// With the menu closed, every other key is ignored.
		if(!menuOpen) return null;

		boolean fire = false;//true if should fire command
		if(main.getSelectKeyCode()!=0 && main.getSelectKeyCode()==keyCode) {
			fire = true;
		}

		int action=0;
		try {
			// The application key mapping wins. Only unmapped keys fall back to game actions,
			// which are remapped per orientation to follow the turned layout. A failing mapping
			// returns null.
			if((action=main.mapKeyToAction(keyCode))==0) {
				action=getGameAction(keyCode);
				if(orientation==1) {
					switch(action) {
						case UP:action=LEFT;break;
						case LEFT:action=DOWN;break;										
						case RIGHT:action=UP;break;
						case DOWN:action=RIGHT;break;
						default:;
					}
				}										
				if(orientation==2) {
					switch(action) {
						case UP:action=RIGHT;break;
						case LEFT:action=UP;break;										
						case RIGHT:action=DOWN;break;
						case DOWN:action=LEFT;break;
						default:;
					}
				}
			}

		}
		catch(Exception e) {
			return null;
		}
		// The 2, 4, 6 and 8 keys override any mapping and are never rotated.
		switch (keyCode) {
			case Canvas.KEY_NUM4: action = LEFT; break;
			case Canvas.KEY_NUM2: action = UP; break;
			case Canvas.KEY_NUM6: action = RIGHT; break;
			case Canvas.KEY_NUM8: action = DOWN; break;
			default: ;
		}
		
		switch (action) {
			case Canvas.DOWN:
				// Steps down, scrolling firstRow once the last visible row is passed and wrapping
				// firstRow at the list size. The loop repeats while it lands on the separator, and
				// a one-entry list stops at once. Example: six entries, five rows, firstRow 0,
				// selectedRow 4: the first pass gives firstRow 1 and index 5 (separator), the
				// second gives firstRow 2 and index 6-6 = 0.
				do {
					selectedRow += 1;
					if (selectedRow >= visibleRows) {
						selectedRow = visibleRows - 1;
						firstRow += 1;
					}
					if (firstRow >= commands.size()) firstRow = 0;
					int index = firstRow + selectedRow;
					if(index>=commands.size()) index = index - commands.size();
					
					//ignore separators
					if(index != commands.size()-1 || commands.size()<=1)break;
					
				} while(true);
				break;
			case Canvas.UP:
				// Scrolls back and, from firstRow 0, jumps to size-2, the last real command.
				// Example: six entries, firstRow 0, selectedRow 0 gives firstRow 4 and index 4.
				do {
					selectedRow -= 1;
					if (selectedRow < 0) {
						selectedRow = 0;
						if (firstRow != 0) firstRow -= 1;
						else firstRow = commands.size()-2;
					}					
					int index = firstRow + selectedRow;
					if(index>=commands.size()) index = index - commands.size();
					//ignore separators
					if(index != commands.size()-1  || commands.size()<=1) break;
					
				} while(true);
				break;
			// LEFT and RIGHT choose the selected command, like the select key.
			case Canvas.LEFT:				
				fire = true;
				break;
			case Canvas.RIGHT:				
				fire = true;
				break;
			default: ;
		}
		repaint();
		if(fire) {
			// The command is read before any saved list is swapped back, so it comes from the list
			// that was on screen.
			int index = firstRow + selectedRow;
			if(index>=commands.size()) index = index - commands.size();
			menuOpen=false;
			Command c = (Command) (commands.elementAt(index));
			
			if(savedCommands!=null) {
				commands = savedCommands;
				viewWidth=0;
				maxLabelWidth=-1;
				savedCommands=null;
			}
			
			
			return c;
		}
		return null;
	}
	
	/**
	 * Maps a touch to logical coordinates, then hit-tests bands inside the horizontal padding. The
	 * band just above the first row scrolls up through handleKey(KEY_NUM2), the band below the
	 * last scrolls down with KEY_NUM8, and a hit anywhere else toggles the menu with KEY_NUM5;
	 * each of these returns false. Only a hit on a visible row sets selectedRow and returns true;
	 * nothing is fired here.
	 */
	public final boolean handlePointerAt(int x, int y) {
		// Transform to 0-degree orientation so calculations remain consistent
		if(orientation != 0) {
			int temp = x;
			if(orientation == 1) {
				x = y;
				y = viewHeight - temp;
			} else {
				x = y;
				y = temp;
			}
		}

		int idx=0;
		// Example: menuY 50, padding 10, rowHeight 17: the scroll-up band covers y 43 to 60 and
		// row 0 covers 60 to 77. Bands overlap by one pixel, and the earlier test wins.
		int rowY = menuY+padding+1;
		rowY -= rowHeight;
		
		// the row above the first visible row scrolls up
		if(x>=menuX+padding && y >= rowY-1 &&
			x < menuX+menuWidth-padding && y < rowY+rowHeight) {
			handleKey(KEY_NUM2);
			return false;
		} else {
			rowY+=rowHeight;
		}
		
		for(int row=0;row<visibleRows;row++) {
			if(x>=menuX+padding && y >= rowY-1 &&
				x < menuX+menuWidth-padding && y < rowY+rowHeight) {
				break;
			}
			rowY+=rowHeight;
			idx++;
		}
		
		if(idx==visibleRows) {
			if(x>=menuX+padding && y >= rowY-1 &&
				x < menuX+menuWidth-padding && y < rowY+rowHeight) {
				// the row below the last visible row scrolls down
				handleKey(KEY_NUM8);
				return false;
			} else {
				// outside the rows: toggle the menu
				handleKey(KEY_NUM5);
				return false;
			}
		}

		selectedRow = idx;
		return true;
	}

}
