/*
 * Loads the image set for a stage from bundled resources and keeps it in a static array shared by
 * every instance. loadImages first reads a resource named b, which supplies a 30-byte header and
 * then four key tables stored in GameCanvas's static fields. It then opens the resource named
 * after the stage number and reads a UTF string of three-character ids, a one-byte image count and
 * one short size per image. Each image body is wrapped in the header's leading 18 and trailing 12
 * bytes before decoding. loadStage forwards its code to loadImages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

abstract public class SpriteCanvas implements GameListener {

    /**
     * Split on use: bytes 0..17 open every image and bytes 18..29 close it.
     */
    private static byte[] headerBytes = new byte[30]; // Common image header

    public short[] frameSizes;

    private final int colorAlpha = 0xffffa201;
    private final int colorBeta = 0xffffde00;
    private final int colorGamma = 0xfffff17a;
    private final int colorDelta = 0xfffcf4b2;
    private final int colorNone = 0xffffffff;
    private final int colorShadow = 0xffb21707;

    private Random random = new Random(); 

    private Vector sprites = new Vector();
    private Vector effects = new Vector();
    private Vector events = new Vector();

    private SpriteAnimation[][] cells = new SpriteAnimation[8][8];

    private int[] scores = new int[10];

    public GameCanvas canvas;

    public short gameCode;

    public SpriteCanvas(){
    }

    public final void loadImages(int stageIndex) {
    	InputStream is = null;
    	DataInputStream ds = null;
        try {      
        	
        	is = getClass().getResourceAsStream("/b");
        	ds = new DataInputStream(is);
        	ds.readFully(headerBytes);
        	ds.readFully(GameCanvas.keyTableB);
        	ds.readFully(GameCanvas.keyTableC);
        	ds.readFully(GameCanvas.keyTableD);
        	ds.readFully(GameCanvas.keyTableE);
        	is.close();
        	
        	// Open the image file for the specified stage
        	
         	is = getClass().getResourceAsStream("/" + stageIndex);     
    		
        	// Read the embedded image ids
         	
        	ds = new DataInputStream(is);       		
        	String idCodes = ds.readUTF();
        	String[] ids = new String[(idCodes.length() / 3) + 1];
        	
        	// The ids array has one slot more than the string's full three-character groups; slot
        	// 14 gets a fixed value instead of a substring.
        	for (int c = 0; c < ids.length; c++){
        		if (c == 14)
        			ids[c] = "OPR";
        		else
        			ids[c] = idCodes.substring(3 * c, (3 * c) + 3);
        	}      	
        	
        	// Read the image definitions and extract them as individual images
        	
        	int imgCount = is.read();
       
        	// Read the image data sizes
        	// Each image gets 30 extra bytes from the common header and trailer
        	
        	images = new Image[imgCount];
        	// Sizes count only each image's body, not the 30 shared header bytes.
        	frameSizes = new short[imgCount];
        	
        	for (int i = 0; i < imgCount; i++){
        		frameSizes[i] = ds.readShort();
        	}
        		
           	ds = new DataInputStream(is); 
        	for (int i = 0; i < images.length; i++){
           		
        		// A size of 100 gives a 130-byte buffer, with the header at 0..17, the body at
        		// 18..117 and the trailer at 118..129.
        		byte[] currentImage = new byte[frameSizes[i] + 30];
    			System.arraycopy(headerBytes, 0, currentImage, 0, 18);
    			System.arraycopy(headerBytes, 18, currentImage, currentImage.length - 12, 12);

        		ds.readFully(currentImage, 18, frameSizes[i]); 

        		images[i] = Image.createImage(currentImage, 0, currentImage.length);
        	}
        } 
        
        catch (Exception e){
        	// Any read or decode failure is printed and not rethrown; images keeps whatever was
        	// filled before the failure.
        	e.printStackTrace();
        }
        finally {
			// Errors while closing are ignored.
			try {
				ds.close();
				is.close();
			}
			catch (Exception ex0) {}
		}
    }
    
    /**
     * Static, so each loadImages call replaces the images seen by all instances.
     */
    private static Image[] images;
	public Image[] getImages() {
		return images;
	}
	
	public void attach(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void loadStage(short code){
		
		loadImages(code);
	}

	public void setGameCode(short code) {
		gameCode = code;
	}
}
