/*
 * Generates numeric captcha strings and draws them into an image, giving each character a random
 * color and font. randomNum and CheckCodes are independent: a caller makes the code, keeps it, and
 * passes it to CheckCodes for rendering, as main does when it writes a sample PNG.
 */
package cn.alvarex.jdsmsserver.web;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public class ValidateCodeCreater {
	static {  
        // 以 headless 模式运行 AWT
        System.setProperty("java.awt.headless", "true");  
    }  
	/**
	 * Returns count digits in which no two neighbours are equal; nextInt(9) only yields 0..8, so
	 * word1[9] is never used. temp holds the previous digit, with -1 meaning none yet. From the
	 * second digit on, the generator is reseeded from the position, the previous digit and the
	 * clock.
	 */
	public String randomNum(int count){

		  String[] word1={"0","1","2","3","4","5","6","7","8","9"};
		
		String str = "";
		int temp=-1;
		Random rand = new Random();				
		for(int i=1; i<count+1; i++){
			 if(temp!=-1){				 	
				 rand = new Random(i*temp*(int)System.currentTimeMillis());	
			     }
			int t = rand.nextInt(9);
			// 相邻两位相同时重新生成
			if(temp!=-1&&temp==t){
				// A repeated digit throws away the whole string and starts over recursively; count
				// 0 returns an empty string.
				return randomNum(count);
			}
			temp = t;
			str += word1[t];
		}
		return str;		
	
	}
	/*
	*  图片宽 searchW
	*  图片 高 searchH
	*  字号大小 searchS
	*  X轴      searchX
	*  Y轴      searchY
	*  X轴间隔  searchJx
	*  Y轴间隔  searchJy
	*/
	public BufferedImage CheckCodes(String code,int searchW,int searchH,int searchS,int searchX ,int searchY,int searchJx,int searchJy){
		    Random random = new Random(); 
		    BufferedImage image = new BufferedImage(searchW, searchH, BufferedImage.TYPE_INT_RGB); 
		    java.awt.Graphics g = image.getGraphics(); 		
		    g.setColor(Color.white); 
		    g.fillRect(0, 0, image.getWidth(), image.getHeight());		 
		    Color[] color=new Color[]{
		    	Color.BLACK,
		    	Color.RED,
		    	Color.BLUE,
		    	Color.GREEN,
		    	Color.ORANGE,
		    	Color.DARK_GRAY,
		    	Color.CYAN,
		    	Color.PINK
		    	};
		    String[] fontSytle=new String[]{"Verdana","Microsoft Sans Serif","Comic Sans MS","Arial","宋体","新宋体"};
		    for(int i=0;i<code.length();i++){
		        int rIndex=random.nextInt(color.length); 
		        int fIndex=random.nextInt(fontSytle.length); 
		        g.setFont(new Font(fontSytle[fIndex], Font.BOLD, searchS)); 
		        g.setColor(color[rIndex]); 
		        // Characters step right by searchJx. The 1st and 3rd sit at searchY + 2*searchJy
		        // and the 2nd and 4th at searchY + searchJy, so the text zigzags. With main's
		        // values (4, 8, 20, 9) the four characters land at x 4, 24, 44, 64 and y 26, 17,
		        // 26, 17.
		        int iy=2;
		        if((i+1)%2==0)
		        	iy = 1;
		        g.drawString(code.substring(i, i+1),searchX+i*searchJx,searchY+iy*searchJy);		        
		    }
		    g.setColor(Color.BLACK);
		    // The border is drawn last, at width-1 and height-1, so its right and bottom edges
		    // stay inside the image.
		    g.drawRect(0, 0, image.getWidth()-1, image.getHeight()-1);
		    g.dispose();
		    return image;
	}

	public static void main(String[] args) {
		ValidateCodeCreater vcc =  new ValidateCodeCreater();
		  // Sample run: a 4-digit code on a 90x30 image at font size 20, written to code.png in
		  // the working directory.
		  BufferedImage image = vcc.CheckCodes(vcc.randomNum(4),90,30,20,4,8,20,9);
		   try {
		    ImageIO.write(image, "png", new FileOutputStream("code.png"));
			   } catch (FileNotFoundException e) {
			    e.printStackTrace();
			   } catch (IOException e) {
			    e.printStackTrace();
			   }//输出文件流
	}
}
