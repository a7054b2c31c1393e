import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    private static byte[] packedData;
    private static final int[][] bonusTable;
    private static final int[] colorTable;
    private static final int[] valueTable;
    private static final String[] labels;
    private static final int[] itemSlots;
    private static final int[] indexTable;
    private static final int baseValue;
    private static int stateValue;
    private static short[] shortTable;
    public static final int[] charCodes;
    private static short[][] imageTable;
    private static int cardCount;
    public static final int[] keyState;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String currentText;
    private static boolean hasSecondUrl;
    private static String secondUrl;
    private static Image cursorImage2;
    private static Image fadeImage;
    private static Image ballImage;
    private static Image backgroundImage;
    private static Image iconSheet;
    private static Image bannerImage2;
    private static Image buttonImage;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image dimRightImage;
    private static Image brightLeftImage;
    private static Image brightRightImage;
    private static Image bannerImage;
    private static Image panelImage;
    private static Image buttonImage2;
    private static Image bannerImage3;
    private static Image highlightImage;
    private static Image footerImage;
    private static Image gaugeImage;
    private static InputStream resourceStream;
    private static int bufferPos;
    public static byte[] dataBlock;
    private static int dataLength;
    private static byte phase;
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;
    private static int[] offsets;
    private static final int[] colorMap;
    private static int lastRow;
    private static int pendingCount;
    public static String[] strings;
    public static Animation activeScreen;
    public static Animation bodyText;
    public static final byte[] footerData;
    public static final byte[] bodyBytes;
    public static int fontHeight;
    private static int highlightTop;
    private static int highlightBottom;
    private static int cursorX;
    private static int[] cardStats;
    private static int itemCount;
    private static short[] activeScript;
    private static int selectedIndex;
    private static String statusText;
    public static short keyInput;
    public static int currentTeam;
    private static int baseIndex;
    private static int[] slotIds;
    private static int firstVisible;
    private static int lastVisible;
    private static int highlightColor;
    private static int currentUnit;
    private static int[][] cachedFrames;
    private static int actionState;
    private static int headerY;
    private static int buttonY;
    private static int timerTicks;
    private static long deadline;
    private static int dragY;
    public static int hintIndex;
    public static Command[] players;
    private static short bonusGold;
    public static int frameCounter;
    private static long lastFrameTime;
    public static int dirtyFlags;

    private static final void drawPanel(int x, int y, int w, int h)
    {
        graphics.setColor(0x444444);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(0xEEEEEE);
        graphics.drawRect(x-2, y-3, w+3, h+5);

        graphics.setColor(0x889988);
        graphics.drawRect(x-1, y-2, w+1, h+3);
        graphics.fillRect(x-1, y-1, w+1, 1);
        graphics.fillRect(x-1, y+h, w+1, 1);
    }

	private static final void drawTitle()
    {
		drawPanel(72, 35, 75, 44);
        graphics.drawImage(buttonImage2, 110, 60, 3);
        for(int i=0; i<5; ++i)
            drawText(strings[bonusTable[i][0]], 110 + bonusTable[i][1] + bonusTable[i][3], 60 + bonusTable[i][2] + bonusTable[i][4], 0x21);
    }
	
	private static final boolean isItemAvailable(Command cmd)
	{
		return (cmd.type==0) || ((cmd.type>=11) && (cmd.slotType==1));
	}
	
	private static final void drawPreview(byte[] a, byte[] b, int trans, boolean im) {
        int x0, y0;
        // trans picks the bonusTable columns: trans..trans+1 are the spoke direction and
        // trans+2..trans+3 the label offset. A trans of 5 needs rows with at least nine columns.
        if(trans == 1)
        {
            x0 = 110;
            y0 = 58;

            drawPanel(72, 34, 75, 44);
            graphics.drawImage(buttonImage2, 110, 58, 3);
        }
        else
        {
            x0 = 189;
            y0 = 59;
            
            drawPanel(160, 34, 57, 50);
            graphics.drawImage(bannerImage3, 189, 59, 3);
        }
        
        // Labels
        for(int i=0; i<5; ++i)
            drawText(strings[(i==2&&im)?0x33:bonusTable[i][0]], x0+bonusTable[i][trans]+bonusTable[i][trans+2], y0+bonusTable[i][trans+1]+bonusTable[i][trans+3], 0x21);

        // Stat polygon: first the main values, then the compared ones in the highlight color
        byte[] cur = a;
        graphics.setColor(0xDD0011);
        for(;;)
        {
        	// Each point lies on a spoke. The radius is v*3+19, so a value of 0 gives 19 and 10
        	// gives 49. The spoke direction from bonusTable is in 1/64 units, so a component of 64
        	// moves the full radius. The pen starts at spoke 4 so that the five lines close the
        	// polygon.
        	int x = x0+(((cur[4]*3)+0x13)*bonusTable[4][trans]>>6);
            int y = y0+(((cur[4]*3)+0x13)*bonusTable[4][trans+1]>>6);

            for(int ii=0; ii<5; ++ii)
            {
                // With im set, spoke 2 shows stat 5 instead of stat 2, matching the label swapped
                // to string 0x33 above.
                final int _x = x0+((((((ii==2&&im)?cur[5]:cur[ii])*3)+0x13)*bonusTable[ii][trans])>>6);
                final int _y = y0+((((((ii==2&&im)?cur[5]:cur[ii])*3)+0x13)*bonusTable[ii][trans+1])>>6);
                graphics.drawLine(x, y, _x, _y);
                x = _x;
                y = _y;
            }
            
            // The same array passed as both a and b is drawn once. A null b stops after the main
            // polygon. A null a is not allowed.
            if(cur == b) break;
            if(b == null) break;

            cur = b;
            graphics.setColor(highlightColor);
        }
    }

    private static final void drawWheel(int id, int x, int y, int d, boolean im) {
        final int[] ofs = cachedFrames[id];
        // Each team owns 16 consecutive players (id<<4), of which the first 11 are placed on the
        // wheel.
        final int base = id<<4;

        // Frame drawn as four mirrored quarters
        graphics.drawRegion(highlightImage, 0, 0, 38, 25, 0, x+1, y+1, 32|8);
        // Transforms 2, 1 and 3 are horizontal mirror, vertical mirror and 180° rotation. Their
        // anchors are flipped to match, so the four 38x25 quarters meet at (x, y).
        graphics.drawRegion(highlightImage, 0, 0, 38, 25, 2, x, y+1, 32|4);
        graphics.drawRegion(highlightImage, 0, 0, 38, 25, 1, x+1, y, 16|8);
        graphics.drawRegion(highlightImage, 0, 0, 38, 25, 3, x, y, 16|4);

        // ofs holds three ints per marker: x offset, y offset and a mask whose lowest set bit
        // picks the 7-pixel frame. That makes 33 entries for 11 markers. im mirrors only the x
        // offset.
        for(int i=0, j=0; i<11; ++i)
        {
            final int ix = x-3 + (im?-ofs[j++]:+ofs[j++]);
            final int iy = y-3 + -ofs[j++];

            final int c;
            // A marker whose bit is set in d shows frame 4 while bit 2 of frameCounter is clear,
            // so it blinks every four frames.
            if(((frameCounter&4) != 0) || ((d&(1<<i)) == 0))
                c = lowestBitIndex(ofs[j+0]);
            else
                c = 4;
            ++j;

            graphics.setClip(ix, iy, 7, 7);
            graphics.drawImage(footerImage, ix-(c*7), iy, 4|16);
            
            if(players[base+i].disabled)
            {
            	graphics.setColor(0x000000);
            	graphics.drawLine(ix, iy, ix+7, iy+7);
            }
        }
        // The full 220x176 clip must be restored, or later drawing stays cut to the last 7x7
        // marker.
        graphics.setClip(0, 0, 220, 176);
    }

    private static final void drawSlot(int i, int x, int y) {
        graphics.setColor(0x334433);
        graphics.fillRect(x,    y, 22, 11);

        // i is expected to hold a single bit. Any other value takes its label from string 0.
        graphics.setColor(colorMap[lowestBitIndex(i)]);
        graphics.fillRect(x, y+9, 22, 2);

        drawText(strings[(1==i)?0x13b:(2==i)?0x138:(4==i)?0x13d:(8==i)?0x13a:(0x10==i)?0x13e:(0x20==i)?0x13c:(0x80==i)?0x13f:(0x40==i)?0x139:0], x+11, y+5, 3);
    }

    private static final void updateScroll()
    {
        // The visible window is six rows of 16. Moving past either end wraps to the other page,
        // with the selection on its far row.
        if((keyState[4]&(0x0200|0x0001)) != 0)
        {
        	if(--selectedIndex < firstVisible)
        	{
	        	if(firstVisible<=0)	// wrap to the last page
        		{
        			lastVisible = 16;
        			firstVisible = 10;
        			selectedIndex = lastVisible-1;
        		} else
	        	{
	        		--firstVisible;
	        		--lastVisible;
        		}
        	}
        }
        else if((keyState[4]&(0x8000|0x0002)) != 0)
        {
            if(++selectedIndex >= lastVisible)
            {
                if(lastVisible<16)
                {
                	++firstVisible;
                	++lastVisible;
            	}else		// wrap to the first page
                {
            		firstVisible = 0;
	                lastVisible = 6;
	                selectedIndex = 0;
                }
            }
        }
    }
	
    private static final void drawItemList(byte flags) {
        final int idx = selectedIndex + baseIndex;

        if(0 != dirtyFlags)
        {
        	if((flags&4) != 0)
        	{
        		drawTitleBar(12, 17, 42, false);
        		drawText(bonusGold+" "+strings[0x1b], 190, 19, 10);
        	}
        	else
        	{
                drawTitleBar(12, 17, 23, false);
        		drawStageInfo(currentTeam, 14, 8, false, false);
        	}
        }

        if(0 != dirtyFlags)
        {
        	graphics.setColor(0xeeeeee);
        	graphics.fillRect(3, 81, 111, 68);
        }
        if(0 != dirtyFlags)
        {
            drawScrollArrows(16, 110, 73, 70+81, 8);

            if(((flags&2)!=0)&&(-1!=currentUnit))
            {
                drawPreview(players[baseIndex+currentUnit].stats, players[idx].stats, 5, isItemAvailable(players[baseIndex+currentUnit])||isItemAvailable(players[idx]));
            }
            else
            {
            	drawPreview(players[idx].stats, null, 5, isItemAvailable(players[idx]));
            }
            
            graphics.setColor(0xcccccc);
            graphics.fillRect(172, 106, 33, 48+1);
        	graphics.setColor(0xeeeeee);
        	graphics.drawRect(172, 105, 32, 49+1);
        }
        if(0 != dirtyFlags)
        {
            int y = 81+26;
            drawSlot(players[idx].slotType, 177, y);
            // Up to three more slots from the mask, gray boxes for the rest
            for(int i=0, j=0; i<3; ++j)
            {
                // Once all eight mask bits are scanned, gray boxes pad the column so three extra
                // slots are always drawn.
                if(j >= 8)
                {
                    y += 12;
                    graphics.setColor(0x777777);
                    graphics.fillRect(177, y, 22, 11);
                    ++i;
                    continue;
                }
                final int f = players[idx].slotMask&(1<<j);
                if(0 == f)
                    continue;

                y += 12;
                drawSlot(f, 177, y);
                ++i;
            }
        }

        int x0 = 16, x1 = 39, x2 = 42;
        if(0 != (flags&4))
        {
        	x0 = 4;
            x1 = 27;
            x2 = 30;
        }
        int y = 82;
        for(int i=firstVisible; i<lastVisible; ++i) {
            final int index = baseIndex+i;
            
            if(0 != dirtyFlags)
            {
	            final int stripe = (i&1)!=0? 0x444444: 0x777777;
	            int c;
	            
	            if(selectedIndex != i) {
	                if(((flags&2) != 0)&&(currentUnit==i))
	                    c = 0xDD0011;
	                else c = ((i&1)!=0)? (i<11? 0x777777: 0x668866): (i<11? 0xcccccc: 0x99DD88);
	            }else {
	                c = highlightColor;
	                Command star;
	                if(((flags&2) != 0) && (null != (star = players[idx].linked))) {
	                    
	                	graphics.setColor(0xeeeeee);
	                    graphics.fillRect(63, 13, 95, 11 + 2);
		            
		                final int sx = 64;
		                drawSlot(star.slotType, sx, 14);
		                graphics.setColor((selectedIndex<11)?0x99DD88: 0xcccccc);
		                graphics.fillRect(sx+22+1, 14, 69+1, 11);
		                drawText(star.name, 122, 19, 3);
	                }
	            }
                graphics.setColor(stripe);
                if(0 != (flags&4))
                {
                	graphics.fillRect(102, y, 11, 11);
                    int sum=0;
                    // Sums stats 0 through 5, the same six values the preview polygon reads.
                    for(int j=6; j-->0; )
                        sum += players[index].stats[j];
                    drawText(String.valueOf(sum), 107, y+5, 3);
                }
                else
                {
                    graphics.fillRect(4, y, 11, 11);
                }

	            if(i<11)
	            {
	                // Rows below 11 take the slot from the team's formation, which is the third
	                // int of each marker triple used by drawWheel. Bench rows use the player's own
	                // slot type.
	                drawSlot(cachedFrames[currentTeam][(i*3)+2], x0, y);
	            }
	            else
	            {
	                drawSlot(players[index].slotType, x0, y);
	            }
                graphics.setColor(c);
	            graphics.fillRect(x1, y, 75-1, 11);
	            drawText(players[index].name, x2, y+5, 6);
			}
            if(0 != (flags&1)) {
                final byte stt = players[index].status;
                // Tests run from highest priority down, so bit 0x10 wins over bit 4. The icon
                // value is a bit set read below. 2 is solid red and 3 is blinking red. 4 is solid
                // yellow and 5 is blinking yellow. 21 adds a solid second marker, and 29 makes
                // both markers blink.
                final int icon;
                if(0 == stt)
                    icon = 0;
                else if(0 != (stt & 0x10))
                    icon = 2;
                else if(0 != (stt & 4))
                    icon = 3;
                else if(0 == (stt & 3))
                    icon = 4;
                else if(0 != (stt & 8))
                    icon = 21;
                else if(3 == (stt & 3))
                    icon = 29;
                else
                    icon = 5;
				
                final int h = 6;
                // Bits 1 and 8 make a marker blink with the frame counter
                if(0 != (icon&6))
                {
                	if((0 != (icon&1)) && (0 == (frameCounter&6)))
                		graphics.setColor(0x000000);
                	else if(0 != (icon&2))
                		graphics.setColor(0xff0000);
                	else
                		graphics.setColor(0xffdd00);
                	// The subtraction binds before the shift, centering the marker in the 11-pixel
                	// row. A fontHeight of 7 gives an offset of 2.
                	graphics.fillRect(105, y+(11-fontHeight>>1), h, fontHeight);
                	graphics.setColor(0x000000);
                	graphics.drawRect(105, y+(11-fontHeight>>1), h-1, fontHeight-1);
                }
                if(0 != (icon&0x10))
                {
                	if((0 != (icon&8)) && (0 == (frameCounter&6)))
                		graphics.setColor(0x000000);
                	else
                		graphics.setColor(0xffdd00);
                	graphics.fillRect(103, y+(11-fontHeight>>1)+2, h, fontHeight);
                	graphics.setColor(0x000000);
                	graphics.drawRect(103, y+(11-fontHeight>>1)+2, h-1, fontHeight-1);
                }
            }
            y += 11;
        }

    }
    
	
	private static final void drawStatus() {
		
		drawTitleBar(15, 17, 23, true);
        drawStageInfo(0, 17, -1, false, false);
		drawStageInfo(1, 17, -1, false, false);
        drawText("-", 110, 22, 3);

        // Scores use the body font. The screen font must be restored afterwards for everything
        // drawn next.
        setFont(bodyText, bodyBytes);
        drawText(String.valueOf(GameState.scores[0]), 110-5, 22, 10);
        drawText(String.valueOf(GameState.scores[1]), 110+5, 22, 6);
        setFont(activeScreen, footerData);
	}
	
	private static final void drawBanner(String text, int top)
    {
    	graphics.setColor(0x777777);
        graphics.fillRect(0, top, 220, dragY);
		drawHighlightBand(top, top+dragY, (byte)0);
        drawWrappedText(text, (char)'|', 110, top+(dragY>>1), 3, -1);
    }

    private static final int drawRow(int y, int index, int mon, String key, String desc, int color0, int color1) {
        graphics.setColor(color0);
        graphics.fillRect(0, y, 130, 13);
        graphics.setColor(color1);
        graphics.fillRect(130, y, 90, 13);

        drawText(index+" .", 19, y+(13>>1), 0|10);
        drawSlotFrame(24, y+1, mon, 0);

        drawText(key, 49, y+(13>>1), 0|6);

        drawText(desc, 175, y+(13>>1), 0|3);

        y += 13;
        graphics.setColor(0x222222);
        graphics.fillRect(0, y++, 220, 1);
        // The returned y is 14 past the input: the 13-pixel row plus a 1-pixel separator.
        return y;
    }
    

    private static final void drawScore() {
        if(GameState.mode > 3) {
            drawWheelRowSlot(0, 220, 30, 76, 0, true);
            
            // Only the low byte of scores 2 and 3 counts. In mode 5 the full scores 4 and 5 are
            // added on top.
            int yoru = (GameState.scores[2]&0xff);
            int asa = (GameState.scores[3]&0xff);
            if(GameState.mode == 5)
            {
	            yoru += GameState.scores[4];
	            asa += GameState.scores[5];
            }
            
            final String yoruText = String.valueOf(yoru);
            final String asaText = String.valueOf(asa);
            drawText("-", 172, 36, 3);
            drawText(yoruText, 167, 36, 0xA);
            drawText(asaText, 177, 36, 0x6);
	        // The brackets are placed by the measured width of each number, so they hug the
	        // right-aligned and left-aligned values.
	        drawText("( ", 167-stringWidth(yoruText), 36, 10);
	        drawText(" ) "+strings[0x135], 177+stringWidth(asaText), 36, 6);
        }
    }

    private static final void drawMenuItems() {
    	openResource("/v");
        int i = 22;
        // Loads entries 21 down to 0 from one open resource, then frees its buffer.
        do
        {
            --i;
            GameState.entries[i].load(i);
        } while(0 != i);
        releaseBuffers();
    }

    private static final void drawFadeIn() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 220, 176);

        if(++timerTicks < 8) {
            // Blends from white toward colorTable over 8 ticks. At tick 4 a channel of 0x00 gives
            // 0xff-(0xff*4>>3) = 0x81.
            final int r = 0xff-(((0xff-colorTable[0])*timerTicks)>>3);
            final int g = 0xff-(((0xff-colorTable[1])*timerTicks)>>3);
            final int b = 0xff-(((0xff-colorTable[2])*timerTicks)>>3);
            graphics.setColor(r, g, b);
            graphics.fillRect(64, 77, 100, 21);
            graphics.drawImage(fadeImage, 64, 77, 0x14);
        }else {
        	graphics.drawImage(ballImage, 64, 77, 0x14);
		
            // timerTicks only grows, so this load runs exactly once. Tick 8 shows the ball without
            // loading.
            if(timerTicks==9) {
                openResource("/0");
                
                loadBytes(bodyBytes, 2795, 60);
        		bodyText = new Animation(1, GameState.readBytes(2855, 240), null);
				bodyText.setFrames(0, GameState.readTable(3095, 910));
        		bodyText.frameData[0] = GameState.readBytes(4005, 216);
        		bodyText.select(0);
        		Navigator.initialize();
        		
                backgroundImage = createImageFromBlock(23864, 26378);
                // The buffer from "/0" is released before "/j" is opened. headerY and buttonY need
                // bodyText, so they are set after it is built.
                releaseBuffers();
                
                headerY = 1+(bodyText.getHeight(0, 0)>>1);
                buttonY = 2+(bodyText.getHeight(0, 0)>>1);

                openResource("/j");
                
				bannerImage	= createImageFromBlock(0, 100);
				panelImage	= createImageFromBlock(100, 152);
				gaugeImage	= createImageFromBlock(252, 145);
				brightLeftImage	= createImageFromBlock(397, 120);
				brightRightImage	= createImageFromBlock(517, 135);
				buttonImage	= createImageFromBlock(652, 104);
				arrowImage	= createImageFromBlock(756, 115);
				cursorImage	= createImageFromBlock(871, 103);
				dimRightImage	= createImageFromBlock(974, 116);
				iconSheet		= createImageFromBlock(1090, 95);
				bannerImage2	= createImageFromBlock(1185, 123);
				GameState.overlayImage	= createImageFromBlock(1308, 178);
				
                releaseBuffers();
            }
			
            // The screen cannot leave before tick 9, so every image above exists by the time
            // another state draws.
            if((deadline <= lastFrameTime) && (timerTicks>=9)) {
				if(phase == 1)
				{
                	strings = loadStringArray((char)('1'+charCodes[4]), 436);
                	setState(1);
				}
				else
					setState(0);
            }
        }
    }
	
	

    private static final void drawOptionsScreen() {

	    hintIndex = 38+selectedIndex;
	    
	    updateActionState();
		handleInput(false);

		// Bit 0 alone does not redraw the backdrop. Any other dirty bit does.
		if(0 != (dirtyFlags&~1)) {
	        drawGradientBackground(0xffffff, 0xbbbbbb);
		}
        drawHeaderRow(32+selectedIndex);
	
		drawMenuList((String[])null);

		paintOverlays();
    }
	

    private static final void drawHelpScreen() {

        updateActionState();

        handleInput(true);
		
		if(0 != (dirtyFlags&~1)) {
	        drawGradientBackground(0xffffff, 0xbbbbbb);
	        drawHeaderRow(83);
	        drawWrappedText(strings[82], '|', 110, 140, 17, -1);
		}
		
		drawMenuList((String[])null);
        paintOverlays();
    }
	
    private static final void drawInfoScreen() {

	    updateActionState();
	    handleInput(true);
	    
		if(0 != (dirtyFlags&~1)) {
	        // Backdrop
	        drawGradientBackground(0xffffff, 0xbbbbbb);
	        drawHeaderRow(347);
		}
		drawMenuList((String[])null);
        paintOverlays();
    }
	
    private static final void drawTitleScreen() {
        drawGradientBackground(0x000000, 0x667788);
        graphics.drawImage(backgroundImage, 0, 0, 0x14);
        if(demoMode)
            drawText(strings[140], 5, 5, 0x14);
		
        // Blinks 9 frames on and 9 off.
        if((frameCounter%18)<9)
            drawText(strings[326], 110, 143, 3);

        if(keyState[4] != 0) setState(5);
    }
	
    private static final void handleSelect() {

	    updateActionState();

        if((currentText != null) && (0==actionState) && (0==activeScript[selectedIndex])) {
            // Any failure of the platform request is ignored, so the state still changes to 65.
            try {
        		midlet.platformRequest(currentText);
            } catch(final Throwable ex) {}
            setState(65);
        }
        else if(hasSecondUrl && (secondUrl != null) && (0==actionState) && (8==activeScript[selectedIndex])) {
            try {
        		midlet.platformRequest(secondUrl);
            } catch(final Throwable ex) {}
            setState(65);
        }
        else {
            handleInput(true);
        }

        if(0 != (dirtyFlags&~1)) {
            // Backdrop
            drawGradientBackground(0x000000, 0x667788);

            drawTextRow(268, headerY);
            drawFooter();
        }

        drawMenuList((String[])null);
        paintOverlays();
    }
	
    private static final void drawDetailScreen() {

        updateActionState();
        handleInput(true);

        if(0 != (keyState[4]&(0x8000|0x0200|0x0003))) {
            // An index past itemCount keeps the current text. Other entries clear it.
            if(selectedIndex>=itemCount) {
                ;
            }else if(92==activeScript[selectedIndex]) {
               	statusText = strings[itemSlots[22]];
                // The 10 extra pixels pad the text, which drawBanner-style code centers at half of
                // dragY.
                dragY = textHeight(statusText)+10;
            } else if(110==activeScript[selectedIndex])
            {
               	statusText = strings[itemSlots[24]];
                dragY = textHeight(statusText)+10;
            }
            else
            {
               	statusText = null;
            }
        }
		
        drawGradientBackground(0x000000, 0x667788);

        drawTextRow(344, headerY);
        drawFooter();
        
        drawMenuList((String[])null);

		if(statusText != null)
		{
	    	graphics.setColor(0x777777);
	        graphics.fillRect(0, 116, 220, dragY);
			drawHighlightBand(116, 116+dragY, (byte)0);
	        drawWrappedText(statusText, (char)'|', 110, 116+(dragY>>1), 3, -1);
	    }
		
        paintOverlays();
    }
    

    private static final void loadLevel()
    {
		// Runs only for key 0x1000 while no action is pending.
		if((actionState==0) && (0x1000==keyInput))
		{
			currentTeam = 0;
			slotIds[currentTeam] = 2;
			
			openResource("/m");
			loadBlock(1188, 919);
			closeStream();
			
			final int header = offsets[7]+1+2;

			// Big-endian 16-bit count three bytes past offsets[7]. Bytes 0x01, 0x2C give 300.
			final int count = ((dataBlock[header]&0xff)<<8) | (dataBlock[header+1]&0xff);
			
			// Skips the count byte at offsets[6] and two bytes per entry it counts.
			int i = offsets[6]+1+((dataBlock[offsets[6]]&0xff)<<1);
			
			cardStats = new int[32];
			
			int j = 32;
			// j counts down while i moves forward, so the first pair read lands in cardStats[31].
			while(j-- > 0)
			{
				cardStats[j] = ((dataBlock[i++]&0xff)<<8) | (dataBlock[i++]&0xff);
			}
			
			// count and cardStats must be taken before this release, because the next load reuses
			// the buffers.
			releaseBuffers();
			
            openResource("/o");
			loadBlock(0, 23292);
			closeStream();
			
			loadSlotEntry(currentTeam, count);
			buildSlotImage(currentTeam);
			
			releaseBuffers();
		}
    }
	
	
}
