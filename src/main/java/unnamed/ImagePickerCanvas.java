/*
 * A full-screen picker that shows one numbered JPEG resource at a time, from "/1.jpg" to
 * "/22.jpg", and steps through them with the left and right keys. runLoop polls the keys every 200
 * ms and draws a pressed arrow after each step, then plain arrows after the pause. It keeps going
 * until one of the three commands clears running and hands control to the app.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ImagePickerCanvas extends GameCanvas implements CommandListener,StringConstants{

	private Command exitCommand;
	private Command okCommand;
	private Command aboutCommand;
	private Image currentImage;
	private boolean running;
	public int imageIndex;
	public int imageCount;
	public IQHappyHolidays app;
	public Graphics graphics;
	
	
	
	public int height;
	public int width;
	public Image leftArrow;
	public Image rightArrow;
	public Image leftArrowPressed;
	public Image rightArrowPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	
	public ImagePickerCanvas(IQHappyHolidays app){
		// false leaves key events on, so keyPressed and keyReleased are still called alongside the
		// polled key states.
		super(false);
		exitCommand = new Command(LABEL_EXIT,Command.SCREEN,7);
		okCommand = new Command(LABEL_OK,Command.BACK,4);
		aboutCommand = new Command(LABEL_ABOUT,Command.SCREEN,8);
		running=true;
		// imageIndex is 1-based, and nextImage and previousImage keep it within 1..imageCount.
		imageIndex=1;
		imageCount=22;
		graphics=getGraphics();
		rightPressed=false;
		addCommand(exitCommand);
		addCommand(okCommand);
		addCommand(aboutCommand);
		this.app=app;
		setCommandListener(this);
		
		height=getHeight();
		width= getWidth();
		try{
			// Loading stops at the first arrow image that fails, leaving the later ones null.
			rightArrow=Image.createImage("/a1.png");			
			leftArrow=Image.createImage("/a2.png");
			
			rightArrowPressed=Image.createImage("/a1p.png");			
			leftArrowPressed=Image.createImage("/a2p.png");
			
			
		} catch (Exception e){
    		System.out.println("Img a1,a2 not working");
    	}
    	
    	loadImage();
	}
	
	public final void keyPressed(int keyCode){
		System.out.println("Key pressed "+keyCode);
	}
	public final void keyReleased(int keyCode){
		System.out.println("Key pressed "+keyCode);
	}
	private void pollKeys(){
		int keyState=getKeyStates();
		// Right wins when both keys are down. A held key moves one image on each pass of runLoop,
		// about every 200 ms.
		if((keyState & RIGHT_PRESSED)!=0){
			nextImage();
			rightPressed=true;
			render();
		} else if((keyState & LEFT_PRESSED)!=0){
			previousImage();
			leftPressed=true;
			render();
		}
		
	}
	private void render(){
		graphics.setColor(0xffffff);
		graphics.fillRect(0,0,getWidth(),getHeight());
		graphics.setColor(0x0);
		graphics.drawString(STR_SELECT_IMAGE,width/2,10,Graphics.HCENTER | Graphics.TOP);
		
		graphics.drawImage(currentImage, width/2, height/2,Graphics.HCENTER | Graphics.VCENTER);
		
		if(leftPressed){
			graphics.drawImage(leftArrowPressed, 10, height/2,Graphics.HCENTER | Graphics.TOP);
		} else{
		
			graphics.drawImage(leftArrow, 10, height/2,Graphics.HCENTER | Graphics.TOP);
		}
		if(rightPressed){
			graphics.drawImage(rightArrowPressed, width-10, height/2, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawImage(rightArrow, width-10, height/2, Graphics.HCENTER | Graphics.TOP);
		}
		flushGraphics();
    }
	/**
	 * Blocks the calling thread until running is false. The pressed arrow stays on screen for the
	 * sleep, then the flags are cleared and plain arrows are drawn.
	 */
	public final void runLoop(){
		while(running){
			pollKeys();
			sleep(200);
			leftPressed=false;
			rightPressed=false;
    		render();
    	}
	}
	private static void sleep(int millis){
		try{
			Thread.sleep(millis);
		} catch(Exception e){
			System.out.println("Sleep err");
		}
	}
	private void loadImage(){
		try{
			// On failure the previous image stays in currentImage.
			this.currentImage=Image.createImage("/"+imageIndex+".jpg");
		} catch(Exception e){
			System.out.println("IMG:"+e);
		}
	}
	
	private void nextImage(){
		imageIndex++;
		// Wraps from 22 back to 1, just as previousImage wraps from 1 to 22.
		if(imageIndex>imageCount){
			imageIndex=1;
		}
		loadImage();
	}
	
	private void previousImage(){
		imageIndex--;
		if(imageIndex<1){
			imageIndex=imageCount;
		}
		loadImage();
	}
	
	public final void commandAction(Command c,Displayable d){
		// Each command clears running first, so runLoop ends after its current pass.
		if(c==exitCommand){
			running=false;
			app.showMainForm();
			return;
		}
		if(c==okCommand){
			running=false;
			app.showRecipients(imageIndex);
			return;
		}
		if(c==aboutCommand){
			running=false;
			app.showAboutScreen();
			return;
		}
	}
}
