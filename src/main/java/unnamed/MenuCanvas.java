/*
 * Runs the game's front end on a full-screen canvas: a background thread shows timed splash
 * images, then key presses drive a state machine of menu, settings, level-choice and scrolling
 * text screens. The state field selects what paint draws, which soft-key labels appear and how
 * keys are handled; enterScreen must be called after each state change to reset the selection and
 * rebuild the list or text. Progress (best score and highest unlocked level) lives in a single
 * record-store record that is read at construction and rewritten by saveProgress. Choosing a level
 * hands control to the engine canvas held by the midlet.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import com.talbevan.euroman.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements Runnable {
private boolean active=true;

public GameMidlet midlet;
private Image image;
	
// 0 while the splash screens are shown
private int state=0;
private final String recordName="euromandb";
/**
 * Sound, vibration and light flags, in the order of the first three settings rows;
 * updateOptionLabels relies on that order.
 */
public boolean[] options=new boolean[3];
public int highscore=0,maxLevel=0;
public Thread thread;

// screen states; LEVEL_LIST is the index of the level list in menuItems
private final static int MAIN_MENU=1, OPTIONS_MENU=2, LEVEL_LIST=2, INSTRUCTIONS_SCREEN=3, HIGHSCORE_SCREEN=4, LEVELS_MENU=5;
/**
 * Row 0 is the main menu, row 1 the settings and row 2 the level list that enterScreen fills in;
 * menuIndex picks the row that paint and scrolling use.
 */
private String[][] menuItems={{"Start game","Settings","Instructions","Highscore","Exit"},{"Sounds On","Vibration On","Illumination On","Back"},{}};

/**
 * Left and right soft-key labels for each state, indexed by state-1, so state 5 (level choice)
 * uses the fifth pair; a null entry hides that key.
 */
private final String[][] softKeys={{null,"Select"},{"Back","Select"},{null,"Back"},{null,"Back"},{"Back","Select"}};

private int menuIndex=0;

private final int panelX=30, panelY=40, panelWidth=getWidth()-60,  panelHeight=getHeight()-120-10;
private final int itemX=32, itemY=42, itemWidth=panelWidth-4, listHeight=panelHeight-3, rowHeight=15, panelBGColor=0xFFFCE9, panelBorderColor=0x80, listBGColor=0, highlightBGColor=0xBBBBBB;
private final Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
/**
 * visibleRows is how many rowHeight rows fit in the list area; scrollTop is the first row shown.
 */
private int scrollTop=0, selected=0, visibleRows=listHeight/rowHeight;
/**
 * Vertical pixel offset of the wrapped text, 0 or negative as the text scrolls up.
 */
