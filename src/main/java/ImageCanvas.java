/*
 * Shows a stream of encoded image frames on a canvas. Each frame is decoded, scaled into an
 * off-screen buffer and copied to the screen at a scroll offset. Commands, paints, key presses,
 * redraws and pointer events all enter through the synchronized dispatchEvent, so the shared
 * buffer and geometry fields (buff, ax/ay, px/py/pw/ph, ow/oh, iw/ih) never change in the middle
 * of another handler. A frame arrives as handleCommand with a null command and displayable, and it
 * replaces image; code 51 then runs drawScreen, which scales the image into buff. The stage field
 * decides how commands are read, and enterState switches it and shows a Form or this canvas.
 * applyZoomMode and fitImage set the buffer geometry that getImageWidth/getImageHeight, the scroll
 * clamps and the loading screens read.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import preload.Preloader;

public final class ImageCanvas extends CommandMenuCanvas implements CommandListener, ImageListener
{
    /**
     * Values for stage. enterState takes one of them, and handleCommand tests stage against them
     * to choose how a command code is read.
     */
    public static int stateView=0;
    public static int stateInfo=10;
    public static int stateCamPrompt=12;
    private static int stateReconnecting=16;
    private static int stateError=55;
    /**
     * Canvas size, copied from main.screenWidth/screenHeight at construction. Fitting, centring
     * and scroll clamping all measure against it.
     */
    public int w,h;
    /**
     * Pixels moved per scroll step in updateView 10 to 13. For example, one RIGHT press in view 2
     * raises ax from 200 to 216.
     */
    private int moveStep=16;
    /**
     * These are static, so they are shared by every instance, and the constructor resets them to
     * 0. A non-zero pair means the buffer is the size of the image rather than the canvas.
     */
    private static int ow,oh;
    // defines the top-left offset of the canvas
    public static int ax=0,ay=0;
    /**
     * Stays -1 until enterState first runs. updateView(100) saves it only when it is not -1.
     */
    public volatile int stage=-1;
    /**
     * Screen id handed to app.showScreen when the camera prompt or the info form leaves this
     * canvas.
     */
    public int returned=0;
    private byte[] imageData;
    private Calendar calendar;
    /**
     * Receive time of the last frame, taken just before decoding and printed by formatTime in the
     * info overlay.
     */
    private int day=0,month,hour,minute,second;
    private int prevx=0;
    /**
     * Top-left corner in buff where the scaled image is drawn. It goes negative in zoom mode 2
     * when the image is larger than the canvas.
     */
    private int px=0,py=0;
    /**
     * Scaled image size. It is used only while ow/oh are zero.
     */
    private int pw=0,ph=0;
    /**
     * Source image size, set by fitImage or resetSize. It is read by zoom modes 1 to 3 and by the
     * clamp methods.
     */
    private int iw,ih;
    private Image image=null;
    private main app;
    private StylusHandler stylusHandler=null;
    /**
     * Off-screen image that paint copies to the screen at (-ax,-ay). Every drawing method writes
     * here, not to the screen.
     */
    private volatile Image buff;
    /**
     * Earlier frame kept across a zoom request. updateView(2) draws it once under the loading text
     * and then drops it, and applyZoomMode refits to it when buffer creation throws.
     */
    private volatile Image previousImage;
    /**
     * View mode. At 2 the arrow keys scroll, and at 5 the info toggle is ignored. The fit paths
     * set it to 1 and the full-size request sets it to 2.
     */
    public volatile int view=-1;
    /**
     * Counts keys that arrive within 600 ms of each other. Starting from 1, quick presses take it
     * to 12 and then 78, after which it stays.
     */
    private volatile int counter;
    // keypad repeat multiplier
    private volatile int repeatStep=15;
    /**
     * Time of the previous key reaching handleCanvasKey. A key within 600 ms of it counts as a
     * repeat.
     */
    private long lastKeyTime=0;
    // menu commands
    private Command mediateCom=null;
    private Command originalCom=null;
    private Command zoomCom=null;
    private Command behaviorCom=null;
    private Command behaviorComQ=null;
    private Command hideCom=null;
    private Command showCom=null;
    private volatile boolean clearscr=true;
    private volatile boolean isVideo=false;
    /**
     * True while the buffer holds a loading or reconnecting screen. drawScreen clears it once a
     * real frame is drawn.
     */
    private volatile boolean loadingShown=false;
    /**
     * Turns on the time overlay in paint. The menu always shows the opposite action, Hide info or
     * Show info, under code 26.
     */
    private volatile boolean showInfo=false;
    private volatile boolean xF=false;
    private volatile boolean yF=false;
    // E21 keypad: keys are ignored while an event is being dispatched
    private boolean e21Keypad=false;
    private volatile boolean mom=false;
    // set while an event is being dispatched
    private volatile boolean dispatching=false;
    private volatile boolean firstFrame=true;
    /**
     * Display chosen by enterState. It stays null for a state with no form, and then the current
     * display is kept.
     */
    private Displayable nextDisplay=null;
    // set when a key press is simulated from a menu command
    private int simulatedKey=0;
    /**
     * Cleared on connection loss in updateView(100) and set through markCommandHandled. Other code
     * reads it with isCommandHandled.
     */
    private boolean commandHandled=false;
    public int amount=0;
    private Font font;
    private int decodeFailures=0;
    // last image data that was decoded successfully
    private byte[] cache=null;

    /**
     * Registers with main, creates a black buffer the size of the canvas and adds the two base
     * menu commands with codes 35 and 127. The E21 and STYLUS settings decide key filtering and
     * whether a stylus handler exists from the start.
     */
    public ImageCanvas(main midlet)
    {
        main.registerCanvas(this);
        w=main.screenWidth;
        h=main.screenHeight;
        ow=0;
        oh=0;
        firstFrame=true;
        buff=Image.createImage(w,h);
        Graphics g=buff.getGraphics();
        g.setColor(0);
        g.fillRect(0,0,w,main.screenHeight);
        app=midlet;
        addMenuCommand(this,main.labelOk,Command.BACK,35);
        addMenuCommand(this,main.labelBack,Command.EXIT,127);
        new Preloader();
        if(main.settings.getInt("E21")!=0)
        {
            e21Keypad=true;
        }
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        if(main.settings.getInt("STYLUS")!=0)
        {
            stylusHandler=new StylusHandler(midlet,this);
            // The handler starts inactive. paint still draws its cursor, because paint checks only
            // that the handler is not null.
            stylusHandler.active=false;
        }
    }

    /**
     * Drawing goes through dispatchEvent so it cannot run while a command or key handler is
     * changing buff or the offsets. super.paint then draws over the result.
     */
    protected final void paint(Graphics g)
    {
        dispatchEvent(1,null,null,g,0,0);
        super.paint(g);
    }

    /**
     * Builds the display for state s and sets stage after building it, so a value matching none of
     * the branches still becomes the stage but changes no display. Setting the listener on the new
     * display sends its commands back to commandAction.
     */
    public final void enterState(int s)
    {
        nextDisplay=null;
        if(s==stateView)
        {
            // With no frame decoded yet, entering the view shows the loading screen over the
            // previous image.
            main.session().stage=0;
            if(main.fetcher!=null&&image==null)
            {
                updateView(2);
            }
            nextDisplay=this;
        }
        if(s==stateCamPrompt)
        {
            Form form=new Form(main.strings.get(main.labelOk));
            form.append(main.strings.get("Disccam")+"?");
            nextDisplay=form;
            ErrorLog.addCommand(nextDisplay,main.labelNo,Command.CANCEL,2);
            ErrorLog.addCommand(nextDisplay,main.labelYes,Command.OK,1);
        }
        if(s==stateInfo)
        {
            Form form=new Form(main.strings.get(main.titleInfo));
            form.append(main.strings.get("ipUnv3"));
            nextDisplay=form;
            ErrorLog.addCommand(nextDisplay,main.labelOk,Command.ITEM,2);
        }
        if(s==stateReconnecting)
        {
            Graphics g=buff.getGraphics();
            g.setColor(16777215);
            // The text goes into the buffer with ax/ay added, because paint shifts the buffer by
            // (-ax,-ay). With h=320 and a 16-pixel font, the baseline is 168+32+4=204 on screen,
            // below the centre.
            drawStringOriented(g,main.strings.get("Reconnecting"),w/2+ax,(h+g.getFont().getHeight())/2+(g.getFont().getHeight()<<1)+4+ay);
            nextDisplay=this;
            this.repaint();
        }
        if(s==stateError)
        {
            // The size is reset to fit before the error form, so a retry reloads at the fitted
            // size.
            ImageUtil.requestFitSize(this);
            // The current image is kept so the next loading screen can show it.
            previousImage=image;
            Form form=new Form("Error");
            nextDisplay=form;
            form.append(main.strings.get("Cantzoom"));
            ErrorLog.addCommand(nextDisplay,main.labelRetry,Command.CANCEL,1);
        }
        stage=s;
        if(nextDisplay!=null)
        {
            main.setDisplay(nextDisplay,null);
            ErrorLog.setListener(nextDisplay,this);
        }
    }

    public final void commandAction(Command com,Displayable dis)
    {
        // Routes the command through the synchronized dispatcher, so it cannot interleave with
        // paint or key handling.
        dispatchEvent(0,com,dis,null,0,0);
    }

    /**
     * Commands (0), paint (1), keys (2), redraw (51) and pointer events (300/400/500) all pass
     * through here. synchronized keeps them from interleaving. dispatching is true only while one
     * runs.
     */
    public final synchronized void dispatchEvent(int method,Command com,Displayable dis,Graphics g,int a,int b)
    {
        dispatching=true;
        if(method==0)handleCommand(com,dis);
        if(method==1)
        {
            // The whole paint is inside this try. An exception stops the rest of the paint without
            // any report.
            try
            {
                if (useFullScreenLayout) setFullScreenMode(true);
                clearscr=true;
                if(clearscr)
                {
                    g.setColor(0);
                    fillRectOriented(g,0,0,w,main.displayHeight);
                    clearscr=false;
                }
                g.setColor(0);
                g.fillRect(0,0,w,main.displayHeight);
                // center the buffer when it is smaller than the canvas
                if(buff.getHeight()<=h)
                {
                    // A negative offset centres a small buffer. For h=320 and a 240-pixel-high
                    // buffer, ay becomes -40, so the buffer is drawn at y=40. A buffer larger than
                    // the canvas keeps the offset set by zooming or scrolling.
                    ay=-(h-buff.getHeight())/2;
                }
                if(buff.getWidth()<=w)
                {
                    ax=-(w-buff.getWidth())/2;
                }
                // A positive offset moves the view right or down inside a buffer larger than the
                // canvas.
                g.drawImage(buff,-ax,-ay,0);
                if(showInfo) ImageUtil.drawInfo(g,formatTime());
                // show stylus cursor
                if(stylusHandler!=null)
                {
                    g.setColor(5,250,97);
                    int ox,oy;
                    // Drawing at the cursor plus half the icon size, with centre anchors, puts the
                    // icon's top-left corner on the cursor point.
                    ox=ErrorLog.getImage(20).getWidth();
                    oy=ErrorLog.getImage(20).getHeight();
                    g.drawImage(ErrorLog.getImage(20),stylusHandler.cursorX+ox/2,stylusHandler.cursorY+oy/2,Graphics.HCENTER|Graphics.VCENTER);
                }
                // Blanks the strip between the canvas height and a taller display.
                if(main.displayHeight!=h)
                {
                    g.setColor(0);
                    g.fillRect(0,h,w,main.displayHeight-h);
                }
            }
            catch(Exception d)
            {
            }
        }
        if(method==2)
        {
            handleCanvasKey(a);
        }
        if(method==51)
        {
            drawScreen();
        }
        if(method>=300&&method<600)
        {
            if(method>100)
            {
                // Codes 300, 400 and 500 give types 3, 4 and 5 for press, drag and release. The
                // first pointer event creates a stylus handler and saves STYLUS=1, so later
                // instances create one at construction.
                int type=method/100;
                if(stylusHandler==null)
                {
                    stylusHandler=new StylusHandler(app,this);
                    main.settings.setInt("STYLUS",1);
                }
                stylusHandler.handlePointer(type,a,b);
            }
        }
        dispatching=false;
    }

    /**
     * Sets buffer size, offsets and image rectangle for one of four zoom modes. Any other value
     * changes nothing. The buffer is recreated and cleared, and drawScreen draws the image later.
     */
    public final void applyZoomMode(int zoomMode)
    {
        try
        {
            if(zoomMode==1)
            {
                // full 100% - scroll
                // ow/oh being non-zero marks a buffer the size of the image (modes 1 and 4).
                // getImageWidth/getImageHeight then return them instead of pw/ph.
                ow=iw;
                oh=ih;
                // Starts the view in the middle of the image. For iw=640, ih=480 on a 240x320
                // canvas, ax=200 and ay=80.
                ax=(ow-w)/2;
                ay=(oh-h)/2;
                buff=Image.createImage(ow,oh);
                clearBuffer();
                // the image is drawn at the buffer origin
                px=0;
                py=0;
            }
            if(zoomMode==2)
            {
                // original size - paste in center
                ow=0;
                oh=0;
                ax=0;
                ay=0;
                // A larger image gets a negative corner, so only its middle shows. For iw=640 and
                // w=240, px=-200.
                px=(w-iw)/2;
                py=(h-ih)/2;
                pw=iw;
                ph=ih;
                buff=Image.createImage(w,h);
                clearBuffer();
            }
            if(zoomMode==3)
            {
                // fit to the canvas - paste in center
                ow=0;
                oh=0;
                ax=0;
                ay=0;
                // Takes the smaller of the two scale factors so the whole image fits. For 640x480
                // on 240x320, mul=0.375, which gives 240x180 at px=0, py=70.
                float mul=(float)w/iw<(float)h/ih?(float)w/iw:(float)h/ih;
                int zw=(int)(iw*mul);
                int zh=(int)(ih*mul);
                px=(w-zw)/2;
                py=(h-zh)/2;
                pw=zw;
                ph=zh;
                buff=Image.createImage(w,h);
                clearBuffer();
            }
            if(zoomMode==4)
            {
                // fixed 640x480 buffer
                ow=640;
                oh=480;
                px=0;
                py=0;
                ax=(ow-w)/2;
                ay=(oh-h)/2;
                buff=Image.createImage(ow,oh);
                clearBuffer();
            }
        }
        catch(Exception e)
        {
            // fall back to fitting the previous image
            fitImage(previousImage);
        }
    }

    /**
     * Scales the current frame to getImageWidth x getImageHeight and draws it at (px,py) in the
     * buffer. It then paints the area around that rectangle with fresh Graphics objects, whose
     * default colour is black, and asks for a repaint.
     */
    protected final void drawScreen()
    {
        // image and the corner are read once into locals, so the same values are used for scaling,
        // drawing and the error log.
        Image im=image;
        int zx=this.px;
        int zy=this.py;
        if(im!=null)
        {
            try
            {
                Image zimg=ImageUtil.scale(im,getImageWidth(),getImageHeight());
                Graphics gr=buff.getGraphics();
                gr.drawImage(zimg,zx,zy,0);
            }
            catch(Exception e)
            {
                // Degraded mode: log but continue rendering
                ErrorLog.logError("sc_-2"+zx+" "+zy,this,e);
            }
            if(loadingShown)
            {
                loadingShown=false;
            }
            // The first real frame turns the overlay on and adds the Hide info command once. After
            // that, firstFrame stays false.
            if(firstFrame&&!loadingShown)
            {
                showInfo=true;
                firstFrame=false;
                if(hideCom==null&&showInfo) hideCom=this.addMenuCommand(this,"Hide info",Command.ITEM,26);
            }
        }
        // top border
        buff.getGraphics().fillRect(0,0,w,py);
        // bottom border
        buff.getGraphics().fillRect(0,py+getImageHeight(),w,h-py);
        // left border
        buff.getGraphics().fillRect(0,py,px,getImageHeight());
        // right border
        buff.getGraphics().fillRect(w-px,py,px,getImageHeight());
        repaint();
    }

    /**
     * With both arguments null, takes the fetcher's latest bytes as a new frame. Otherwise treats
     * the command's priority as an action code whose meaning depends on stage. section records how
     * far it got, for the error log.
     */
    private void handleCommand(Command com,Displayable dis)
    {
        int method=-1;
        // progress marker, logged when the handler fails
        int section=0;
        try
        {
            section=2;
            if(com == null && dis == null)
            {
                // no command: a new frame has been fetched
                section=3;
                if(main.fetcher!=null)
                {
                    imageData=main.fetcher.data;
                    section++;
                    // Keeps the menu in step with showInfo whenever a frame arrives. View 5 leaves
                    // the menu untouched.
                    if(!showInfo && view!=5 && hideCom!=null)
                    {
                        // info hidden: remove the hide info command
                        removeMenuCommand(hideCom);
                        hideCom=null;
                    }
                    if(showInfo && view!=5)
                    {
                        if(showCom!=null)
                        {
                            removeMenuCommand(showCom);
                            showCom=null;
                        }
                        if(hideCom==null) hideCom=this.addMenuCommand(this,"Hide info",Command.ITEM,26);
                    }
                    section++;
                    section++;
                    if(imageData!=null)
                    {
                        section=5;
                        int length=imageData.length;
                        // The timestamp is taken before decoding, so the overlay shows when the
                        // frame was received, including for frames that fail.
                        calendar=Calendar.getInstance();
                        day=calendar.get(Calendar.DAY_OF_MONTH);
                        month=calendar.get(Calendar.MONTH)+1;
                        hour=calendar.get(Calendar.HOUR_OF_DAY);
                        minute=calendar.get(Calendar.MINUTE);
                        second=calendar.get(Calendar.SECOND);
                        section=6;
                        try
                        {
                            image=Image.createImage(imageData,0,length);
                            // remember the data that decoded successfully
                            cache=imageData;
                        }
                        catch(OutOfMemoryError e)
                        {
                            System.out.println("CREATING IMAGE");
                            // Out of memory keeps the previous image, shuts the fetcher down and
                            // asks for garbage collection. The message is skipped when the app
                            // already reports low memory.
                            if(!app.isLowMemory()) main.showMessage(2,"Out of memory exception.");
                            app.closeFetcher(true);
                            if(main.fetcher!=null) main.fetcher.close();
                            System.gc();
                            return;

                        }
                        catch(Exception e)
                        {
                            // Fallback decode
                            if(cache!=null)
                            {
                                // After any good frame, a failed decode quietly shows the last
                                // good data again, and no failure is counted.
                                image=Image.createImage(cache,0,cache.length);
                                return;
                            }
                            // draw the decode error message
                            section=7;
                            String message=main.strings.get("Decode Exception");
                            // The error image takes the current display size. With no good frame
                            // yet, it carries the error text instead of a picture.
                            image=Image.createImage(getImageWidth(),getImageHeight());
                            Graphics g=image.getGraphics();
                            g.setColor(0);
                            g.fillRect(0,0,w,main.displayHeight);
                            // The message is split at its first space into two centred lines
                            // inside a white box 4 pixels larger than the wider line. A message
                            // with no space leaves the image black.
                            if(message.indexOf(" ")!=-1)
                            {
                                String firstLine=message.substring(0,message.indexOf(" "));
                                String secondLine=message.substring(firstLine.length()+1);
                                int width=0;
                                if((width=g.getFont().stringWidth(secondLine))<g.getFont().stringWidth(firstLine))
                                {
                                    width=g.getFont().stringWidth(firstLine);
                                }
                                g.setColor(16777215);
                                fillRectOriented(g,(w-width)/2-2+ax,(h-g.getFont().getHeight())/2-2+ay,width+4,(g.getFont().getHeight()<<1)+4);
                                g.setColor(0);
                                drawStringOriented(g,firstLine,w/2+ax,(h-g.getFont().getHeight())/2+ay);
                                drawStringOriented(g,secondLine,w/2+ax,(h+g.getFont().getHeight())/2+ay);
                            }
                            section=8;
                            // decodeFailures is only increased in this class, so it counts failures
                            // without any good frame since construction. The sixth one opens the info
                            // screen.
                            decodeFailures++;
                            if(decodeFailures>5)
                            {
                                // too many decode errors
                                enterState(stateInfo);
                            }
                        }
                    }
                    return;
                }
                return;
            }
            section=1000;
            // The command's priority serves as its action code. It is matched below against
            // numbers such as 26 for the info toggle and 4 or 5 for a size change.
            method=com.getPriority();
            // Commands handled globally by the app stop here, before any stage-specific handling.
            if(app.handleGlobalCommand(method,this))
            {
                return;
            }
            // While modal, only code 35 gets through, except at the camera prompt, which must stay
            // answerable.
            if(app.modal&&method!=35&&stage!=stateCamPrompt)
            {
                // block user when modal
                return;
            }
            section=1001;
            // state view
            if(stage==stateView)
            {
                // Hide/Show info
                if(method==26)
                {
                    this.showInfo=!this.showInfo;
                    // info hidden: offer show info
                    if(!this.showInfo)
                    {
                        if(hideCom!=null)
                        {
                            removeMenuCommand(hideCom);
                            hideCom=null;
                        }
                        if(showCom==null) showCom=this.addMenuCommand(this,"Show info",Command.ITEM,26);
                    }
                    // info visible: offer hide info
                    if(this.showInfo)
                    {
                        if(showCom!=null)
                        {
                            removeMenuCommand(showCom);
                            showCom=null;
                        }
                        if(hideCom==null) hideCom=this.addMenuCommand(this,"Hide info",Command.ITEM,26);
                    }
                    this.repaint();
                }
                section=1003;
                section=1004;
                if(method==4)
                {
                    try
                    {
                        // Full size sets view 2 so the arrow keys scroll. The current frame is
                        // kept in previousImage for the next loading screen or for the zoom
                        // fallback.
                        ImageUtil.requestFullSize(this);
                        previousImage=image;
                        updateView(1);
                        view=2;
                        return;
                    }
                    catch(Exception e)
                    {
                        // Inform user of error fetching larger image
                        enterState(stateError);
                        return;
                    }
                }
                section=1005;
                if(method==5)
                {
                    // Code 5 goes back to the fitted size with view 1.
                    ImageUtil.requestFitSize(this);
                    previousImage=image;
                    mom=false;
                    updateView(1);
                    view=1;
                    return;
                }
                section=1009;
                if(method==11)
                {
                    // These codes reuse the key path. Code 11 acts like the star key, which
                    // toggles the overlay.
                    simulateKey(KEY_STAR);
                }
                if(method==35)
                {
                    enterState(stateCamPrompt);
                }
                section=1011;
                section=1012;
                section=1013;
                if(method==100)
                {
                    simulateKey(KEY_NUM1);
                }
                if(method==101)
                {
                    simulateKey(KEY_NUM2);
                }
                if(method==102)
                {
                    simulateKey(KEY_NUM3);
                }
                // updateView(0) matches none of updateView's branches.
                if(method==103)
                {
                    updateView(0);
                }
                if(method==104)
                {
                    simulateKey(main.keyAlt);
                }
                if(method>=200&&method<=204)
                {
                    switch(method)
                    {
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        {
                            break;
                        }
                        case 204:
                        {
                            simulateKey(main.keyAlt);
                            break;
                        }
                    }
                }
                return;
            }
            if(stage==stateCamPrompt)
            {
                // Yes button
                if(method==2)
                {
                    mom=false;
                    // A buffer the size of the image (zoom mode 1 or 4) is switched to fit mode
                    // before the view returns.
                    if(ow!=0)
                    {
                        applyZoomMode(3);
                    }
                    if(originalCom==null) originalCom=this.addMenuCommand(this,"Original size",Command.ITEM,4);
                    // delete zoom
                    if(zoomCom!=null)
                    {
                        this.removeMenuCommand(zoomCom);
                        zoomCom=null;
                    }
                    view=1;
                    enterState(stateView);
                    return;
                }
                // No button
                if(method==1)
                {
                    // Code 1 leaves the camera. It stops loading, closes the fetcher if one exists
                    // and returns to the stored screen.
                    main.cameraActive=false;
                    app.loading=false;
                    mom=false;
                    if(main.fetcher !=null)
                    {
                        app.closeFetcher(true);
                        ErrorLog.log("CLOSE");
                        main.fetcher.close();
                    }
                    app.pendingScreen=0;
                    app.showScreen(this.returned);
                    return;
                }
            }
            if(stage==stateInfo)
            {
                this.loadingShown=false;
                if(method==1)
                {
                    app.showScreen(this.returned);
                    return;
                }
                if(method==2)
                {
                    // Code 2 here marks the fetcher done and closes it before returning to the
                    // stored screen. Code 1 returns without closing it.
                    if(main.fetcher != null) main.fetcher.done=true;
                    app.closeFetcher(true);
                    ErrorLog.log("CLOSE1");
                    main.fetcher.close();
                    app.pendingScreen=0;
                    app.showScreen(this.returned);
                    return;
                }
            }
            if(stage==stateReconnecting)
            {
                // While reconnecting, only code 35 does anything: it opens the camera prompt.
                if(method==35)
                {
                    enterState(stateCamPrompt);
                }
                return;
            }
            // Retry
            if(stage==stateError)
            {
                // On the error form, any command retries by returning to the fitted view.
                view=1;
                enterState(stateView);
            }
            return;
        }
        catch(Exception e)
        {
            // The tag joins stage, code and section. For example, "sc0:4:1004" is the full-size
            // branch in view state.
            ErrorLog.logError("sc"+stage+":"+method+":"+section,this,e);
        }
    }

    /**
     * Codes 1 and 2 draw loading screens into the buffer, 10 to 13 scroll, and 100 handles a lost
     * connection. Code 3 and all other values do nothing.
     */
    public final void updateView(int method)
    {
        if(method==1||method==2)
        {
            loadingShown=true;
            Graphics g2=buff.getGraphics();
            // loading screen
            if(method==1)
            {
                clearBuffer();
                String text=main.strings.get(main.labelLoading);
                // Center loading text
                if(text.indexOf(" ")!=-1)
                {
                    // Divide text into 2 rows
                    String firstLine=text.substring(0,text.indexOf(" "));
                    String secondLine=text.substring(firstLine.length()+1);
                    int width=0;
                    if((width=g2.getFont().stringWidth(secondLine))<g2.getFont().stringWidth(firstLine))
                    {
                        width=g2.getFont().stringWidth(firstLine);
                    }
                    g2.setColor(16777215);
                    fillRectOriented(g2,(w-width)/2-2+ax,(h-g2.getFont().getHeight())/2-2+ay,width+4,(g2.getFont().getHeight()<<1)+4);
                    g2.setColor(0);
                    drawStringOriented(g2,firstLine,w/2+ax,(h-g2.getFont().getHeight())/2+ay);
                    drawStringOriented(g2,secondLine,w/2+ax,(h+g2.getFont().getHeight())/2+ay);
                }
            }
            // loading screen over the previous image
            if(method==2)
            {
                clearBuffer();
                if(previousImage!=null)
                {
                    // The previous frame is scaled to the current display size and drawn once.
                    // Dropping it afterwards means a later call shows only the text.
                    previousImage=ImageUtil.scale(previousImage,getImageWidth(),getImageHeight());
                    g2.drawImage(previousImage,px,py,0);
                    previousImage=null;
                }
                String text=main.strings.get(main.labelLoading);
                // Center loading text
                if(text.indexOf(" ")!=-1)
                {
                    // Divide text into 2 rows
                    String firstLine=text.substring(0,text.indexOf(" "));
                    String secondLine=text.substring(firstLine.length()+1);
                    int width=0;
                    if((width=g2.getFont().stringWidth(secondLine))<g2.getFont().stringWidth(firstLine))
                    {
                        width=g2.getFont().stringWidth(firstLine);
                    }
                    g2.setColor(16777215);
                    fillRectOriented(g2,(w-width)/2-2+ax,(h-g2.getFont().getHeight())/2-2+ay,width+4,(g2.getFont().getHeight()<<1)+4);
                    g2.setColor(0);
                    drawStringOriented(g2,firstLine,w/2+ax,(h-g2.getFont().getHeight())/2+ay);
                    drawStringOriented(g2,secondLine,w/2+ax,(h+g2.getFont().getHeight())/2+ay);
                }
            }
            super.repaint();
            loadingShown=true;
        }
        if(method==3)
        {
            return;
        }
        // scrolling
        if(method>=10&&method<15)
        {
            // Example: for an image 640 wide on a 240-wide canvas, ax=400 plus 16 gives
            // 416+240=656, which is over 640, so it is clamped back to 400. A step left from 8
            // gives -8, which becomes 0.
            int zm=moveStep;
            // scroll left
            if(method==10)
            {
                ax-=zm;
            }
            // scroll right
            if(method==11)
            {
                ax+=zm;
            }
            // keep the horizontal offset inside the image
            if(ax!=0)
            {
                // When the image is narrower than the canvas, this limit goes negative and the
                // next test resets the offset to 0.
                if(ax+w>getImageWidth())
                {
                    ax=getImageWidth()-w;
                }
                if(ax<0)
                {
                    ax=0;
                }
            }
            // scroll up
            if(method==12)
            {
                ay-=zm;
            }
            // scroll down
            if(method==13)
            {
                ay+=zm;
            }
            // keep the vertical offset inside the image
            if(ay!=0)
            {
                if(ay+h>getImageHeight())
                {
                    ay=getImageHeight()-h;
                }
                if(ay<0)
                {
                    ay=0;
                }
                // Only vertical scrolling repaints here; handleCanvasKey repaints after every key
                // anyway.
                this.repaint();
            }
        }
        // connection lost
        if(method==100)
        {
            // Connection loss removes every optional menu command and switches to the reconnecting
            // screen, unless the camera prompt is showing.
            loadingShown=true;
            if(hideCom!=null)
            {
                removeMenuCommand(hideCom);
                hideCom=null;
            }
            if(showCom!=null)
            {
                removeMenuCommand(showCom);
                showCom=null;
            }
            if(mediateCom!=null)
            {
                removeMenuCommand(mediateCom);
                mediateCom=null;
            }
            if(zoomCom!=null)
            {
                removeMenuCommand(zoomCom);
                zoomCom=null;
            }
            if(originalCom!=null)
            {
                removeMenuCommand(originalCom);
                originalCom=null;
            }
            if(this.stage!=stateCamPrompt){
              enterState(stateReconnecting);
            }
            int j;
            // The stage and view are saved in main so they can be read later. A stage of -1 means
            // no state was ever entered, so nothing is saved.
            if((j=this.stage)!=-1)
            {
                main.lastState=j;
                main.lastViewMode=view;
            }
            // Turning the session modal makes handleCommand ignore every code except 35.
            main.session().modal=true;
            commandHandled=false;
        }
    }

    /**
     * keyPressed is not synchronized. With the E21 setting, keys that arrive while a dispatch is
     * running are dropped instead of waiting.
     */
    protected final void keyPressed(int keyCode)
    {
        if(e21Keypad&&dispatching)
        {
            return;
        }
        // While the menu is open, or for the alt key, the menu takes the key. A chosen command
        // goes through commandAction, and the menu is repainted in any case.
        if(super.menuEnabled&&(super.menuOpen||keyCode==main.keyAlt))
        {
            Command pc;
            if((pc=this.handleKey(keyCode))!=null)
            {
                this.commandAction(pc,this);
            }
            this.repaint();
        }
        else
        {
            dispatchEvent(2,null,null,null,keyCode,0);
        }
    }

    private void simulateKey(int keyCode)
    {
        // simulatedKey makes handleCanvasKey skip the menu lookup. handleCanvasKey clears it again
        // before the key is handled.
        simulatedKey=1;
        // This runs directly, not through dispatchEvent. Its callers in handleCommand already run
        // inside a dispatch.
        handleCanvasKey(keyCode);
    }

    /**
     * Handles one key. A real key is first offered to the menu, then checked for repeat timing.
     * Star and 6 to 9 toggle the overlay, 0 to 5 are consumed, and any other key is mapped to an
     * action that scrolls in view 2.
     */
    protected final void handleCanvasKey(int keyCode)
    {
        int section=0;
        try
        {
            section++;
            // real key presses may trigger menu commands
            if(simulatedKey==0)
            {
                if(super.menuEnabled)
                {
                    // if command found dispatch as action
                    Command command;
                    // A key that maps to a menu command runs that command here, inside the current
                    // dispatch.
                    if((command=super.handleKey(keyCode))!=null)
                    {
                        this.handleCommand(command,this);
                        return;
                    }
                    // if key was for menu, stop processing
                    if(super.menuOpen)
                    {
                        return;
                    }
                }
            }
            boolean proceed=false;
            section++;
            simulatedKey=0;
            long t=System.currentTimeMillis();
            // Keys less than 600 ms apart count as repeats. A longer gap resets counter to 1 and
            // repeatStep to 15.
            if(lastKeyTime+600>t)
            {
                // speed up while the key is held down
                if(counter<20)
                {
                    counter++;
                    counter*=6;
                }
                if(repeatStep<0)
                {
                    repeatStep<<=2;
                }
            }
            else
            {
                counter=1;
                repeatStep=15;
            }
            lastKeyTime=t;
            switch(keyCode)
            {
                // info toggle keys
                case KEY_STAR:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                {
                    // View 5 ignores the toggle keys and skips the repaint.
                    if(view==5)
                    {
                        return;
                    }
                    this.showInfo=!this.showInfo;
                    if(this.showInfo&&view!=5)
                    {
                        if(showCom!=null)
                        {
                            removeMenuCommand(showCom);
                            showCom=null;
                        }
                        if(hideCom==null) hideCom=this.addMenuCommand(this,"Hide info",Command.ITEM,26);
                    }
                    else
                    {
                        if(hideCom!=null)
                        {
                            removeMenuCommand(hideCom);
                            hideCom=null;
                        }
                        if(showCom==null) showCom=this.addMenuCommand(this,"Show info",Command.ITEM,26);
                    }
                    this.repaint();
                    break;
                }
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                {
                    break;
                }
                default:
                {
                    proceed=true;
                }
            }
            section++;
            if(!proceed)
            {
                return;
            }
            int action;
            section=20;
            section++;
            try
            {
                // main.mapKey is tried first. A result of 0 falls back to the platform game
                // action, and an exception from either call drops the key.
                if((action=main.mapKey(keyCode))==0)
                {
                    action=getGameAction(keyCode);
                }
            }
            catch(Exception e)
            {
                return;
            }
            if(main.debugLevel==1)
            {
                // logs unknown key codes for debug
                if(keyCode==-2)
                {
                    System.out.println("KeyCode = -2");
                }
            }
            // This print does not depend on debugLevel.
            if(keyCode==-1)
            {
                System.out.println("KeyCode = -1");
            }
            switch(action)
            {
                // scroll up
                case Canvas.UP:
                {
                    // Only view 2, full size, scrolls. In other views the arrows only lead to the
                    // repaint.
                    if(view==2)
                    {
                        updateView(12);
                    }
                    break;
                }
                // scroll left
                case Canvas.LEFT:
                {
                    if(view==2)
                    {
                        updateView(10);
                    }
                    break;
                }
                // scroll right
                case Canvas.RIGHT:
                {
                    if(view==2)
                    {
                        updateView(11);
                    }
                    break;
                }
                // scroll down
                case Canvas.DOWN:
                {
                    if(view==2)
                    {
                        updateView(13);
                    }
                    break;
                }
            }
            section++;
            // Every key that gets this far repaints the screen, which covers the horizontal
            // scrolls that updateView does not repaint.
            this.repaint();
        }
        catch(Exception e)
        {
            // The tag joins the key code and section, for example "sk-5:22".
            ErrorLog.logError("sk"+keyCode+":"+section,this,e);
        }
    }

    protected final void keyRepeated(int keyCode)
    {
        // A held key is treated as a series of fresh presses, so the 600 ms repeat window in
        // handleCanvasKey applies to it.
        keyPressed(keyCode);
    }

    /**
     * Pads each field to two digits. Month 3, day 7 and time 9:05:30 give "03 07 09:05:30".
     */
    private String formatTime()
    {
        StringBuffer s=new StringBuffer();
        // month day hour:minute:second
        s.append(month<10?"0"+month:""+month).append(" ");
        s.append(day<10?"0"+day:""+day).append(" ");
        s.append(hour<10?"0"+hour:""+hour).append(":");
        s.append(minute<10?"0"+minute:""+minute).append(":");
        s.append(second<10?"0"+second:""+second);
        return s.toString();
    }

    protected final void pointerPressed(int x,int y)
    {
        // Pointer events use codes 300, 400 and 500, which dispatchEvent divides by 100 to get the
        // stylus event type.
        dispatchEvent(300,null,null,null,x,y);
    }

    protected final void pointerDragged(int x,int y)
    {
        dispatchEvent(400,null,null,null,x,y);
    }

    protected final void pointerReleased(int x,int y)
    {
        dispatchEvent(500,null,null,null,x,y);
    }

    /**
     * Blacks out the whole buffer, whatever its size.
     */
    private void clearBuffer()
    {
        Graphics g=buff.getGraphics();
        g.setColor(0);
        fillRectOriented(g,0,0,buff.getWidth(),buff.getHeight());
    }

    /**
     * Clamps against the source width iw, unlike the scroll code in updateView. With iw=640 and
     * w=240, an offset of 450 becomes 400. An offset of 0 is left as is.
     */
    final void clampOffsetX()
    {
        if(ax!=0)
        {
            if(ax+w>iw)
            {
                ax=iw-w;
            }
            if(ax<0)
            {
                ax=0;
            }
        }
    }

    /**
     * Same as clampOffsetX, but vertical and bounded by the source height ih.
     */
    final void clampOffsetY()
    {
        if(ay!=0)
        {
            if(ay+h>ih)
            {
                ay=ih-h;
            }
            if(ay<0)
            {
                ay=0;
            }
        }
    }

    public final Command getZoomCommand()
    {
        return zoomCom;
    }

    public final boolean isCommandHandled()
    {
        return commandHandled;
    }

    public final Command getOriginalCommand()
    {
        return originalCom;
    }

    public final void markCommandHandled()
    {
        commandHandled=true;
    }

    public final Command getMediateCommand()
    {
        return mediateCom;
    }

    /**
     * Commands stored through these setters are removed by fitImage and on connection loss, and
     * the zoom command is also removed at the camera prompt.
     */
    public final void setZoomCommand(Command c)
    {
        zoomCom=c;
    }

    public final void setOriginalCommand(Command c)
    {
        originalCom=c;
    }

    public final void setMediateCommand(Command c)
    {
        mediateCom=c;
    }

    public final int getOrigWidth()
    {
        return iw;
    }

    public final int getOrigHeight()
    {
        return ih;
    }

    /**
     * Returns the buffer width in the image-sized zoom modes, otherwise the scaled width pw.
     * drawScreen, the scroll clamps and the loading screens all use it.
     */
    public final int getImageWidth()
    {
        return ow!=0?ow:pw;
    }

    public final int getImageHeight()
    {
        return oh!=0?oh:ph;
    }

    public final int getCanvasWidth()
    {
        return w;
    }

    public final int getCanvasHeight()
    {
        return h;
    }

    /**
     * Makes the image rectangle the whole canvas at the origin and assumes a 320x240 source until
     * fitImage measures a real one.
     */
    public final void resetSize()
    {
        pw=w;
        ph=h;
        px=0;
        py=0;
        iw=320;
        ih=240;
    }

    /**
     * Scales the image to fit the canvas, rounds the size down to a multiple of 8, centres it and
     * rebuilds the size menu. It reads getWidth and getHeight on the argument, so a real image is
     * expected.
     */
    public final void fitImage(Image image)
    {
        ow=0;
        oh=0;
        iw=image.getWidth();
        ih=image.getHeight();
        // size scaled to the canvas width and to the canvas height
        int fitWidthX=(iw*w)/iw;
        int fitWidthY=(ih*w)/iw;
        int fitHeightX=(iw*h)/ih;
        int fitHeightY=(ih*h)/ih;
        int dimX=fitHeightX;
        int dimY=fitHeightY;
        // use the smaller of the two
        if(fitWidthX<fitHeightX)
        {
            dimX=fitWidthX;
            dimY=fitWidthY;
        }
        // round down to a multiple of 8
        dimX-=dimX%8;
        // Continuing the example, 240x180 becomes 240x176, placed at px=0, py=72.
        dimY-=dimY%8;
        px=(w-dimX)/2;
        py=(h-dimY)/2;
        pw=dimX;
        ph=dimY;
        if(mediateCom!=null)
        {
            removeMenuCommand(mediateCom);
            mediateCom=null;
        }
        if(originalCom!=null)
        {
            removeMenuCommand(originalCom);
            originalCom=null;
        }
        if(zoomCom!=null)
        {
            removeMenuCommand(zoomCom);
            zoomCom=null;
        }
        // A downscaled image offers Mediate size when it is over 640x480 in both directions, or
        // Original size when it is within 640x480 in both, each with code 4. Mixed sizes such as
        // 800x400 get neither. An upscaled image gets Original size with code 5.
        if(pw<=iw&&ph<=ih)
        {
            if(iw>640&&ih>480&&mediateCom==null) mediateCom=this.addMenuCommand(this,"Mediate size",Command.ITEM,4);
            if(iw<=640&&ih<=480&&originalCom==null)
            {
                originalCom=this.addMenuCommand(this,"Original size",Command.ITEM,4);
                return;
            }
        }
        else
        if(originalCom==null)
        {
            originalCom=this.addMenuCommand(this,"Original size",Command.ITEM,5);
        }
    }
}
