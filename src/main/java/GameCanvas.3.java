import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable
{
    int data1;
	static short []pixels;
    int[] pixelsRgdArray;
    String[][] sChat;
    boolean bKey;
    int textBoxWidth = 160;
    Image[] images;
    Animate zAnimate;
    int menuMarginX;
    int menuTop;
    int menuHeight;
    int menuLineHeight;
    String[] saveInfo;
    int totalArchives = 4;
    int iScrollOffset;
    int iChatRow;
    int stateParam;
    int stateCounter;
    boolean isTest;
    int totalMemory = 0;
    int freeMemory = 0;
    int actualLoops;
    int iTextBoxHeightMax;
    int iTextBoxHeight;
	boolean is_pause;
    int gameSubState;
    boolean unBlock;
    int iF = 0;
    int juBanIdx;
    int randomMbIdx = -1;
    int eventIndex;
    int iMArchives;
    String[] scrollText;
    int iScrollMove;
    int[] intData;
    String[] monsterName;
    short[][] shortData;
    int newCount;
    Image backBuffer2;
    Graphics backBuffer;
    int currentIdx;
    int animTick;
    int iKeyCode;
    int loadProgress;
    int loadTotal;
    Image iImageMuso;
    Image iImageMuso2;
    Image iImageMuso3;
    boolean showLogo1;
    boolean showLogo2;
    boolean showLogo3;
    boolean showMenu;
    boolean bInit;
    long iBreathColorTm;
    boolean showGrid;
    boolean altLayout;
	static Font font;
	static DirectGraphics dg ;
    final int frameDelay;
    int iPaintState;
    int targetLoops;
	MainMIDlet mid;
	boolean is_pause2;
    final int iScreenWidth;
    final int iScreenHeight;
    private int iSubCursor;
    // integrity check values, compared against Guard.keys before drawing
    public static int checkKey0 = 19475;
    public static int checkKey1 = 64562;
    public static int checkKey5 = 40866;
    public static int checkKey6 = 47551;
    public static int checkKey7 = 3072;
    

protected void paint(Graphics g)
{
	Graphics g2=g;
	// Nothing is drawn this frame unless checkKey1 matches Guard.keys[1]. Every draw method opens
	// with such a check against its own key index.
	if(checkKey1!=Guard.keys[1])return ;
	// While paused, the saved back buffer is shown, with the pixel overlay drawn on top of it,
	// instead of the current state's screen.
	if(is_pause)
	{
		g.setClip(0, 0, this.iScreenWidth, iScreenHeight);
		g2.drawImage(backBuffer2, 0, 0, 0);
		g.setClip(0, 0, this.iScreenWidth, iScreenHeight);
		if(MainMIDlet.useDirectGraphics)
		{
			dg=DirectUtils.getDirectGraphics ( g ) ;
			// The overlay is a short array of iScreenWidth × iScreenHeight pixels. The format
			// argument 4444 gives each pixel four bits per channel.
			dg.drawPixels(pixels, true, 0, iScreenWidth ,0, 0, iScreenWidth, iScreenHeight , 0,  4444  ) ;
		}else g.drawRGB(pixelsRgdArray, 0, iScreenWidth, 0, 0, iScreenWidth, iScreenHeight, true);
		// The day-count or monster caption appears only in this exact combination of sub-states
		// with iPaintState 7.
		if(unBlock==true&&data1==15&&gameSubState==7&&iPaintState==7)
		{
			g.setFont(font);
			if(iF==4)
			{
				if(juBanIdx==76)
					MainMIDlet.drawBorderedString(g,"一天过去了，未见林冲",0,0x808080,iScreenWidth>>1,(iScreenHeight>>1)-10,17,2);
				else if(juBanIdx==77)
					MainMIDlet.drawBorderedString(g,"两天过去了，未见林冲",0,0x808080,iScreenWidth>>1,(iScreenHeight>>1)-10,17,2);
				else if(juBanIdx==78)
					MainMIDlet.drawBorderedString(g,"三天过去了，未见林冲",0,0x808080,iScreenWidth>>1,(iScreenHeight>>1)-10,17,2);
			}else if(randomMbIdx!=-1&&currentIdx!=randomMbIdx)MainMIDlet.drawBorderedString(g,"读取< "+monsterName[randomMbIdx]+" >",0,0x808080,iScreenWidth>>1,iScreenHeight-5,33,2);
		}
	}else drawBox(g,iPaintState);
	if(is_pause2)
	{
            g.setFont(font);
            g.setClip(0, 0, this.iScreenWidth, iScreenHeight);
			g.setColor(0xffbb00);
			// The 120×70 box is centred. Shift binds looser than minus, so (iScreenWidth-120)>>1
			// is meant: a width of 240 gives x = 60.
			g.fillRoundRect(iScreenWidth-120>>1,iScreenHeight-70>>1,120,70,20,20);
			g.setColor(0x000000);
			g.fillRoundRect((iScreenWidth-120>>1)+1,(iScreenHeight-70>>1)+1,118,68,20,20);
			g.setColor(0xffffff);
			g.drawString(new String("游戏暂停中"), (iScreenWidth)>>1, (iScreenHeight>>1)-5,33);
			g.drawString(new String("按右软键继续"), (iScreenWidth)>>1, (iScreenHeight>>1)+5,17);
	}else if(sChat!=null)drawChat(g);
	int iScreenWidth2 = getWidth();
	// On a display wider than the game area, the right strip and the bottom strip are filled grey
	// so no stale pixels remain.
	if(iScreenWidth<iScreenWidth2)
	{
		// This clip is a fixed 240×320 and does not follow the real display size.
		g.setClip(0,0,240,320);
		g.setColor(128,128,128);
		int h=getHeight();
		int i2=iScreenWidth2-iScreenWidth;
		g.fillRect(iScreenWidth, 0,i2, h);
		g.fillRect(0,iScreenHeight,iScreenWidth,h-iScreenHeight);
		g.setFont(font);
		g.setColor(127,127,127);
		g.drawString("I LOVE NORTHWIND",iScreenWidth2>>1,h-20,17);
	}
	if(isTest)
	{
		g.setClip(0, 0, iScreenWidth, iScreenHeight);
		g.setColor(0xff0000);
		g.drawString("总计内存："+(totalMemory/1024),10,25,0);
		g.drawString("使用内存："+((totalMemory-freeMemory)/1024),10,40,0);
		g.drawString("单次循环：设定"+targetLoops+" 实际 "+actualLoops,10,10,0);
	}
}
/**
 * Appends one wrapped message to sChat. The array grows by exactly one row per call.
 */
void addCursor(String info)
{
	if(checkKey0!=Guard.keys[0])return ;
	// m counts the completed steps, so the error log shows how far the call got before failing.
	int m=0;
try
{
	String sChatArray[][] =null;
	if(sChat!=null)
	{
		sChatArray = new String [ sChat.length + 1 ][];
		for(int i=0;i<sChat.length;i++)sChatArray[i]=sChat[i];
	}else
	{
		sChatArray = new String [ 1 ][];
		// The displayed row resets to 0 only when the first message arrives. Later appends keep
		// the current row.
		iChatRow=0;
	}
	m++;
	// Wrapping leaves a 10-pixel margin inside textBoxWidth.
	sChatArray[sChatArray.length-1]=MainMIDlet.splitString(info,textBoxWidth-10,0,font);
	sChat=sChatArray;
	m++;
	// The box is 18 pixels per wrapped line plus 10. For example, 3 lines give 64, stored as both
	// the current and the maximum height.
	iTextBoxHeightMax=(iTextBoxHeight=sChat[iChatRow].length*18+10);
	sChatArray=null;
	m++;
}catch(Exception e){System.out.println("pushTiShiStrErro="+m+";"+e.toString());}
}

/**
 * Dispatches on the paint state. Index 12 and unknown values draw nothing. States 3 and 4 share
 * the scroll view, and 9 draws the map with a dialog over it.
 */
void drawBox(Graphics g,int index)
{
	if(checkKey5!=Guard.keys[5])return ;
	g.setClip(0, 0, iScreenWidth, iScreenHeight);
	g.setFont(font);
	switch(index)
	{
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawMainMenu(g);
			break;
		case 2:
			drawOptionMenu(g,false);
			break;
		case 3:
			drawMenuScroll(g,menuMarginX, menuTop, menuHeight, menuLineHeight,scrollText,false);
			break;
		case 4:
			drawMenuScroll(g,menuMarginX, menuTop, menuHeight, menuLineHeight,scrollText,false);
			break;
		case 5:
			drawShop(g,false);
			break;
		case 6:
			drawLoading(g);
			break;
		case 7:
			drawGame(g);
			break;
		case 8:
			drawFight(g,false);
			break;
		case 9:
			drawGame(g);
			drawDialog(g);
			break;
		case 10:
			drawItemPanel(g,false);
			break;
		case 11:
			drawQuest(g);
			break;
		case 13:
			drawTabFrame(g);
			break;
		case 14:
			drawSelectFrame(g);
			break;
		case 15:
			drawBackpack(g,false);
			break;
		default:break;
	}
}
void drawSplash(Graphics g)
{
if(checkKey6!=Guard.keys[6])return ;
	// Stamps the start time once, on the first splash frame.
	if(!bInit)
	{
		iBreathColorTm = System.currentTimeMillis();
		bInit = true;
	}
	if(!showMenu)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, iScreenWidth, iScreenHeight);
	}
	
	if(showLogo1)
		g.drawImage(iImageMuso, iScreenWidth>>1, iScreenHeight>>1, 3);
	else if(showLogo2)
		g.drawImage(iImageMuso2, iScreenWidth>>1, iScreenHeight>>1, 3);
	else if(showLogo3)
		g.drawImage(iImageMuso3, iScreenWidth>>1, iScreenHeight>>1, 3);
	else if(showMenu) {
		int addX=72,addY=75,x=12,y=79;
		if(altLayout)
		{
			if(showGrid)
			{
				drawBackground(g);
				g.setClip(0, 0, iScreenWidth, iScreenHeight);
				g.setColor(0xffac6d);
				// The highlight cell comes from iKeyCode in a 3-column grid with 74-pixel columns
				// and 104-pixel rows. Key 4 lands at column 1, row 1: x = 86, y = 183.
				g.fillRoundRect(x+74*(iKeyCode%3),y+104*(iKeyCode/3),67,80,10,10);
				g.setColor(0xfd882b);
				g.fillRoundRect(x+1+74*(iKeyCode%3),y+1+104*(iKeyCode/3),65,78,10,10);
				if(iSubCursor==0)zAnimate.paintFrame(g, iScreenWidth >> 1, iScreenHeight >> 1, 1);
				else zAnimate.paintFrame(g, iScreenWidth >> 1, iScreenHeight >> 1, 0);
			}else 
			{
				g.drawImage(images[0], 0, 0, 0);
				zAnimate.paintCurrent(g, 157, 170);
				zAnimate.paintFrame(g, iScreenWidth >> 1, iScreenHeight  - 33, 2);
				g.setClip(0, 0, iScreenWidth, iScreenHeight);
			}
		}else
		{
			drawBackground(g);
			g.setClip(0, 0, iScreenWidth, iScreenHeight);
			y=37;x=16;addY=75;addX=72;
			// Only keys 0 to 3 get the pressed, black cell. Other keys keep the orange highlight.
			if(bKey&&(iKeyCode==0||iKeyCode==1||iKeyCode==2||iKeyCode==3))
			{
				g.setColor(0);
				g.fillRoundRect(x+addX*(iKeyCode%3),y+addY*(iKeyCode/3),64,66,10,10);
			}else
			{
				g.setColor(0xffac6d);
				g.fillRoundRect(x+addX*(iKeyCode%3),y+addY*(iKeyCode/3),64,66,10,10);
				g.setColor(0xfd882b);
				g.fillRoundRect(x+1+addX*(iKeyCode%3),y+1+addY*(iKeyCode/3),62,64,10,10);
			}
			if(iSubCursor==0)zAnimate.paintFrame(g, iScreenWidth >> 1, (iScreenHeight >> 1)-2, 42);
			else zAnimate.paintFrame(g, iScreenWidth >> 1, (iScreenHeight >> 1)-2,41);
			if(!bKey)zAnimate.paintFrame(g, iScreenWidth >> 1, (iScreenHeight >> 1)-2, 88);
		}
	}
}