private int textScroll=0;
private Vector lines=null;

	public MenuCanvas(GameMidlet mdlt) {
		midlet=mdlt;
		options[0]=true;
		options[1]=true;
		options[2]=true;
		try {
			image = Image.createImage("/img/logo.png");
		}
		catch (Exception e) {
			System.out.println(e);
		}
		loadProgress();
		thread=new Thread(this);
      thread.start();
	}

	/**
	 * Splits txt into lines that fit itemWidth in the menu font and stores them in lines.
	 * tmpString_1 holds the current line and tmpString_2 the word being read. A space or
	 * punctuation mark ends the word, which joins the line with its delimiter if it still fits;
	 * otherwise the line is flushed and the word starts the next one. A newline flushes both, so
	 * two newlines in a row give an empty line.
	 */
	private void wrapText(String txt) {
			int maxWidth=itemWidth, i;
			String tmpString_1="", tmpString_2="", breaker="";
			char tmpChar;
			lines=null;
			lines=new Vector();
		
		for (i=0; i<txt.length(); i++) {
			tmpChar=txt.charAt(i);
			if (tmpChar=='\n') {
				// When they are too wide together, the pending word goes on a line of its own; a
				// single word wider than the area is never broken.
				if (font.stringWidth(tmpString_1+tmpString_2)>maxWidth) {
					lines.addElement(tmpString_1);
					lines.addElement(tmpString_2);
				}
				else {
					lines.addElement(tmpString_1+tmpString_2);
				}
				tmpString_1="";
				tmpString_2="";
			}
			else if (tmpChar==' '||tmpChar==','||tmpChar==';'||tmpChar=='!'||tmpChar=='?'||tmpChar=='/') {
				breaker=tmpString_2+tmpChar;
				if (font.stringWidth(tmpString_1+breaker)<=maxWidth) {
					tmpString_1+=breaker;
				}
				else {
					lines.addElement(tmpString_1);
					tmpString_1=breaker;
					
				}
				tmpString_2="";
			}
			else {
				tmpString_2+=tmpChar;
			}
		}
		// Flushes whatever remains after the last character, using the same split as a newline.
		if (font.stringWidth(tmpString_1+tmpString_2)<=maxWidth) {
			lines.addElement(tmpString_1+tmpString_2);
		}
		else {
			lines.addElement(tmpString_1); lines.addElement(tmpString_2);
		}
	}
	
	// record layout: highscore as two bytes (high, low), then the highest unlocked level
	public void loadProgress() {
		// Any failure leaves the defaults of zero.
		try {
			RecordStore rs=RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords()>0) {
				// Reads only the first record, since saveProgress keeps exactly one. The & 0xff
				// turns the signed bytes back into 0..255, so stored bytes 1 and 44 give 1*256+44
				// = 300.
				byte readBytes[]=rs.enumerateRecords(null, null, false).nextRecord();
				highscore=(readBytes[0]&0xff)*256+(readBytes[1]&0xff);
				maxLevel=readBytes[2];
				readBytes=null;
			}
			rs.closeRecordStore();
			rs=null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stores only when score beats highscore or nextLevel passes maxLevel, keeping the larger of
	 * each. The store is deleted and recreated so that it holds a single three-byte record; a
	 * failed delete, such as when no store exists yet, is ignored. For a score of 300 the bytes
	 * are 300/256 = 1 and 300%256 = 44.
	 */
	public void saveProgress(int score, int nextLevel) {
		if (score>highscore || nextLevel>maxLevel) {
			if (score>highscore) highscore=score; if (nextLevel>maxLevel) maxLevel=nextLevel;
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception e) {}
			try {
				RecordStore rs=RecordStore.openRecordStore(recordName, true);
				byte[] writeBytes={(byte) (highscore/256),(byte) (highscore%256),(byte) maxLevel};
				rs.addRecord(writeBytes, 0, 3);
				rs.closeRecordStore();
				rs=null;
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns from the game to the main menu with the selection reset.
	 */
	public void show() {
		active=true; state=MAIN_MENU; enterScreen(); midlet.display.setCurrent(this);
	}
	
	/**
	 * When an image is loaded it is drawn first, centered on white, so the last splash image stays
	 * behind the menu panel; while state is 0 only that image shows.
	 */
	public void paint(Graphics g) {
		if (image!=null) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(image, (getWidth()-image.getWidth()) / 2, (getHeight()-image.getHeight()) / 2, 0);

		}
		
		if (state==0 || !active) return;
		
    g.setColor(panelBGColor);
    g.fillRect(panelX, panelY, panelWidth, panelHeight);

		g.setColor(0x000000);
		g.drawRect(panelX, panelY, panelWidth, panelHeight);
		
		g.setFont(font);
		
		if (state==MAIN_MENU || state==OPTIONS_MENU || state==LEVELS_MENU) {
				// Draws visibleRows rows starting at scrollTop and skips indexes past the end of
				// the list; the selected row gets a grey bar, and the text is centered vertically
				// in its rowHeight slot.
				for (int i=scrollTop; i<scrollTop+visibleRows; i++) {
					if (menuItems[menuIndex].length>i) {
					if (selected==i) {
						g.setColor(highlightBGColor);
						g.fillRect(itemX, itemY+rowHeight*(i-scrollTop), itemWidth, rowHeight);
						g.setColor(listBGColor);
					}
					else g.setColor(listBGColor);
					g.drawString(menuItems[menuIndex][i], itemX+1, itemY+rowHeight*(i-scrollTop)+(rowHeight-font.getHeight())/2, Graphics.TOP | Graphics.LEFT);
				}
				}
		}
		else if (state==INSTRUCTIONS_SCREEN || state==HIGHSCORE_SCREEN) {
			// Clips to the list area so that lines scrolled partly out of it are cut off.
			g.setClip(itemX, itemY, itemWidth, listHeight);
			g.setColor(listBGColor);

			if (lines!=null) {
			for (int i=0; i<lines.size(); i++) {
				// Each line takes the font height plus 2 pixels. Lines whose bottom is still above
				// the area are skipped, and drawing stops at the first line whose top reaches
				// listHeight.
				if (textScroll+((i+1)*(font.getHeight()+2))>=0) {
				if (textScroll+(i*(font.getHeight()+2))>=listHeight) break;
				g.drawString((String) lines.elementAt(i), itemX+1, itemY+textScroll+i*(font.getHeight()+2), Graphics.TOP | Graphics.LEFT);
				}
			}
			}
		}
		
		// Resets the clip so the soft-key labels at the bottom of the screen can be drawn.
		g.setClip(0, 0, getWidth(), getHeight());
		// The left label sits in a grey box at the bottom-left corner and the right one at the
		// bottom-right, each box sized to its text.
		if (softKeys[state-1][0]!=null) {
			g.setColor(0xcccccc);
			g.fillRect(0, getHeight()-font.getHeight()-2, 1+font.stringWidth(softKeys[state-1][0])+3, font.getHeight()+2);
			g.setColor(0x000000);
			g.drawRect(-1, getHeight()-font.getHeight()-2, 1+font.stringWidth(softKeys[state-1][0])+4, font.getHeight()+3);
			g.drawString(softKeys[state-1][0], 1, getHeight()-font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (softKeys[state-1][1]!=null) {
			g.setColor(0xcccccc);
			g.fillRect(getWidth()-font.stringWidth(softKeys[state-1][1])-4, getHeight()-font.getHeight()-2, 1+font.stringWidth(softKeys[state-1][1])+3, font.getHeight()+2);
			g.setColor(0x000000);
			g.drawRect(getWidth()-font.stringWidth(softKeys[state-1][1])-4, getHeight()-font.getHeight()-2, 1+font.stringWidth(softKeys[state-1][1])+4, font.getHeight()+3);
			g.drawString(softKeys[state-1][1], getWidth()-font.stringWidth(softKeys[state-1][1])-1, getHeight()-font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Rewrites the first three settings labels from options, keeping the text before the first
	 * space: "Sounds On" with options[0] false becomes "Sounds Off".
	 */
	public void updateOptionLabels() {
		String tmpString;
		for (int i=0; i<options.length; i++) {
			tmpString=menuItems[1][i].substring(0, menuItems[1][i].indexOf(" "));
			menuItems[1][i]=tmpString+" "+(options[i]?"On":"Off");
		}
	}
	
	public void enterScreen() {
		switch (state) {
			case MAIN_MENU:
				selected=0; scrollTop=0;
				menuIndex=0;
			break;
			case OPTIONS_MENU:
				selected=0; scrollTop=0;
				menuIndex=1;
				updateOptionLabels();
			
			break;
			case INSTRUCTIONS_SCREEN:
				wrapText("Instructions\nThis is a full version of the EuroMan Xmas edition game.\n\nYour goal is to help EuroMan to collect coins euro coins in order to buy Christmas presents for children.. \nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - jump\n(1/3) - jump to the left/right\n5 - throw snowball.\n\nEnjoy EuroMan Xmas edition on your cellular phone!\nIf you have any comments regarding our games, write us : feedback\n@studio.example\n(C) EXAMPLE STUDIO 2003.\nwww.studio.example");
				textScroll=0;
			break;
			case HIGHSCORE_SCREEN:
				wrapText("Highscore: "+Integer.toString(highscore));
				textScroll=0;
			break;
			case LEVELS_MENU:
				// Lists levels 1 to maxLevel+1 plus Back: with maxLevel 2 the rows are Level 1,
				// Level 2, Level 3 and Back, and row i starts level i.
				menuItems[LEVEL_LIST]=new String[maxLevel+2];
				for (int i=0; i<=maxLevel; i++) {
					menuItems[LEVEL_LIST][i]="Level "+Integer.toString(i+1);
				}
				menuItems[LEVEL_LIST][maxLevel+1]= "Back";
				selected=0; scrollTop=0;
				menuIndex=LEVEL_LIST;				
			break;
		}
		repaint();
	}
	

	/**
	 * Runs once on the thread started by the constructor. It calls the engine's cacheStairHeight,
	 * then swaps splash images every two seconds before entering the main menu; a failed image
	 * load or an interrupted sleep skips the remaining splashes.
	 */
	public void run() {
		midlet.engine.cacheStairHeight();
		try {
			Thread.sleep(2000);
			image = Image.createImage("/img/jamba.png");
			repaint();
			Thread.sleep(2000);
			image = Image.createImage("/img/applogo.png");
			repaint();
			Thread.sleep(2000);
		} catch (Exception e) {};

		state=MAIN_MENU;
		enterScreen();
	}
	
	
	
	/**
	 * Acts on the selected row for the right soft key (1) and mostly goes back for the left (0);
	 * the FIRE key is routed here as the right key.
	 */
	public void handleSoftKey(int key) {	//	0 - LEFT, 1 - RIGHT
		switch (state) {
			case MAIN_MENU:
				if (key==1) {
					if (selected==4) midlet.exit();		//menu option 'Exit'
					if (selected==0) {	//menu option 'Start game'
						// With no level unlocked past the first, the level list is skipped and
						// level 0 starts at once.
						if (maxLevel==0) {
							midlet.engine.startLevel(0);
							midlet.display.setCurrent(midlet.engine);
						}
						else {
							state=LEVELS_MENU; enterScreen();
						}
					}
					else {
						// Maps main-menu rows to states: row 1 to settings (2), row 2 to
						// instructions (3) and row 3 to highscore (4).
						state=1+selected; enterScreen();
					}
				}
			break;
			case OPTIONS_MENU:
				if (key==0 || (key==1 && selected==menuItems[state-1].length-1)) {	//left soft key or menu option 'Back'
					state=MAIN_MENU;
					enterScreen();
				}
				else {
					options[selected]=!options[selected];
					updateOptionLabels();
					repaint();
					if (selected==2) {
						// Only the illumination option takes effect at once, setting light 0 to
						// full brightness or off.
						if (options[selected]) DeviceControl.setLights(0, 100); else DeviceControl.setLights(0, 0);
					}
				}
			break;
			case HIGHSCORE_SCREEN:
			case INSTRUCTIONS_SCREEN:
				state=MAIN_MENU;
				enterScreen();
			break;
			case LEVELS_MENU:
				if (key==0 || (key==1 && selected==maxLevel+1)) {
					state=MAIN_MENU;
					enterScreen();
				}
				else {
					midlet.engine.startLevel(selected);
					midlet.display.setCurrent(midlet.engine);
				}
			break;
		}
	}
	
	/**
	 * While inactive, the first key press only reactivates the canvas and redraws. Soft keys are
	 * matched by their raw codes -6 and -7. Other keys go through getGameAction, where a failure
	 * leaves key at -1 and so triggers no action; number keys 2, 4, 6, 8 and 5 then override the
	 * result as UP, LEFT, RIGHT, DOWN and FIRE.
	 */
	public void keyPressed(int keyCode) {
		int key=-1;
		if (!active) {
			active=true;
			repaint();
		}
		else {
			if (keyCode==-6) {		// LEFT SOFT BUTTON
				handleSoftKey(0);
			}
			else if (keyCode==-7) {		// RIGHT SOFT BUTTON
				handleSoftKey(1);
			}
			else {
			try {
				key=getGameAction(keyCode);
			} catch(Exception e) {}
			if (keyCode==KEY_NUM2) {
				key=UP;
			}
			if (keyCode==KEY_NUM4) {
				key=LEFT;
			}
			if (keyCode==KEY_NUM6) {
				key=RIGHT;
			}
			if (keyCode==KEY_NUM8) {
				key=DOWN;
			}
			if (keyCode==KEY_NUM5) {
				key=FIRE;
			}
			switch (key) {
				case UP: {//KEY-UP
					if (state==MAIN_MENU || state==OPTIONS_MENU || state==LEVELS_MENU) {
						if (selected>0) {
							// Scrolls the window up when the selection leaves its top row.
							if (scrollTop==selected) scrollTop--;
							selected--;
							repaint();
						}
					}
					else if (state==INSTRUCTIONS_SCREEN || state==HIGHSCORE_SCREEN) {
						// Text scrolls by 10 pixels and never past its start at 0.
						if (textScroll<0) {
							textScroll+=10;
							repaint();
						}
					}
				}
				break;
				case DOWN: {//KEY-DOWN
					if (state==MAIN_MENU || state==OPTIONS_MENU || state==LEVELS_MENU) {
						if (selected+1<menuItems[menuIndex].length) {
							// Scrolls down once the new selection would fall below the window:
							// with 3 visible rows, scrollTop 0 and selected 2, pressing down sets
							// scrollTop to 1 and selected to 3.
							if (scrollTop+visibleRows<=selected+1) scrollTop++;
							selected++;
							repaint();
						}
					}
					else if (state==INSTRUCTIONS_SCREEN || state==HIGHSCORE_SCREEN) {
						// Scrolls only while the bottom of the text, at textScroll plus the line
						// count times the line pitch, lies below the list area.
						if (textScroll+lines.size()*(font.getHeight()+2)>listHeight) {
							textScroll-=10;
						}
						repaint();
					}
				}
				break;
				case FIRE: {//KEY-MIDDLE
					handleSoftKey(1);
				}
				break;
			}
		
		}}
	}
}