void drawBackground(Graphics g)
{
	if(checkKey0!=Guard.keys[0])return ;
	g.setClip(0, 0, iScreenWidth, iScreenHeight);
	if(altLayout)
	{
		if(iPaintState==6)
		{
			g.setColor(0xffcc66);
			g.fillRect(0, 24, iScreenWidth, iScreenHeight-24);
			g.setColor(0xf4b943);
			g.fillRect(0, 24, 6, iScreenHeight-24);
			g.fillRect(iScreenWidth-6, 24, 6, iScreenHeight-24);
			g.fillRect(14, 16, 2, iScreenHeight-16);
			g.fillRect(iScreenWidth-16, 24, 2, iScreenHeight-24);
			// Runs ceil((height-24)/32) + 1 tile rows so the last partial row is covered. A height
			// of 320 gives 10 + 1 rows.
			for(int i=(iScreenHeight-24+31)/32;i>=0;--i)
			{
				g.drawImage(images[3], 16, 24+32*i, 0);
				g.drawImage(images[3], 48, 24+32*i, 0);
				g.drawImage(images[3], iScreenWidth-48, 24+32*i, 0);
				g.drawImage(images[3], iScreenWidth-80, 24+32*i, 0);
			}
			g.setColor(0x842100);
			g.fillRect(0, 0, iScreenWidth, 24);
			g.setColor(0xfd882b);
			g.fillRect(0, 0, iScreenWidth, 22);
		}else g.drawImage(images[1], 0, 0, 0);
	}
	else
	{
		g.setColor(0xffcc66);
		g.fillRect(0, 16, iScreenWidth, iScreenHeight-16);
		g.setColor(0xf4b943);
		g.fillRect(0, 16, 6, iScreenHeight-16);
		g.fillRect(iScreenWidth-6, 16, 6, iScreenHeight-16);
		g.fillRect(14, 16, 2, iScreenHeight-16);
		g.fillRect(iScreenWidth-16, 16, 2, iScreenHeight-16);
		// The same tiling with a 16-pixel top band. A height of 320 gives 10 + 1 rows.
		for(int i=(iScreenHeight-16+31)/32;i>=0;--i)
		{
			g.drawImage(images[3], 16, 16+32*i, 0);
			g.drawImage(images[3], 48, 16+32*i, 0);
			g.drawImage(images[3], iScreenWidth-48, 16+32*i, 0);
			g.drawImage(images[3], iScreenWidth-80, 16+32*i, 0);
		}
		zAnimate.paintFrame(g, iScreenWidth >> 1, iScreenHeight >> 1, 40);
	}
}
void drawMenuScroll(Graphics g,int x,int y,int h,int lineHeight,String array[],boolean btest)
{
	if(checkKey1!=Guard.keys[1])return ;
	// The frame is rebuilt only when drawing into the back buffer. Otherwise the buffered frame is
	// copied and only the text is redrawn.
	if(g==backBuffer)
	{
		drawBackground(g);
		int w=iScreenWidth-x*2;
		g.setClip(x-1, y-1, w+3, h+3);
		g.setColor(0xffffff);
		g.setColor(0xc0bfbf);
		g.drawLine(x, y+h, x+w, y+h);
		g.setColor(12373);
		g.setColor(0x000000);
		g.drawRect(x,y, w+3, h+3);
		g.drawLine(x+w-10, y+1, x+w-10, y+h);
		g.setColor(0x404040);
		g.setColor(0x6a6363);
		g.drawRect(x-1,y-1,w+2,h+2);
		g.drawLine(x+w-11,y,x+w-11,y+h);
		g.setColor(0xffffff);
		g.setColor(0xc0bfbf);
		g.drawLine(x+w-12, y, x+w-12, y+h);
		g.drawLine(x+w, y, x+w, y+h);
		g.setClip(0, 0, iScreenWidth, iScreenHeight);
		// Plain grey arrows and an empty track are drawn when the text is taller than the box.
		// Otherwise the arrows are black and the track is filled.
		if(h<array.length*lineHeight)
		{
			g.setColor(0x808080);
			for(int i=0;i<7;i++)g.drawLine(iScreenWidth-x-5,y+3,iScreenWidth-x-8+i,y+6);
			for(int i=0;i<7;i++)g.drawLine(iScreenWidth-x-5,y+h-3,iScreenWidth-x-8+i,y+h-6);
			g.setColor(0);
			g.drawRect(iScreenWidth-x-8,y+8,6,h-16);
		}else
		{
			g.setColor(0);
			for(int i=0;i<7;i++)
			{
				g.drawLine(iScreenWidth-x-5,y+h-3,iScreenWidth-x-8+i,y+h-6);
				g.drawLine(iScreenWidth-x-5,y+3,iScreenWidth-x-8+i,y+6);
			}
			g.fillRect(iScreenWidth-x-8, y+8, 7, h-15);
		}
		g.setClip(0, 0, iScreenWidth, iScreenHeight);
		if(iPaintState==4)MainMIDlet.drawBorderedString(g,"游戏帮助",0,0xffffff,iScreenWidth>>1,y-23,17,1);
		else MainMIDlet.drawBorderedString(g,"关　　于",0,0xffffff,iScreenWidth>>1,y-23,17,1);
		if(altLayout)MainMIDlet.drawBorderedString(g,"返回",0,0,iScreenWidth-2,iScreenHeight,40,2);
		else zAnimate.paintFrame(g, iScreenWidth, iScreenHeight, 80);
	}else g.drawImage(backBuffer2, 0, 0, 0);
	if(btest)return ;
	// By default every line is drawn. start and end are narrowed below to the lines that fall
	// inside the box.
	int start=0,end=array.length-1;
	g.setClip(0, 0, iScreenWidth, iScreenHeight);
	if(h<array.length*lineHeight)
	{
		g.setColor(0);
		if(iScrollOffset<y)
			for(int i=0;i<7;i++)g.drawLine(iScreenWidth-x-5,y+3,iScreenWidth-x-8+i,y+6);
		// iScrollOffset ranges from y (top) down to y+h-length*lineHeight-10 (bottom). The down
		// arrow hides at the bottom and the up arrow at the top.
		if(iScrollOffset!=y+h-array.length*lineHeight-10)
			for(int i=0;i<7;i++)g.drawLine(iScreenWidth-x-5,y+h-3,iScreenWidth-x-8+i,y+h-6);
		g.setColor(0);
		// The thumb moves through h-24 pixels in proportion to the distance scrolled. With h = 100
		// it sits at y+9 at the top and y+85 at the bottom.
		g.fillRect(iScreenWidth-x-8, y+9+(h-24)*(y-iScrollOffset)/(array.length*lineHeight-h+10), 7,7);
		// Scrolling stops while the pause box is up. The offset is clamped to the range above.
		if(!is_pause2)
		{
			iScrollOffset+=iScrollMove;
			if(iScrollOffset>=y)iScrollOffset=y;
			else if(iScrollOffset<=y+h-array.length*lineHeight-10)iScrollOffset=y+h-array.length*lineHeight-10;
		}
	}
	// First visible line, for example (y-offset)/lineHeight = 60/20 = line 3.
	if(iScrollOffset<y-lineHeight)
		start=(y-iScrollOffset)/lineHeight;
	if(array.length*lineHeight+iScrollOffset>y+h)
		end=(y+h-iScrollOffset)/lineHeight;
	// The clip keeps partially visible lines inside the box.
	g.setClip(0, y, iScreenWidth, h);
	g.setColor(0);
	for(int i=start;i<end+1;++i)g.drawString(array[i], x+5, iScrollOffset+i*lineHeight+5, 0);
}
void drawMainMenu(Graphics g)
{
	if(checkKey6!=Guard.keys[6])return ;
	drawBackground(g);
	int i=1,svTmp=15;
	// Key 4 includes slot 0 (new game) and packs the boxes with a 3-pixel gap. Otherwise slots
	// start at 1 with a 15-pixel gap.
	if(iKeyCode==4){i-=1;svTmp=3;}
	int indexHeight=50,padding=10;
	// Centres the stack of boxes, then moves it down 12. With 4 archives, slots 1 to 3 and a
	// height of 320: 3·50 + 2·15 = 180, so (320-180)>>1 + 12 = 82.
	int cPosY=(iScreenHeight-indexHeight*(totalArchives-i)-svTmp*((totalArchives-1)-i)>>1)+12;
	int h=cPosY;
	int index2=0;
	for(int index=i;index<totalArchives;index++)
	{
		cPosY=h+index2++*(indexHeight+svTmp)-1;
		g.setColor(0xff8833);
		g.fillRect(10, cPosY, iScreenWidth-20, indexHeight);
		if(index==iMArchives)drawRoundRect(g,padding,cPosY,iScreenWidth-(padding<<1),indexHeight,0xffffff,0);
		else drawRoundRect(g,padding,cPosY,iScreenWidth-(padding<<1),indexHeight,0,0xffffff);
		g.setColor(0);
		if(index==0)
		{
			if(index==iMArchives)
			{
				MainMIDlet.drawBorderedString(g,"<新游戏>",0xff,0x0404a0,padding+10,cPosY+8,0,2);
				MainMIDlet.drawBorderedString(g,"开始新旅程。",0xff,0x0404a0,padding+10,cPosY+26,0,2);
			}
			else
			{
				g.drawString("<新游戏>",padding+10,cPosY+8,0);
				g.drawString("开始新旅程。",padding+10,cPosY+26,0);
			}
		}else 
		{
			// Each save uses two saveInfo entries: a title at index*2 and a detail at index*2+1.
			if(saveInfo[index*2]!="")
			{
				if(index==iMArchives)
				{
					MainMIDlet.drawBorderedString(g,saveInfo[index*2],0xff,0x0404a0,padding+10,cPosY+8,0,2);
					MainMIDlet.drawBorderedString(g,saveInfo[index*2+1],0xff,0x0404a0,padding+10,cPosY+26,0,2);
				}
				else
				{
					g.drawString(saveInfo[index*2],padding+10,cPosY+8,0);
					g.drawString(saveInfo[index*2+1],padding+10,cPosY+26,0);
				}
			}
			else
			{
				if(index==iMArchives)MainMIDlet.drawBorderedString(g,"<空存档>",0xff,0x0404a0,padding+10,cPosY+20,0,2);
				else g.drawString("<空存档>",padding+10,cPosY+20,0);
			}
		}
		}
		// The cursor frame follows iMArchives, offset by the first shown slot i.
		if(!altLayout)drawCursor(g,padding-3,h+(iMArchives-i)*(indexHeight+svTmp)-3,iScreenWidth-(padding-3<<1),indexHeight+7,true);
	if(iKeyCode!=4)
	{
	if(!altLayout)
	{
		zAnimate.paintFrame(g, iScreenWidth, iScreenHeight, 80);
		zAnimate.paintFrame(g, 0, iScreenHeight, 43);
	}
	}
 }
String padTwoDigits(int value)
{
    if(checkKey7!=Guard.keys[7])return null;
    // Pads to two digits: 7 gives "07" and 12 gives "12". Negative values are not padded.
    return (( value<10 ? "0" : "" ) + value);
}
void drawLoading(Graphics g)
{
	if(checkKey0!=Guard.keys[0])return ;
	drawBackground(g);
	int x=46,y=130;
	g.setColor(0xffffff);
	g.fillRect(x+16,y,132,16);
	g.fillRect(x,y+16,144,36);
	g.fillRect(x+16,y+52,132,16);
	g.setColor(0);
	g.fillRect(x+18,y+2,128,12);
	g.fillRect(x+2,y+18,16,32);
	g.fillRect(x+18,y+54,128,12);
	g.fillRect(x+18,y+14,124,40);
	g.setColor(0xffffff);
	g.fillRect(x+6,y+22,16,24);
	g.fillRect(x+22,y+6,120,56);
	int colors[] = {0xff0000,0xff6600,0xffcc00,0xccff00,0xff00};
	// Shows 1 to 5 bars by progress. For example, 3 of 10 gives 5·3/10+1 = 2 bars. The bar count
	// is capped at 5 when complete, and the colour is chosen from it.
	int c = 5*loadProgress/loadTotal+1;
	if(c>5)c = 5;
	g.setColor(colors[c-1]);
	for(int i=0; i<c; i++)g.fillRect(x+122-i*24,y+10,16,48);
	// The text grows from 6 to 11 characters as animTick cycles, revealing the dots one by one.
	MainMIDlet.drawBorderedString(g,"读 取 中 . . .".substring(0, 6 + animTick % 6), 0xffffff, 0, x + 40, y +72, 0,1);
}

}
